/*
 * Lets one class serve both outcomes of a function-typed callback slot. The kind, fixed at
 * construction, selects which DetectionCameraManager handler receives the value.
 */
package com.qualatec.road_detection.camera

/**
 * Forwards a camera init result (kind 0) or a message string (any other kind), together with
 * the manager and callback, to the matching handler in [DetectionCameraManager].
 */
internal class CameraCallbackDispatcher(
    private val manager: DetectionCameraManager,
    private val callback: (Any?) -> Any?,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return when (kind) {
            // The casts assume kind matches the value's type; a mismatched or null value makes the
            // cast throw.
            0 -> DetectionCameraManager.onCameraInitResult(manager, callback, value as CameraInitResult)
            else -> DetectionCameraManager.onCameraInitError(manager, callback, value as String)
        }
    }
}
