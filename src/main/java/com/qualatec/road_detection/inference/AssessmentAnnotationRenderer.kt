/*
 * Decodes a local photo with downsampling and EXIF rotation, draws outlines of the grid cells each
 * damage occupies plus a colored text label onto an ARGB_8888 copy, and writes the result as JPEG.
 * Callers decode with decodeOriented, build Entry values using colorOf, unitOf and labelFor, pass
 * them to render, then hand the returned bitmap to saveJpeg. The object keeps no state between
 * calls. Bitmaps it returns belong to the caller, who must recycle them.
 */
package com.qualatec.road_detection.inference

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface

import java.io.FileOutputStream
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * 病害标注图渲染器（CPU）。
 *
 * 在原图上叠加网格 + 病害标注，输出到本地 JPEG。网格线与标签字号按原图分辨率自适应。
 *
 * 尺寸单位：
 *  - "m" → 1 格 = 0.1m；
 *  - "㎡" → 1 格 = 0.1m×0.1m。
 */
object AssessmentAnnotationRenderer {
    /** 网格线颜色（ARGB，0xFFFFEB3B，黄色）。 */
    const val GRID_COLOR = 0xFFFFEB3B.toInt()

    /** 长度标度：1 格 = 0.1m。 */
    private const val CELL_METERS = 0.1

    /** 面积标度：1 格 = 0.1m × 0.1m。 */
    private const val CELL_AREA_SQUARE_METERS = 0.01

    /** 尺寸单位文字。 */
    private const val UNIT_METERS = "m"
    private const val UNIT_SQUARE_METERS = "㎡"

    /** 标签文字（破损类型 + 尺寸）白色。 */
    private const val LABEL_TEXT_COLOR = 0xFFFFFFFF.toInt()

    /** 未知类的默认标签底色（灰色）。 */
    private const val DEFAULT_COLOR = 0xFF9E9E9E.toInt()

    /** 单次叠加的一处病害：占用网格 cell 索引 + 标签 + 标签底色。 */
    class Entry(val cells: List<Int>, val label: String, val color: Int)

    /** 按类型索引选颜色；索引越界或无颜色表时用默认色。 */
    fun colorOf(locationType: Int, classColors: IntArray?): Int {
        // A negative index or one at or past the array size falls back to gray, just as a null
        // table does.
        return if (classColors != null && locationType in classColors.indices) classColors[locationType] else DEFAULT_COLOR
    }

    /** 单位按 location_type 选：0/3/7 → m，其余 → ㎡。 */
    fun unitOf(locationType: Int): String {
        return if (locationType == 0 || locationType == 3 || locationType == 7) UNIT_METERS else UNIT_SQUARE_METERS
    }

    /** 标签：类型 + 根据单位给出尺寸。 */
    fun labelFor(name: String, unit: String, cellCount: Int): String {
        val perCell = if (unit == UNIT_METERS) CELL_METERS else CELL_AREA_SQUARE_METERS
        // Any unit other than "m" uses the area scale: 25 cells in "m" gives 2.50m, and 25 cells
        // in "㎡" gives 0.25㎡.
        val size = cellCount * perCell
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%s 尺寸:%.2f%s", name, size, unit)
    }

    /**
     * 把 [entries] 的网格线与标签叠加到原图，返回新 Bitmap（不改动入参）。
     * 线宽、标签字号按原图分辨率自适应。标签贴在该病害所占 cell 的最小列、最小行处，
     * 且夹在原图内（标签过高时退到格内上缘）。
     */
    fun render(
        src: Bitmap,
        cellWidth: Float,
        cellHeight: Float,
        gridWidth: Int,
        gridHeight: Int,
        entries: List<Entry>,
    ): Bitmap {
        // Drawing goes onto this mutable copy, so src stays unchanged; the caller must recycle
        // both src and out.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)

        // A 4000 px wide image gives a 3.33 px stroke; any width below 2400 px stays at 2 px.
        val strokeWidth = max(2f, src.width / 1200f)
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            color = GRID_COLOR
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = LABEL_TEXT_COLOR
            // A 4000 px width gives 133.3 px text; widths below 720 px stay at 24 px.
            textSize = max(24f, src.width / 30f)
        }
        val labelBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        // The background box is the text size plus 6 px of padding.
        val labelHeight = labelPaint.textSize + 6f

