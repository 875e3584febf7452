/*
 * Holds the four double values that CameraInitResult nests under its intrinsics key.
 */
package com.qualatec.road_detection.camera

data class CameraLensIntrinsics(
    val fx: Double,
    val fy: Double,
    val cx: Double,
    val cy: Double,
)
