/*
 * Turns device temperature into one of four pacing levels, each with a sleep time per image. The
 * level and the last sample time persist across calls. pacingDelayMs reads the temperature through
 * AppPerformanceSampler, using the constructor's Context, at most once every 3 s unless forced.
 * levelFor then applies ascending thresholds and downward hysteresis.
 */
package com.qualatec.road_detection.inference

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.qualatec.road_detection.core.AppPerformanceSampler

import java.util.Locale

/**
 * 评估分析热管理：按设备温度分档，给出每张图处理前应休眠的毫秒数（调用方读 [pacingDelayMs]）。
 *
 * 采样限频 3s，限频期内返回上一档节奏；force 时强制即时采样。
 *
 * 分档（°C）：≥41 为 1 档 / ≥43.5 为 2 档 / ≥45.5 为 3 档；降档有 1.5°C 滞回防抖。
 */
class AssessmentThermalGovernor {
    var level = 0 // 当前档位索引 0..3，0 = 不休眠
        private set
    private val LEVELS_C = doubleArrayOf(41.0, 43.5, 45.5) // 进入各档温度
    private val HYSTERESIS_C = 1.5 // 回落滞回
    private val DELAYS_MS = longArrayOf(0L, 40L, 120L, 250L) // 各档每张图的休眠时长
    private val SAMPLE_INTERVAL_MS = 3_000L // 限频采样间隔
    /**
     * Starts at 0, so the first call samples as long as more than 3 s have passed since boot.
     */
    private var lastSampleAtMs = 0L

    private fun levelFor(temp: Double): Int {
        var candidate = 0
        // Thresholds ascend, so the last one passed wins: 44.0 passes index 1 and gives 2.
        LEVELS_C.forEachIndexed { index, threshold -> if (temp >= threshold) candidate = index + 1 }
        // 滞回：要降档但温度仍不低于当前档进入线减滞回值时，维持当前档防抖。
        if (candidate < level && temp >= LEVELS_C[level - 1] - HYSTERESIS_C) return level
        return candidate
    }

    /**
     * 取当前应休眠毫秒数（按档位节流）。限频：上次采样在 [SAMPLE_INTERVAL_MS] 内则直接返回
     * 上一档节奏不再采；force=true 强制即时采一次。
     */
    fun pacingDelayMs(force: Boolean = false): Long {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastSampleAtMs < SAMPLE_INTERVAL_MS) return DELAYS_MS[level]
        // The timestamp is updated before reading, so failed reads are also rate limited.
        lastSampleAtMs = now
        val temp = AppPerformanceSampler.readDeviceTemperatureCelsius(context)
        // A null or non-positive reading keeps the current level.
        if (temp != null && !(temp <= 0.0)) {
            val newLevel = levelFor(temp)
            if (newLevel != level) {
                Log.i(TAG, String.format(Locale.US, "thermal level %d->%d | temp=%.1fC | pacing=%dms/image", level, newLevel, temp, DELAYS_MS[newLevel]))
                level = newLevel
            }
        }
        return DELAYS_MS[level]
    }

    private val context: Context

    companion object {
        private const val TAG = "AssessThermal"
        /**
         * Equals the initial level, the one with no delay.
         */
        const val LEVEL_NONE = 0
    }

    constructor(context: Context) {
        this.context = context
    }
}
