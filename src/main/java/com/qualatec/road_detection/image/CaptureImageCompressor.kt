/*
 * Re-encodes a captured image file as JPEG at a fixed quality and replaces it only when the result
 * is strictly smaller. recompressInPlace reads the original length, probes the bounds, decodes
 * fully and encodes into memory. It then writes a sibling temp file and renames that over the
 * source. Every skip or failure, thrown ones included, ends as false with the original untouched.
 * The finally block frees the bitmap and removes any leftover temp file.
 */
package com.qualatec.road_detection.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 拍摄原图二次压缩（固定压缩质量）。
 *
 * 非线程安全；勿与并发读同一文件混用。
 */
object CaptureImageCompressor {

    private const val TAG = "CaptureCompress"

    /** 固定 JPEG 压缩质量（1-100） */
    const val LOCKED_JPEG_QUALITY = 60

    /**
     * 原子写入：先全量编码到内存；仅当**严格小于**原文件字节数时再写临时文件并 [File.renameTo] 覆盖。
     * 否则原文件保持不变。
     *
     * @return true 表示已用较小产物覆盖原文件；false 表示保留原文件且未写入压缩产物
     */
    fun recompressInPlace(path: String, quality: Int = LOCKED_JPEG_QUALITY): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        var bitmap: Bitmap? = null
        var staging: File? = null
        try {
            try {
                val src = File(path)
                // The whole file is read only for its byte count, which sizes the output buffer
                // and is the bar the new bytes must beat.
                val origLen = src.readBytes().size
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                // A bounds-only decode rejects unreadable files without allocating pixels.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    Log.w(TAG, "skip decode_bounds_failed orig=${origLen / 1024}KB path=$path")
                    return false
                }
                bitmap = BitmapFactory.decodeFile(path)
                if (bitmap == null) {
                    Log.w(TAG, "skip decode_failed orig=${origLen / 1024}KB path=$path")
                    return false
                }
                val bw = bitmap
                // A full decode whose size differs from the header bounds is not written back.
                if (bw.width != bounds.outWidth || bw.height != bounds.outHeight) {
                    Log.w(
                        TAG,
                        "skip size_mismatch ${bw.width}x${bw.height} vs ${bounds.outWidth}x${bounds.outHeight}",
                    )
                    return false
                }
                val buf = ByteArrayOutputStream(origLen)
                if (!bw.compress(Bitmap.CompressFormat.JPEG, quality, buf)) {
                    Log.w(TAG, "skip encode_failed q=$quality orig=${origLen / 1024}KB")
                    return false
                }
                val newBytes = buf.toByteArray()
                // Equal size also keeps the original: 500KB in and 500KB out returns false.
                if (newBytes.isEmpty() || newBytes.size >= origLen) {
                    Log.w(
                        TAG,
                        "skip not_smaller q=$quality ${origLen / 1024}KB->${newBytes.size / 1024}KB（保留原图）",
                    )
                    return false
                }
                val tmp = File(src.parentFile, "${src.name}.recompress.tmp")
                staging = tmp
                tmp.outputStream().use { it.write(newBytes) }
                if (!tmp.renameTo(src)) {
                    Log.w(TAG, "skip rename_failed staging=${tmp.path}")
                    return false
                }
                val dtMs = SystemClock.elapsedRealtime() - t0
                // Integer percent saved: 1000 bytes shrunk to 400 gives 100 - 40 = 60.
                val savedPct = 100 - (newBytes.size * 100 / origLen)
                Log.d(
                    TAG,
                    "ok q=$quality ${origLen / 1024}KB->${newBytes.size / 1024}KB (-$savedPct%) ${dtMs}ms",
                )
                return true
            } finally {
                bitmap?.recycle()
                // After a successful rename the temp name no longer exists, so this deletes only a
                // temp file left by a failed write or rename.
                staging?.takeIf { it.exists() }?.delete()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "skip exception=${t.javaClass.simpleName}: ${t.message}")
            return false
        }
    }
}
