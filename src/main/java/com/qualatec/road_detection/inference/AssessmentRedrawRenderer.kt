/*
 * Offline redraw that checks the grid geometry, decodes the image upright, converts each Damage to
 * an Entry, renders, saves the JPEG and frees both bitmaps. It reports the result as a String:
 * null on success, or a short reason on failure.
 */
package com.qualatec.road_detection.inference

import android.graphics.Bitmap
import android.util.Log

/**
 * 离线复绘：给原图重新叠加网格 + 病害标注并写出 JPEG。
 *
 * 复用 [AssessmentAnnotationRenderer.render] 同一套渲染逻辑，纯 CPU。
 */
object AssessmentRedrawRenderer {
    private const val TAG = "AssessRedraw"

    /** 单个病害：占用网格 cell + 标签 + 标签底色。 */
    class Damage(val cells: List<Int>, val label: String, val color: Int)

    /**
     * 把 [damages] 叠加到 [imagePath] 原图，写到 [outputPath]。
     * 返回 null 表示成功，否则为失败原因。
     */
    fun render(
        imagePath: String,
        outputPath: String,
        cellWidthPx: Float,
        cellHeightPx: Float,
        gridWidth: Int,
        gridHeight: Int,
        damages: List<Damage>,
    ): String? {
        /**
         * Bad geometry is rejected before any decoding. Render would clamp the counts to 1, but a
         * zero cell size would still draw nothing.
         */
        if (cellWidthPx <= 0f || cellHeightPx <= 0f || gridWidth <= 0 || gridHeight <= 0) {
            return "invalid grid geometry: cell=${cellWidthPx}x$cellHeightPx cols=$gridWidth rows=$gridHeight"
        }
        val original: Bitmap = AssessmentAnnotationRenderer.decodeOriented(imagePath)
            ?: return "decode failed: $imagePath"
        /**
         * Damage and Entry carry the same three fields, so the map copies them one to one.
         */
        val entries = damages.map {
            AssessmentAnnotationRenderer.Entry(it.cells, it.label, it.color)
        }
        val annotated = AssessmentAnnotationRenderer.render(
            src = original,
            cellWidth = cellWidthPx,
            cellHeight = cellHeightPx,
            gridWidth = gridWidth,
            gridHeight = gridHeight,
            entries = entries,
        )
        val saved = AssessmentAnnotationRenderer.saveJpeg(annotated, outputPath)
        /**
         * Both bitmaps are freed before the save result is checked, so the failure path releases
         * memory too. The save must come first.
         */
        if (!annotated.isRecycled) annotated.recycle()
        if (!original.isRecycled) original.recycle()
        if (!saved) return "save failed: $outputPath"
        Log.i(TAG, "redraw ok | image=$imagePath | damages=${damages.size} | out=$outputPath")
        return null
    }
}
