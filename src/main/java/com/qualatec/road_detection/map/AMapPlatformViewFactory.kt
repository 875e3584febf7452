/*
 * Builds an AMapPlatformView from Flutter's creation arguments, sent as a map. Any missing or
 * wrongly typed entry falls back to a default.
 */
package com.qualatec.road_detection.map

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

open class AMapPlatformViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        // Arguments that are not a map leave params null, so every option below takes its default.
        val params = args as? Map<String, Any?>
        // 优先使用 Flutter 传入的参数; initialZoom 缺省时回退到本地缓存的缩放, 再回退到 17。
        val initialZoom = (params?.get("initialZoom") as? Number)?.toFloat()
        val myLocationEnabled = (params?.get("myLocationEnabled") as? Boolean) ?: true
        // Only the exact string "satellite" selects satellite; anything else, absent included,
        // gives the normal map.
        val mapType = when (params?.get("mapType") as? String) {
            "satellite" -> com.amap.api.maps.AMap.MAP_TYPE_SATELLITE
            else -> com.amap.api.maps.AMap.MAP_TYPE_NORMAL
        }
        val explicitLat = (params?.get("initialLat") as? Number)?.toDouble()
        val explicitLng = (params?.get("initialLng") as? Number)?.toDouble()
        // Only the cached zoom is used, as a fallback. Latitude and longitude stay null unless
        // Flutter passes them.
        val cachedCamera = AMapCameraCache.read(context)
        return AMapPlatformView(
            context = context,
            viewId = id,
            initialZoom = initialZoom ?: cachedCamera?.zoom ?: 17f,
            myLocationEnabled = myLocationEnabled,
            initialLat = explicitLat,
            initialLng = explicitLng,
            mapType = mapType,
        )
    }
}
