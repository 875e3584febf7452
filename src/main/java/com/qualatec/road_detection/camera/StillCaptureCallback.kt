/*
 * Reports the outcome of one still capture back to its token. On success it stamps the completion
 * time on the token. On failure it hands the token and a reason to the manager. Each instance is
 * bound to a single token for its lifetime.
 */
package com.qualatec.road_detection.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

/**
 * Capture callback for still capture; records time only on successful onCaptureCompleted,
 * fails the token on onCaptureFailed.
 */
internal class StillCaptureCallback(
    private val token: DetectionCameraManager.CaptureToken,
    private val manager: DetectionCameraManager,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult,
    ) {
        // This only records wall-clock milliseconds; it does not finish the token.
        token.stillCaptureCompletedMs = System.currentTimeMillis()
    }

    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        // failure.reason is an integer code and goes into the message as-is.
        manager.failCaptureToken(token, "Still capture failed: ${failure.reason}")
    }
}
