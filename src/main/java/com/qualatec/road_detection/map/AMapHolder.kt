/*
 * Keeps the latest location fix in process memory so a new map view can show it at once. Taking it
 * also clears it, so each fix reaches one caller. Both calls lock on the object.
 */
package com.qualatec.road_detection.map

/**
 * 进程级单例：仅共享「最近一次拿到的定位坐标」，
 * 以便新的 PlatformView 实例立即显示上次位置。
 */
object AMapHolder {
    /** 上一次成功拿到的定位点（即使地图视图已销毁也保留） */
    private var pendingInitial: AMapPlatformView.PendingLocation? = null

    /** 取出并清空待派发的初始定位点 */
    fun takePendingInitialLocation(): AMapPlatformView.PendingLocation? = synchronized(this) {
        val p = pendingInitial
        pendingInitial = null
        p
    }

    /** 记录最近一次拿到的定位点 */
    fun updateLatest(data: AMapPlatformView.PendingLocation) {
        synchronized(this) { pendingInitial = data }
    }
}
