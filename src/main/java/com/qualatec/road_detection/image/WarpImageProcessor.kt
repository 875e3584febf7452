/*
 * Maps a four-point region of a photo onto a rectangular top-down image and saves it as JPEG,
 * either directly or on a single background thread. enqueue wraps warpToTopView in runCatching, so
 * validation, decode and encode errors reach onDone as a failure Result. The executor is rebuilt
 * if a submit is rejected after shutdown. warpToTopView decodes the source and builds a
 * perspective Matrix from the quad to the output corners. It draws through that matrix into a new
 * bitmap, writes it to disk and recycles both bitmaps on every path.
 */
package com.qualatec.road_detection.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * 俯视图 warp：单线程后台队列。
 */
object WarpImageProcessor {

    private fun createThread(runnable: Runnable): Thread {
        // Daemon threads do not keep the process alive while jobs are still queued.
        return Thread(runnable, "warp-perspective").apply { isDaemon = true }
    }

    /**
     * Volatile so that a replacement executor set under the lock is seen by enqueue on other
     * threads.
     */
    @Volatile
    private var executor: ExecutorService = newExecutor()

    private fun newExecutor(): ExecutorService =
        Executors.newSingleThreadExecutor { r -> createThread(r) }

    @Synchronized
    private fun reviveExecutorIfNeeded(): ExecutorService {
        // Checked under the lock, so concurrent rejected submits create one new executor rather
        // than several.
        if (!executor.isShutdown) return executor
        executor = newExecutor()
        return executor
    }

    /**
     * 异步入队；回调仍在 warp 线程，调用方需自行切到主线程。
     */
    fun enqueue(
        srcPath: String,
        dstPath: String,
        quadPoints: FloatArray,
        outWidth: Int,
        outHeight: Int,
        quality: Int,
        onDone: (Result<Map<String, Any>>) -> Unit,
    ) {
        val runnable = Runnable {
            val result = runCatching {
                warpToTopView(srcPath, dstPath, quadPoints, outWidth, outHeight, quality)
            }
            onDone(result)
        }
        try {
            executor.execute(runnable)
        } catch (e: RejectedExecutionException) {
            // The rejected runnable is retried once on the executor returned here, which is a new
            // one if the old one was shut down.
            reviveExecutorIfNeeded().execute(runnable)
        }
    }

    fun shutdown() {
        executor.shutdown()
    }

    /**
     * 将四边形内图像变换为矩形俯视图并写入 [dstPath]。
     * 四点依次映射到输出图的：左下、右下、右上、左上。
     */
    @Throws(IOException::class)
    fun warpToTopView(
        srcPath: String,
        dstPath: String,
        quadPoints: FloatArray,
        outWidth: Int,
        outHeight: Int,
        quality: Int,
    ): Map<String, Any> {
        require(quadPoints.size == 8) { "quadPoints 需为 4 个点共 8 个数值" }
        require(outWidth > 0 && outHeight > 0) { "输出尺寸非法" }

        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val src = BitmapFactory.decodeFile(srcPath, opts)
            ?: error("无法解码原图: $srcPath")

        try {
            val dst = FloatArray(8)
            for (i in quadPoints.indices) {
                if (quadPoints[i].isInfinite() || quadPoints[i].isNaN()) {
                    error("四点坐标包含非法值")
                }
            }
            // With outWidth 800 and outHeight 600, dst becomes [0,600, 800,600, 800,0, 0,0]:
            // bottom-left, bottom-right, top-right, top-left.
            dst[0] = 0f
            dst[1] = outHeight.toFloat()
            dst[2] = outWidth.toFloat()
            dst[3] = outHeight.toFloat()
            dst[4] = outWidth.toFloat()
            dst[5] = 0f
            dst[6] = 0f
            dst[7] = 0f

            val matrix = Matrix().apply {
                // Four point pairs define a full perspective transform; a false return means no
                // matrix could be computed and becomes an error.
                if (!setPolyToPoly(quadPoints, 0, dst, 0, 4)) {
                    error("四点坐标无法构成透视映射")
                }
            }

            val out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
            try {
                val paint = Paint().apply { isFilterBitmap = true }
                Canvas(out).drawBitmap(src, matrix, paint)

                val dstFile = File(dstPath)
                dstFile.parentFile?.mkdirs()
                dstFile.outputStream().use { os ->
                    if (!out.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                        error("俯视图编码失败: $dstPath")
                    }
                }

                // The byte count is the written file's length, read after the output stream has
                // closed.
                return mapOf(
                    "filePath" to dstPath,
                    "width" to outWidth,
                    "height" to outHeight,
                    "bytes" to dstFile.length(),
                )
            } finally {
                out.recycle()
            }
        } finally {
            src.recycle()
        }
    }
}
