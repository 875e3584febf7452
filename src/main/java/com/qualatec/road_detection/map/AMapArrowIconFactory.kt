/*
 * Draws the upward arrowhead bitmap used for the current-position marker, with a white rounded
 * outline under a blue fill, or a grey fill when degraded. All offsets are dp measured from the
 * bitmap centre and are multiplied by density times SHAPE_SCALE, so the arrow scales with the
 * screen.
 */
package com.qualatec.road_detection.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

/**
 * 当前位置的向上箭头图标, degraded 时使用灰色填充。
 */
object AMapArrowIconFactory {

    private const val CANVAS_SIZE_DP = 30f
    private const val ACTIVE_COLOR = 0xFF007AFF.toInt()
    private const val DEGRADED_COLOR = 0xFF8E8E93.toInt()
    /**
     * Multiplies every offset and the stroke width; at density 1 the tip sits 11.25 px above
     * centre inside a 15 px half-width.
     */
    private const val SHAPE_SCALE = 0.68181819f
    private const val TIP_Y_DP = -16.5f
    private const val WING_X_DP = 12.5f
    private const val WING_Y_DP = 14.5f
    private const val NOTCH_Y_DP = 5.5f
    private const val STROKE_DP = 5f

    fun create(context: Context, degraded: Boolean): Bitmap {
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        // Rounds to the nearest pixel with a floor of 8; e.g. density 2.75 gives 30 × 2.75 + 0.5 =
        // 83 px.
        val size = (CANVAS_SIZE_DP * density + 0.5f).toInt().coerceAtLeast(8)
        val center = size / 2f
        val scale = density * SHAPE_SCALE
        val tip = TIP_Y_DP * scale
        val wingX = WING_X_DP * scale
        val wingY = WING_Y_DP * scale
        val notchY = NOTCH_Y_DP * scale
        val arrowPath = Path().apply {
            // The vertices run tip, right wing, inner notch, left wing, so the base has a notch.
            // The tip offset is negative, so it lies above centre.
            moveTo(center, center + tip)
            lineTo(center + wingX, center + wingY)
            lineTo(center, center + notchY)
            lineTo(center - wingX, center + wingY)
            close()
        }
        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = scale * STROKE_DP
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (degraded) DEGRADED_COLOR else ACTIVE_COLOR
            style = Paint.Style.FILL
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            // The outline is stroked first and the fill is painted over it, so only the outer half
            // of the stroke shows as a white rim.
            drawPath(arrowPath, outlinePaint)
            drawPath(arrowPath, fillPaint)
        }
        return bitmap
    }
}
