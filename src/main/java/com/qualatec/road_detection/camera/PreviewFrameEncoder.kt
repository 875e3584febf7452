/*
 * Converts a YUV_420_888 camera Image into NV21 bytes by copying each plane while honoring its row
 * and pixel strides. The result is either returned as-is or compressed to JPEG through YuvImage.
 * Both public entry points return null for any other image format.
 */
package com.qualatec.road_detection.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream

/**
 * YUV_420_888 preview encoding: produce JPEG bytes or NV21 bytes from Image.
 */
object PreviewFrameEncoder {
    private const val JPEG_QUALITY = 80

    /** YUV_420_888 -> NV21 (Y plane + interleaved VU) */
    private fun yuv420ToNv21(image: Image, width: Int, height: Int): ByteArray? {
        // Non-positive dimensions yield null; both callers pass the image's own width and height.
        if (width <= 0 || height <= 0) return null

        // The layout is width*height luma bytes, then width*height/2 interleaved chroma bytes; for
        // example, 4x2 gives 8+4=12.
        val frameSize = width * height * 3 / 2
        val nv21 = ByteArray(frameSize)
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        // Copy Y plane (handle pixelStride)
        val yBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride
        // With packed luma, each row is one bulk copy from its row-stride offset, which skips
        // padding at the end of each row.
        if (yPixelStride == 1) {
            for (row in 0 until height) {
                yBuffer.position(row * yRowStride)
                yBuffer.get(nv21, row * width, width)
            }
        } else {
            // Absolute get reads each sample without moving the buffer position.
            var dst = 0
            for (row in 0 until height) {
                for (col in 0 until width) {
                    nv21[dst++] = yBuffer.get(row * yRowStride + col * yPixelStride)
                }
            }
        }

        // Interleave V and U samples after the Y plane (NV21 order)
        val cHeight = height / 2
        // Chroma is halved in each direction, and integer division drops a trailing odd column or
        // row.
        val cWidth = width / 2
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        val uRowStride = uPlane.rowStride
        val vRowStride = vPlane.rowStride
        val uPixelStride = uPlane.pixelStride
        val vPixelStride = vPlane.pixelStride
        // Chroma writes begin immediately after the luma block.
        var chromaBase = width * height
        for (row in 0 until cHeight) {
            val vRow = row * vRowStride
            val uRow = row * uRowStride
            for (col in 0 until cWidth) {
                val vIdx = vRow + col * vPixelStride
                val uIdx = uRow + col * uPixelStride
                // NV21 stores V before U in each pair. The per-plane strides let this work whether
                // the chroma planes are interleaved or separate.
                nv21[chromaBase++] = vBuffer.get(vIdx)
                nv21[chromaBase++] = uBuffer.get(uIdx)
            }
        }

        return nv21
    }

    /** JPEG output */
    fun encodeYuv420ToJpeg(image: Image): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) return null

        val width = image.width
        val height = image.height
        // A failed conversion propagates out as null.
        val nv21 = yuv420ToNv21(image, width, height) ?: return null

        val yuvImage = YuvImage(
            nv21,
            ImageFormat.NV21,
            width,
            height,
            null,
        )
        val out = ByteArrayOutputStream()
        // The full frame is compressed at quality 80, and a false return yields null.
        if (!yuvImage.compressToJpeg(Rect(0, 0, width, height), JPEG_QUALITY, out)) {
            return null
        }
        return out.toByteArray()
    }

    /** NV21 raw output */
    fun encodeYuv420ToNv21(image: Image): ByteArray? {
        if (image.format != ImageFormat.YUV_420_888) return null
        return yuv420ToNv21(image, image.width, image.height)
    }
}