        // Clamping to at least 1 keeps the division and modulo below from using zero.
        val cols = max(1, gridWidth)
        val rows = max(1, gridHeight)

        for (entry in entries) {
            // These start one past the last column and row, so if no cell is valid they stay out
            // of range and the label is skipped.
            var labelCol = cols
            var labelRow = rows
            for (cell in entry.cells) {
                // Cells are row-major (cell = row * cols + col); with cols = 10, cell 23 is row 2,
                // column 3.
                if (cell !in 0 until cols * rows) continue
                val row = cell / cols
                val col = cell % cols
                // Minimum column and minimum row are tracked separately, so the label corner need
                // not be an occupied cell.
                if (col < labelCol) labelCol = col
                if (row < labelRow) labelRow = row
                val left = col * cellWidth
                val top = row * cellHeight
                // Cells are clipped to the image; a cell lying wholly outside yields right <= left
                // or bottom <= top and is not drawn.
                val right = min(src.width.toFloat(), left + cellWidth)
                val bottom = min(src.height.toFloat(), top + cellHeight)
                if (right <= left || bottom <= top) continue
                canvas.drawRect(left, top, right, bottom, gridPaint)
            }

            if (entry.label.isNotEmpty() && labelCol < cols && labelRow < rows) {
                val labelWidth = labelPaint.measureText(entry.label) + 8f
                // The label sits just above the top occupied row; for row 0 this goes negative, so
                // it drops inside the cell instead.
                var labelTop = labelRow * cellHeight - labelHeight
                if (labelTop < 0f) labelTop = labelRow * cellHeight
                var labelLeft = labelCol * cellWidth
                // This keeps the label inside the right edge; if the label is wider than the
                // image, maxLeft is 0 and it starts at the left edge.
                val maxLeft = max(0f, src.width - labelWidth)
                labelLeft = labelLeft.coerceIn(0f, maxLeft)
                labelBgPaint.color = entry.color
                val bottom = labelTop + labelHeight
                canvas.drawRect(labelLeft, labelTop, labelLeft + labelWidth, bottom, labelBgPaint)
                // 4 px of horizontal padding, and the baseline sits 4 px above the box bottom.
                canvas.drawText(entry.label, labelLeft + 4f, bottom - 4f, labelPaint)
            }
        }
        return out
    }

    /** 解码采样上限：长边不超过该值，避免大图整张解码占用过高峰值内存。 */
    private const val MAX_DECODE_EDGE = 1920

    /**
     * 解码本地图为可叠加的 ARGB_8888 位图：先读尺寸降采样控峰值内存，再按 EXIF 旋正。
     * 失败返回 null。
     */
    fun decodeOriented(path: String): Bitmap? {
        val orientation = exifRotation(path)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only the size is read and no pixels are allocated.
        BitmapFactory.decodeFile(path, bounds)
        // An unreadable or non-image file leaves the sizes non-positive.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = computeInSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(path, opts) ?: return null
        return if (orientation != 0) rotate(decoded, orientation) else decoded
    }

    /** 按目标长边计算解码采样倍率（2 的幂）。 */
    private fun computeInSampleSize(width: Int, height: Int): Int {
        val longEdge = max(width, height)
        var sample = 1
        // A long edge of 4000 gives sample 2 (2000 >= 1920, then 1000 < 1920); a long edge of 3800
        // gives 1, since 1900 < 1920. The decoded long edge stays below 3840.
        while (longEdge / (sample * 2) >= MAX_DECODE_EDGE) sample *= 2
        return sample
    }

    /** EXIF 方向 → 旋转角度（0/90/180/270），读失败按 0。 */
    private fun exifRotation(path: String): Int = runCatching {
        // Mirrored or transposed orientations fall to 0 and are not corrected.
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)

    /** 按角度旋转位图；角度为 0 原样返回。生成新图时回收原图。 */
    private fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return the same instance, so the input is recycled only when a new
        // bitmap was made.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }

    /** 位图写 JPEG 到文件；写出过程无异常返回 true。 */
    fun saveJpeg(bmp: Bitmap, path: String, quality: Int = 90): Boolean = runCatching {
        // use closes the stream even when compress throws.
        FileOutputStream(path).use { fos -> bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos) }
    }.isSuccess
}
