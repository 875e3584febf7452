package com.qualatec.road_detection.camera

/**
 * Native capture completion payload.
 */
data class NativeCaptureResult(
    val filePath: String,
    val sensorSnapshot: Map<String, Any?>?,
    val stillCaptureCompletedMs: Long?,
)
