/*
 * Keeps attached map views in insertion order and forwards host pause and resume to each one. Each
 * forward loops over a copy taken under the lock, so views can attach or detach meanwhile.
 */
package com.qualatec.road_detection.map

import java.util.LinkedHashSet

object AMapLifecycleDispatcher {

    private val attached = LinkedHashSet<AMapPlatformView>()

    private fun snapshot(): List<AMapPlatformView> = synchronized(this) { attached.toList() }

    fun attach(view: AMapPlatformView) {
        synchronized(this) { attached.add(view) }
    }

    fun detach(view: AMapPlatformView) {
        synchronized(this) { attached.remove(view) }
    }

    fun onPause() {
        for (v in snapshot()) v.onPause()
    }

    fun onResume() {
        for (v in snapshot()) v.onResume()
    }
}
