/*
 * Renders a rounded stake-label bitmap. It holds either the stake text alone, or a coloured
 * direction triangle, the until text and the stake text, laid out left to right. Size comes from
 * measured text plus dp paddings scaled by density. Results are kept in an LRU keyed by texts and
 * direction, so repeated labels return the same Bitmap instance.
 */
package com.qualatec.road_detection.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.LruCache

/**
 * 绘制桩号标签气泡, isUp 时三角向上, 否则三角向下。
 */
object AMapStakeLabelIconFactory {

    private const val TEXT_SIZE_DP = 9f
    private const val PADDING_H_DP = 6f
    private const val PADDING_V_DP = 3f
    private const val RADIUS_DP = 7f
    private const val ARROW_SIZE_DP = 7f
    private const val GAP_DP = 4f
    private const val BACKGROUND_COLOR = 0xCC10151C.toInt()
    private const val STAKE_TEXT_COLOR = 0xFFF5F7FA.toInt()
    private const val UP_COLOR = 0xFF34C759.toInt()
    private const val DOWN_COLOR = 0xFFFF9F0A.toInt()

    /**
     * Counts up to 256 entries by number, not bytes. A returned bitmap may be handed again to
     * later callers.
     */
    private val bitmapCache = LruCache<String, Bitmap>(256)

    private fun drawDirectionArrow(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        size: Float,
        color: Int,
        isUp: Boolean,
    ) {
        val path = Path()
        // The triangle spans cx..cx+size horizontally and size vertically, centred on cy. isUp
        // puts the apex at the top.
        val arrowHalf = size / 2f
        if (isUp) {
            path.moveTo(cx + arrowHalf, cy - arrowHalf)
            path.lineTo(cx + size, cy + arrowHalf)
            path.lineTo(cx, cy + arrowHalf)
        } else {
            path.moveTo(cx + arrowHalf, cy + arrowHalf)
            path.lineTo(cx + size, cy - arrowHalf)
            path.lineTo(cx, cy - arrowHalf)
        }
        path.close()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
        }
        canvas.drawPath(path, paint)
    }

    fun create(context: Context, stakeText: String, until: String?, isUp: Boolean): Bitmap {
        // Null until is keyed as "-". isUp is part of the key, so opposite directions get separate
        // bitmaps.
        val cacheKey = "$stakeText|${until ?: "-"}|$isUp"
        bitmapCache.get(cacheKey)?.let { return it }
        val density = context.resources.displayMetrics.density
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = TEXT_SIZE_DP * density
            color = STAKE_TEXT_COLOR
            isFakeBoldText = true
        }
        val secondaryPaint = Paint(textPaint).apply {
            color = 0xFFFFFFFF.toInt()
        }
        val primaryWidth = textPaint.measureText(stakeText)
        val secondaryWidth = if (until != null) secondaryPaint.measureText(until) else 0f
        val detailArrowWidth = if (until != null) ARROW_SIZE_DP * density else 0f
        val fontMetrics = textPaint.fontMetrics
        val textHeight = fontMetrics.bottom - fontMetrics.top
        val paddingH = PADDING_H_DP * density
        val paddingV = PADDING_V_DP * density
        val gap = GAP_DP * density
        // E.g. density 2, stake 60 px, until 30 px: 24 + 14 + 16 + 30 + 60 = 144 px wide. Without
        // until the width is 24 + 60 = 84.
        val width = (paddingH * 2f + detailArrowWidth + (if (until != null) gap * 2f else 0f) + secondaryWidth + primaryWidth).toInt()
            .coerceAtLeast(8)
        val height = (textHeight + paddingV * 2f).toInt().coerceAtLeast(8)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val background = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BACKGROUND_COLOR
        }
        canvas.drawRoundRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            RADIUS_DP * density,
            RADIUS_DP * density,
            background,
        )
        // Subtracting the negative top ascent puts the top of the glyphs at the vertical padding.
        val baseline = paddingV - textPaint.fontMetrics.top
        var currentX = paddingH
        if (until != null) {
            // The triangle is drawn RADIUS_DP wide, centred vertically in the bubble, at the left
            // padding.
            val arrowSize = RADIUS_DP * density
            val arrowColor = if (isUp) UP_COLOR else DOWN_COLOR
            drawDirectionArrow(
                canvas,
                currentX,
                height / 2f,
                arrowSize,
                arrowColor,
                isUp,
            )
            // Steps over the triangle slot and one gap, then the until text and a second gap,
            // matching the two gaps counted in width.
            currentX += detailArrowWidth + gap
            canvas.drawText(until, currentX, baseline, secondaryPaint)
            currentX += secondaryWidth + gap
        }
        canvas.drawText(stakeText, currentX, baseline, textPaint)
        bitmapCache.put(cacheKey, bitmap)
        return bitmap
    }
}
