package com.qualatec.road_detection.camera

import android.hardware.camera2.CameraCaptureSession

/**
 * Preview capture callback (empty implementation).
 */
internal class PreviewFrameCallback : CameraCaptureSession.CaptureCallback()
