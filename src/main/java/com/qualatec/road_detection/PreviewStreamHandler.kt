/*
 * Connects a Flutter event stream to the camera's peer preview. Subscribing stores the sink on the
 * activity and turns the preview on with a frame callback. Cancelling clears the sink and turns
 * the preview off.
 */
package com.qualatec.road_detection

import com.qualatec.road_detection.camera.DetectionCameraManager
import io.flutter.plugin.common.EventChannel

/** 预览 JPEG 帧推送；帧在 UI 线程上发给 Flutter。 */
class PreviewStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        activity.peerPreviewEventSink = events
        activity.detectionCameraManager?.setPeerPreviewStreamEnabled(true) { jpeg ->
            dispatchPreviewJpeg(activity, jpeg)
        }
    }

    override fun onCancel(arguments: Any?) {
        activity.peerPreviewEventSink = null
        activity.detectionCameraManager?.setPeerPreviewStreamEnabled(false, null)
    }

    companion object {
        private fun dispatchPreviewJpeg(activity: MainActivity, jpeg: ByteArray) {
            // The sink is read only inside the UI-thread block. A frame queued just before
            // onCancel then finds null and is dropped.
            activity.runOnUiThread {
                activity.peerPreviewEventSink?.success(jpeg)
            }
        }
    }
}
