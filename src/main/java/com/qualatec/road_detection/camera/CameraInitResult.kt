/*
 * Bundles the outcome of camera setup and flattens it into a string-keyed map. The four lens
 * values are nested as their own map, so a reader finds all of them under one key.
 */
package com.qualatec.road_detection.camera

data class CameraInitResult(
    val textureId: Long,
    val previewWidth: Int,
    val previewHeight: Int,
    val rotation: Int,
    val intrinsics: CameraLensIntrinsics?,
) {
    /** Keys: textureId / previewWidth / previewHeight / rotation / intrinsics; intrinsics only added when non-null */
    fun toFlutterMap(): Map<String, Any?> {
        // The map is mutable so the optional intrinsics entry can be added after the fixed keys.
        val m = mutableMapOf<String, Any?>(
            "textureId" to textureId,
            "previewWidth" to previewWidth,
            "previewHeight" to previewHeight,
            "rotation" to rotation,
        )
        intrinsics?.let {
            m["intrinsics"] = mapOf(
                "fx" to it.fx,
                "fy" to it.fy,
                "cx" to it.cx,
                "cy" to it.cy,
            )
        }
        return m
    }
}
