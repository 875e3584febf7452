/*
 * Wraps another PlatformView and passes its view through. On dispose, it drops the activity's
 * activeMapView reference if that reference points at this child.
 */
package com.qualatec.road_detection

import android.view.View
import io.flutter.plugin.platform.PlatformView

class ChildPlatformView(
    private val child: PlatformView,
    private val activity: MainActivity,
) : PlatformView {
    override fun getView(): View = child.view!!
    override fun dispose() {
        // The identity check leaves a newer map view untouched.
        if (activity.activeMapView === child) {
            activity.activeMapView = null
        }
        child.dispose()
    }
}
