/*
 * Saves the last map camera in SharedPreferences and reads it back when a map is created.
 * Coordinates are stored as strings and zoom as a float. Both directions reject the 0,0 point and
 * out-of-range coordinates, clamp zoom to 3..20, and swallow any exception.
 */
package com.qualatec.road_detection.map

import android.content.Context

/**
 * 记住用户上次停留的视角（纬度 / 经度 / 缩放），下次地图创建时直接从这处展示。
 *
 * 用 plain SharedPreferences 存数字；读写失败时静默忽略。
 */
object AMapCameraCache {

    private const val PREFS_NAME = "amap_camera_cache"
    private const val KEY_LAT = "last_camera_lat"
    private const val KEY_LNG = "last_camera_lng"
    private const val KEY_ZOOM = "last_camera_zoom"
    private const val DEFAULT_ZOOM = 17f

    data class CachedCamera(val lat: Double, val lng: Double, val zoom: Float)

    fun read(context: Context): CachedCamera? {
        return runCatching {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing or unparsable coordinate string becomes null here, and read then returns
            // null.
            val latStr = prefs.getString(KEY_LAT, null)?.toDoubleOrNull()
            val lngStr = prefs.getString(KEY_LNG, null)?.toDoubleOrNull()
            // A missing zoom falls back to 17, but only latitude and longitude decide whether
            // anything is returned.
            val zoom = prefs.getFloat(KEY_ZOOM, DEFAULT_ZOOM)
            if (latStr == null || lngStr == null) return null
            if (!isValid(latStr, lngStr)) return null
            CachedCamera(latStr, lngStr, zoom.coerceIn(3f, 20f))
        }.getOrNull()
    }

    fun write(context: Context, lat: Double, lng: Double, zoom: Float) {
        runCatching {
            // Invalid input leaves storage untouched, so the previously cached camera stays.
            if (!isValid(lat, lng)) return
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAT, lat.toString())
                .putString(KEY_LNG, lng.toString())
                .putFloat(KEY_ZOOM, zoom.coerceIn(3f, 20f))
                .apply()
        }
    }

    /**
     * Exactly 0,0 counts as no position. E.g. (0.0, 10.0) passes, while (91.0, 10.0) fails.
     */
    private fun isValid(lat: Double, lng: Double): Boolean =
        !(lat == 0.0 && lng == 0.0) && lat in -90.0..90.0 && lng in -180.0..180.0
}
