/*
 * Holds at most one pending route payload in process memory. updateLatest replaces it, takePending
 * hands it out once and clears it, and clear drops it. Every call locks on the object.
 */
package com.qualatec.road_detection.map

/** 进程级路线覆盖缓存, 保存最近一次待取出的路线数据 */
object RouteOverlayHolder {
    private var pending: AMapRouteOverlayLayer.PendingPayload? = null

    fun clear() = synchronized(this) { pending = null }

    fun takePending(): AMapRouteOverlayLayer.PendingPayload? = synchronized(this) {
        val p = pending
        pending = null
        p
    }

    fun updateLatest(payload: AMapRouteOverlayLayer.PendingPayload) {
        synchronized(this) { pending = payload }
    }
}
