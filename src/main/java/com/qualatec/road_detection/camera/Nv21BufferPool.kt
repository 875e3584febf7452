/*
 * Recycles byte arrays sized for one NV21 frame so that repeated preview frames avoid fresh
 * allocation. obtain hands out a pooled or new array, and release takes it back. The pool tracks a
 * single frame size at a time.
 */
package com.qualatec.road_detection.camera

import java.util.ArrayDeque

/**
 * NV21 preview byte-array object pool; the pool is reset when the frame size changes.
 */
internal class Nv21BufferPool(
    private val maxPooled: Int = 4,
) {
    private val pool = ArrayDeque<ByteArray>()
    private var cachedFrameSize: Int = 0

    fun obtain(width: Int, height: Int): ByteArray {
        // Luma plus half as much chroma; for example, 640x480 gives 307200+153600=460800 bytes.
        val size = width * height * 3 / 2
        if (size != cachedFrameSize) {
            pool.clear()
            cachedFrameSize = size
        }
        return if (pool.isEmpty()) {
            ByteArray(size)
        } else {
            pool.removeFirst()
        }
    }

    /** Return buffer to the pool only when size matches and pool not full */
    fun release(buffer: ByteArray) {
        // Buffers of a stale size are dropped, and at most maxPooled (4 by default) are kept.
        if (buffer.size == cachedFrameSize && pool.size < maxPooled) {
            pool.addLast(buffer)
        }
    }

    fun clear() {
        pool.clear()
        cachedFrameSize = 0
    }
}
