/*
 * Turns rotation-vector sensor events into a compass azimuth of 0..360 degrees, corrected for the
 * current screen rotation. The value is exponentially smoothed along the shorter arc and reported
 * through onAzimuthChanged only after it moves at least EMIT_THRESHOLD_DEG from the last report.
 * start registers on a main-looper handler, so the callback and the shared smoothing state run on
 * the main thread. stop unregisters and resets that state.
 */
package com.qualatec.road_detection.map

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.WindowManager

/**
 * 订阅 Android 旋转向量传感器, 输出当前设备朝向 (罗盘方位, 0-360, 0=正北).
 *
 * 线程模型: 传感器回调在内部的 `mainHandler` (主线程) 上运行,
 * onAzimuthChanged 也同样在主线程回调.
 *
 * 节流: 避免高频噪声导致抖动, 只在方位角变化超过阈值时才回调.
 */
class AMapHeadingTracker(
    private val context: Context,
    private val onAzimuthChanged: (Float) -> Unit,
) : SensorEventListener {

    private val appContext = context.applicationContext
    private val sensorManager = appContext
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null when neither sensor exists; start then does nothing and sensorAvailable is false.
     */
    private val rotationSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    private var started = false
    private var lastEmittedDeg: Float? = null
    private var smoothedAzimuthDeg: Float? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Buffers reused for every event. They hold meaningful data only after remapToDisplayRotation
     * returns true.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedRotationMatrix = FloatArray(9)
    private val orientation = FloatArray(3)

    private fun displayRotation(): Int {
        return try {
            // API 30+ reads the display from the context. Older versions go through WindowManager.
            // A missing display or any exception counts as ROTATION_0.
            val windowManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.display
            } else {
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
                    ?.defaultDisplay
            }
            windowManager?.rotation ?: Surface.ROTATION_0
        } catch (_: Throwable) {
            Surface.ROTATION_0
        }
    }

    private fun remapToDisplayRotation(event: SensorEvent): Boolean {
        try {
            // Passes at most the first four vector components. Fewer than three cannot form a
            // rotation, so the event is dropped.
            val vector = if (event.values.size > 4) {
                event.values.copyOf(4)
            } else {
                event.values
            }
            if (vector.size < 3) return false

            SensorManager.getRotationMatrixFromVector(rotationMatrix, vector)
            // Swaps axes so that the screen's top edge, not the device's natural top, is the
            // heading reference. E.g. at ROTATION_90 the device Y axis becomes the new X.
            val (x, y) = when (displayRotation()) {
                Surface.ROTATION_90 ->
                    SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                Surface.ROTATION_180 ->
                    SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                Surface.ROTATION_270 ->
                    SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
            }
            // A false result makes onSensorChanged drop the event.
            return SensorManager.remapCoordinateSystem(
                rotationMatrix,
                x,
                y,
                remappedRotationMatrix,
            )
        } catch (_: Throwable) {
            return false
        }
    }

    val sensorAvailable: Boolean get() = rotationSensor != null

    fun start() {
        val sensor = rotationSensor ?: return
        if (started) return
        // If registration returns false or throws, started stays false, so a later start tries
        // again.
        started = runCatching {
            sensorManager.registerListener(
                this, sensor, SensorManager.SENSOR_DELAY_UI, mainHandler,
            )
        }.getOrDefault(false)
    }

    fun stop() {
        if (!started) return
        started = false
        runCatching { sensorManager.unregisterListener(this) }
        // Clearing both values makes the first reading after the next start emit at once instead
        // of easing from a stale heading.
        smoothedAzimuthDeg = null
        lastEmittedDeg = null
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val sensor = rotationSensor ?: return
        // Drops events whose sensor type differs from the one chosen above.
        if (event == null || event.sensor?.type != sensor.type) return
        if (!remapToDisplayRotation(event)) return
        try {
            SensorManager.getOrientation(remappedRotationMatrix, orientation)
        } catch (_: Throwable) {
            return
        }
        // orientation[0] 为相对正北的方位角 (弧度, 向东为正)
        val azimuthRad = orientation[0].toDouble()
        // Adding 360 before the modulo maps getOrientation's -180..180 range to 0..360; e.g. -90
        // becomes 270.
        val azimuthDeg = (Math.toDegrees(azimuthRad) + 360.0) % 360.0
        val f = azimuthDeg.toFloat()

        // 主线程指数平滑, 过滤传感器噪声。
        val smoothed = smoothedAzimuthDeg
        val nextAzimuth = if (smoothed == null) f else smoothAngle(smoothed, f, SMOOTHING_ALPHA)
        smoothedAzimuthDeg = nextAzimuth

        val last = lastEmittedDeg
        // E.g. last 10, next 12.5: the delta is 2.5, below 3, so nothing is emitted. From 359 to 2
        // the delta is 3, which is emitted.
        if (last == null || angleDelta(last, nextAzimuth) >= EMIT_THRESHOLD_DEG) {
            lastEmittedDeg = nextAzimuth
            onAzimuthChanged(nextAzimuth)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    companion object {
        const val EMIT_THRESHOLD_DEG = 3f
        const val SMOOTHING_ALPHA = 0.22f

        fun smoothAngle(current: Float, target: Float, alpha: Float): Float {
            // Wraps the difference into -180..180. E.g. current 350, target 10: (10 - 350 + 540) %
            // 360 - 180 = 20. With alpha 0.22 the result is (350 + 4.4 + 360) % 360 = 354.4.
            val delta = (target - current + 540f) % 360f - 180f
            val shortest = if (delta < -180f) delta + 360f else delta
            return (current + shortest * alpha + 360f) % 360f
        }

        fun angleDelta(a: Float, b: Float): Float {
            // Folds any difference into 0..180; e.g. a=350, b=10 gives 340, which folds to 20.
            var d = kotlin.math.abs(a - b) % 360f
            if (d > 180f) d = 360f - d
            return d
        }
    }
}
