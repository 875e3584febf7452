/*
 * Hosts an AMap MapView inside a FrameLayout as a Flutter platform view and draws its own vehicle
 * arrow marker with an accuracy circle on top. Fixes enter through updateLocation and reach
 * applyLocation, which moves the marker, recenters the camera and may rotate the map. Compass
 * azimuths arrive through onAzimuthChanged from an AMapHeadingTracker. Follow mode and nav-rotate
 * mode decide whether the camera chases and rotates with the vehicle, and a self-rescheduling
 * main-thread sweeper swaps the arrow between active and degraded icons as readings go stale.
 * Lifecycle calls start and stop heading tracking and forward to the MapView, and route drawing
 * goes to a lazily created AMapRouteOverlayLayer.
 */
package com.qualatec.road_detection.map

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

import io.flutter.Log
import io.flutter.plugin.platform.PlatformView

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The camera is seeded only when both initialLat and initialLng are given; myLocationEnabled is
 * kept in a mutable field so setLocationEnabled can change it later.
 */
class AMapPlatformView(
    private val context: Context,
    @Suppress("unused") private val viewId: Int,
    private val initialZoom: Float,
    myLocationEnabled: Boolean,
    initialLat: Double? = null,
    initialLng: Double? = null,
    mapType: Int = AMap.MAP_TYPE_NORMAL,
) : PlatformView {
    /**
     * One location fix with defaults already filled in; headingDeg is the GPS course and is only
     * taken when it lies in [0, 360).
     */
    data class PendingLocation(
        val lat: Double,
        val lng: Double,
        val accuracy: Double,
        val speed: Double,
        val headingDeg: Float? = null,
    )

    private val container = FrameLayout(context)
    private val mapView: MapView
    private val aMap: AMap
    var onMapTapped: (() -> Unit)? = null
    var onRouteTapped: ((String) -> Unit)? = null
    var onMapRendered: (() -> Unit)? = null
    private var routeOverlayLayer: AMapRouteOverlayLayer? = null
    private var locationMarker: Marker? = null
    private var accuracyCircle: Circle? = null
    /**
     * False until the first centering, which jumps with initialZoom; later centerings animate and
     * keep the zoom. It is cleared when location display is turned off and also gates
     * persistCameraCache.
     */
    private var hasCenteredOnce = false
    /** Live follow-me vs free pan. */
    private var isFollowMode = true

    private val hasInitialCamera = initialLat != null && initialLng != null
    private val initialCameraTarget: LatLng? =
        if (initialLat != null && initialLng != null) LatLng(initialLat, initialLng) else null

    /** Drag beyond touch slop exits follow mode (no hold-time gate). */
    private val dragExitSlopPx = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Runs the staleness sweeper on the main thread; dispose removes every pending callback on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // courseDeg comes from GPS location updates; lastHeadingDeg from the compass heading tracker.
    private var courseDeg: Float? = null
    private var lastHeadingDeg: Float? = null
    /**
     * The camera target this class last set, which may be the shifted target from
     * vehicleCameraTarget; it is the rotation pivot and the start point for the follow distance
     * check.
     */
    private var lastCameraLatLng: LatLng? = null
    private var lastAppliedBearingDeg: Float? = null
    /**
     * lastAppliedBearingDeg and lastRotateAtMs throttle non-forced rotations in updateMapRotation.
     */
    private var lastRotateAtMs: Long = 0L
    /**
     * Zero means no reading yet, and refreshIconState treats zero as stale.
     */
    private var lastHeadingAtMs: Long = 0L
    private var lastLocationAtMs: Long = 0L
    private var isNavRotateMode: Boolean = true
    private var headingTracker: AMapHeadingTracker? = null
    private var activeArrowDescriptor: BitmapDescriptor? = null
    private var degradedArrowDescriptor: BitmapDescriptor? = null
    /**
     * Starts true, so the first marker uses the degraded arrow until heading and location are both
     * fresh.
     */
    private var iconDegraded: Boolean = true
    private var stalenessSweeperStarted: Boolean = false
    /**
     * Recorded even while location display is off, so setFollowMode and isVehicleVisible still
     * know where the vehicle is.
     */
    private var latestVehicleLatLng: LatLng? = null
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var myLocationEnabled = myLocationEnabled
    private var mapRenderedNotified = false
    /**
     * Set once the map has loaded; until then the screen-shift, smooth rotation and map rotation
     * are all skipped.
     */
    private var mapCameraReady = false

    val isMapRendered: Boolean
        get() = mapRenderedNotified

    /**
     * Reschedules itself every second while stalenessSweeperStarted is true; runCatching keeps a
     * failing refresh from ending the loop.
     */
    private val stalenessSweeper = object : Runnable {
        override fun run() {
            runCatching { refreshIconState() }
            if (stalenessSweeperStarted) {
                mainHandler.postDelayed(this, STALENESS_CHECK_INTERVAL_MS)
            }
        }
    }

    init {
        // A CameraPosition with zoom initialZoom, tilt 0 and bearing 0 is built only when both
        // coordinates exist; otherwise the MapView starts with its default camera.
        val options = if (initialLat != null && initialLng != null) {
            AMapOptions().camera(CameraPosition(LatLng(initialLat, initialLng), initialZoom, 0f, 0f))
        } else {
            null
        }
        mapView = if (options != null) {
            MapView(context, options)
        } else {
            MapView(context)
        }

        mapView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // onCreate must run before the map is used; null means no saved state is restored.
        mapView.onCreate(null)
        container.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        container.addView(mapView)

        aMap = mapView.map
        runCatching { aMap.mapType = mapType }
        runCatching {
            // The load callback marks the camera ready and fires onMapRendered at most once.
            aMap.setOnMapLoadedListener {
                mapCameraReady = true
                notifyMapRendered()
            }
        }.onFailure {
            mapCameraReady = true
            notifyMapRendered()
        }
        aMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = false
            isCompassEnabled = true
            isScaleControlsEnabled = true
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isTiltGesturesEnabled = false
            isRotateGesturesEnabled = false
        }
        // The built-in location layer stays off because this class draws its own arrow and circle.
        aMap.isMyLocationEnabled = false
        runCatching { aMap.showBuildings(false) }

        // A single-finger drag beyond the touch slop leaves follow mode; the vehicle keeps
        // updating, only the camera stops chasing it.
        runCatching {
            aMap.setOnMapTouchListener { event: MotionEvent? ->
                val ev = event ?: return@setOnMapTouchListener
                // Touches are only read to detect leaving follow mode, so nothing is done once it
                // is already off.
                if (!isFollowMode) return@setOnMapTouchListener
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownX = ev.x
                        touchDownY = ev.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Only single-pointer moves count, so pinch zooms with two fingers never
                        // leave follow mode.
                        if (ev.pointerCount == 1) {
                            val dx = ev.x - touchDownX
                            val dy = ev.y - touchDownY
                            // Squared lengths are compared to skip a square root; with a slop of 8
                            // px, a drag of (6, 6) gives 72 >= 64 and leaves follow mode.
                            val moved = dx * dx + dy * dy >= dragExitSlopPx * dragExitSlopPx
                            if (moved) {
                                isFollowMode = false
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }
        // Registers for activity lifecycle forwarding; dispose detaches it.
        AMapLifecycleDispatcher.attach(this)

        if (myLocationEnabled) {
            startHeadingTracking()
            // A fix held by AMapHolder from before this view existed is applied with forced
            // centering.
            AMapHolder.takePendingInitialLocation()?.let { applyLocation(it, true) }
        }
    }

    override fun getView(): View = container

    fun updateLocation(
        lat: Double?,
        lng: Double?,
        accuracy: Double?,
        speed: Double?,
        @Suppress("UNUSED_PARAMETER") timestampMs: Long,
        headingDeg: Float? = null,
    ) {
        // A fix missing either coordinate is dropped without touching any state.
        if (lat == null || lng == null) return

        // Stored before the enabled check, so follow snaps back to the real vehicle even while the
        // arrow is hidden.
        latestVehicleLatLng = LatLng(lat, lng)
        if (!myLocationEnabled) {
            return
        }
        // Missing accuracy defaults to 8 m and speed to 0; centering is forced until the camera
        // has been centered once.
        applyLocation(
            PendingLocation(
                lat = lat,
                lng = lng,
                accuracy = accuracy ?: 8.0,
                speed = speed ?: 0.0,
                headingDeg = headingDeg,
            ),
            forceCenter = !hasCenteredOnce,
        )
    }

    // Invoked by the heading tracker with a new compass azimuth.
    internal fun onAzimuthChanged(azimuth: Float) {
        lastHeadingDeg = azimuth
        // Feeds the three-second heading freshness window in refreshIconState.
        lastHeadingAtMs = SystemClock.elapsedRealtime()
        // The GPS course takes precedence for the marker rotation.
        if (courseDeg == null) applyRotation(locationMarker, azimuth)
        // Not forced, so small or rapid compass changes are throttled.
        updateMapRotation(forceImmediate = false)
        // Refreshes at once instead of waiting up to a second for the sweeper.
        refreshIconState()
    }

    fun setFollowMode(followMode: Boolean): Map<String, Any> {
        if (followMode) {
            isFollowMode = true
            // Snap the camera back to the vehicle and reapply the heading bearing.
            val target = latestVehicleLatLng ?: initialCameraTarget
            if (target != null) {
                runCatching {
                    // Uses the same screen-shifted target as normal centering, so the snap matches
                    // follow placement.
                    val viewportSafeTarget = vehicleCameraTarget(target)
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(viewportSafeTarget))
                    lastCameraLatLng = viewportSafeTarget
                }
            }
            // Forced, so the cached heading applies even if the last rotation was under 150 ms ago
            // or almost the same angle.
            updateMapRotation(forceImmediate = true)
        }
        return followState()
    }

    fun setNavRotateMode(rotateMode: Boolean): Map<String, Any> {
        isNavRotateMode = rotateMode
        if (rotateMode) {
            // Re-engage map-follows-vehicle rotation; latest cached heading is applied at once.
            updateMapRotation(forceImmediate = true)
        } else {
            // Rotate back to north-up but DO NOT clear the lastHeadingDeg cache.
            resetBearingToNorth()
        }
        return followState()
    }

    /**
     * vehicleVisible is true when no fix is known or the visible region cannot be read.
     */
    fun followState(): Map<String, Any> = mapOf(
        "followMode" to isFollowMode,
        "navRotateMode" to isNavRotateMode,
        "vehicleVisible" to isVehicleVisible(),
    )

    fun setLocationEnabled(enabled: Boolean) {
        myLocationEnabled = enabled
        if (enabled) {
            startHeadingTracking()
            // The pending initial fix is only applied when no marker exists, so re-enabling with a
            // live marker does not recenter.
            if (locationMarker == null) {
                AMapHolder.takePendingInitialLocation()?.let { applyLocation(it, true) }
            }
        } else {
            stopHeadingTracking()
            // Clears the marker and the heading, course and timing state, so the next enable acts
            // like a first acquire: forced centering and a degraded icon until fresh readings
            // arrive.
            clearLocationOverlay()
            hasCenteredOnce = false
            lastHeadingDeg = null
            lastHeadingAtMs = 0L
            lastLocationAtMs = 0L
            iconDegraded = true
            courseDeg = null
        }
    }

    fun setMapType(mapType: Int) {
        runCatching { aMap.mapType = mapType }
            .onFailure { Log.w(TAG, "setMapType failed: ${it.message}") }
    }

    fun setRouteOverlays(
        routes: List<AMapRouteOverlayLayer.RouteSpec>,
        selectedRouteId: String?,
        secondaryRouteId: String?,
        fitCamera: Boolean,
    ) {
        // The overlay layer is created on first use, and failures are logged and swallowed.
        runCatching {
            ensureRouteOverlayLayer().apply(routes, selectedRouteId, secondaryRouteId, fitCamera)
        }.onFailure {
            Log.w(TAG, "setRouteOverlays failed: ${it.message}")
        }
    }

    fun updateRouteSelection(selectedRouteId: String?, secondaryRouteId: String?) {
        runCatching {
            // Does nothing when no routes were ever set, since the layer is not created here.
            routeOverlayLayer?.updateSelection(selectedRouteId, secondaryRouteId)
        }
    }

    /**
     * Returns false when no layer exists or focusing throws.
     */
    fun focusRouteOverlay(routeId: String): Boolean {
        val layer = routeOverlayLayer ?: return false
        return runCatching {
            layer.focusRoute(routeId)
        }.getOrElse {
            Log.w(TAG, "focusRouteOverlay failed: ${it.message}")
            false
        }
    }

    fun clearRouteOverlays() {
        runCatching { routeOverlayLayer?.clear() }
    }

    override fun dispose() {
        // Detaches first so no lifecycle callback reaches a view being torn down.
        AMapLifecycleDispatcher.detach(this)
        stopHeadingTracking()
        headingTracker = null
        // Clears every posted callback, including the sweeper, before the MapView is destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        // Must run before mapView.onDestroy because it reads the live camera position.
        persistCameraCache()
        runCatching {
            clearRouteOverlays()
            clearLocationOverlay()
            mapView.onDestroy()
        }
        // Done outside runCatching so the view is detached from the container even if the map
        // teardown fails.
        container.removeAllViews()
    }

    fun onResume() {
        runCatching { mapView.onResume() }
        // Restart heading tracking only while the location display is still enabled.
        if (myLocationEnabled) {
            startHeadingTracking()
        }
    }

    fun onPause() {
        // Heading updates stop before the map pauses, and the sweeper stops with them.
        stopHeadingTracking()
        runCatching { mapView.onPause() }
    }

    fun onSaveInstanceState(outState: Bundle?) {
        runCatching { mapView.onSaveInstanceState(outState) }
    }

    private fun persistCameraCache() {
        // Nothing is saved when the camera was never centered on a fix or seeded with a start
        // point.
        if (!hasCenteredOnce && !hasInitialCamera) return
        runCatching {
            val cp = aMap.cameraPosition
            val target = cp.target
            // Saves the current camera target and zoom, which can differ from the vehicle position
            // after panning or the screen shift.
            AMapCameraCache.write(context, target.latitude, target.longitude, cp.zoom)
        }
    }

    /**
     * Every step runs inside one runCatching, so a map failure partway through is logged and the
     * remaining steps for that fix are skipped.
     */
    private fun applyLocation(pending: PendingLocation, forceCenter: Boolean) {
        runCatching {
            // Marks location as fresh for refreshIconState.
            lastLocationAtMs = SystemClock.elapsedRealtime()
            // Only update courseDeg when GPS provides a valid [0, 360) course value.
            pending.headingDeg?.let {
                // NaN, infinite or out-of-range courses are ignored and the previous courseDeg
                // stays; only setLocationEnabled(false) clears it.
                if (!it.isInfinite() && !it.isNaN() && it >= 0f && it < 360f) courseDeg = it
            }
            val target = LatLng(pending.lat, pending.lng)

            if (locationMarker == null) {
                // Uses the icon for the current degraded state, falling back to the default azure
                // marker if the arrow bitmap cannot be built.
                val icon = arrowDescriptor(degraded = iconDegraded)
                    ?: BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)
                val options = MarkerOptions()
                    .position(target)
                    .icon(icon)
                    .anchor(0.5f, 0.5f)
                    .draggable(false)
                    .apply {
                        zIndex(LOCATION_ARROW_Z_INDEX)
                    }
                // Kept in its own runCatching so a failure here does not stop the marker from
                // being added.
                runCatching { options.setFlat(true) }

                val newMarker = aMap.addMarker(options)
                // The new marker gets the GPS course if known, else the compass heading.
                effectiveHeadingDeg()?.let { applyRotation(newMarker, it) }
                locationMarker = newMarker
            } else {
                locationMarker?.position = target
            }
            // A valid course sets the marker angle on every fix, overriding any compass rotation.
            courseDeg?.let { applyRotation(locationMarker, it) }

            // Zero or negative accuracy falls back to an 8 m radius.
            val radius = pending.accuracy.takeIf { it > 0.0 } ?: 8.0
            if (accuracyCircle == null) {
                // zIndex 100 keeps the circle under the arrow at 1000.
                accuracyCircle = aMap.addCircle(
                    CircleOptions()
                        .center(target)
                        .radius(radius)
                        .strokeWidth(1.5f)
                        .strokeColor(0x40_007AFF)
                        .fillColor(0x1A_007AFF)
                        .zIndex(100f)
                )
            } else {
                accuracyCircle?.apply {
                    center = target
                    this.radius = radius
                }
            }
            val centeredTarget = vehicleCameraTarget(target)
            // Null when the camera has never been centered, which the follow check treats as
            // needing a recenter.
            val moveDistance = lastCameraLatLng?.let { distanceMeters(it, centeredTarget) }
            // Initial acquire: always center once so the camera is anchored on the vehicle.
            // After that, only chase vehicle movement when follow mode is actually on.
            val shouldCenter = !hasCenteredOnce ||
                forceCenter ||
                (isFollowMode && (moveDistance == null || moveDistance >= FOLLOW_MOVE_MIN_METERS))
            // In follow mode a moveDistance of 2.5 m leaves the camera alone, while 3 m or more,
            // or no previous target, recenters; a first acquire or forced call always recenters.
            if (shouldCenter) {
                if (!hasCenteredOnce) {
                    // The first centering jumps and applies initialZoom; later ones keep the
                    // user's zoom.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centeredTarget, initialZoom))
                } else {
                    centerCameraSmooth(centeredTarget)
                }
                hasCenteredOnce = true
                // Stores the shifted target, which becomes the pivot for later rotations.
                lastCameraLatLng = centeredTarget
            }
            // Apply the cached heading (or GPS course) right away so the first acquire
            // lands pointing the right way.
            updateMapRotation(forceImmediate = false)
        }.onFailure {
            Log.w(TAG, "applyLocation failed: ${it.message}")
        }
    }

    /**
     * The fields are nulled even if removal throws, so the next fix builds a fresh marker and
     * circle.
     */
    private fun clearLocationOverlay() {
        runCatching {
            locationMarker?.remove()
            accuracyCircle?.remove()
        }
        locationMarker = null
        accuracyCircle = null
    }

    /**
     * Created once and reused; its callbacks read onMapTapped and onRouteTapped when they fire, so
     * reassigning them later still takes effect.
     */
    private fun ensureRouteOverlayLayer(): AMapRouteOverlayLayer {
        return routeOverlayLayer ?: AMapRouteOverlayLayer(
            context = context,
            aMap = aMap,
            onMapClicked = { onMapTapped?.invoke() },
            onRouteTapped = { routeId: String -> onRouteTapped?.invoke(routeId) },
        ).also { routeOverlayLayer = it }
    }

    /** GPS course wins over the compass heading. */
    private fun effectiveHeadingDeg(): Float? = courseDeg ?: lastHeadingDeg

    /**
     * With nav-rotate on, a ready map and a known heading, one animation pans and rotates together
     * so recentering keeps the bearing; otherwise it does an instant pan.
     */
    private fun centerCameraSmooth(target: LatLng) {
        // When rotation is on, include the cached heading so re-centering doesn't drop the
        // rotation. When off, plain pan.
        val bearing = if (isNavRotateMode && mapCameraReady) {
            effectiveHeadingDeg()
        } else null
        if (bearing != null) {
            runCatching {
                // Keeps the current zoom and forces tilt to 0.
                val currentZoom = aMap.cameraPosition.zoom
                aMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(target, currentZoom, 0f, bearing),
                    ),
                    ROTATE_ANIMATE_MS,
                    null,
                )
                lastAppliedBearingDeg = bearing
                lastRotateAtMs = SystemClock.elapsedRealtime()
            }.onFailure {
                // If the animated move fails, it falls back to an instant pan without rotation.
                runCatching { aMap.moveCamera(CameraUpdateFactory.newLatLng(target)) }
            }
        } else {
            runCatching { aMap.moveCamera(CameraUpdateFactory.newLatLng(target)) }
        }
    }

    /**
     * Rotate the camera around the last camera target to the latest heading. Small or too
     * frequent changes are skipped unless [forceImmediate] is set.
     */
    private fun updateMapRotation(forceImmediate: Boolean) {
        // Rotation needs nav-rotate on, follow on, a loaded map, a pivot and some heading; any
        // missing one skips it without changing state.
        if (!isNavRotateMode) return
        if (!isFollowMode) return
        if (!mapCameraReady) return
        val target = lastCameraLatLng ?: return
        val bearing = effectiveHeadingDeg() ?: return
        val now = SystemClock.elapsedRealtime()
        if (!forceImmediate) {
            val prevBearing = lastAppliedBearingDeg
            // A non-forced rotation is dropped when angleDelta from the last applied bearing is
            // under 3° or the last rotation was under 150 ms ago.
            val deltaTooSmall = prevBearing != null &&
                AMapHeadingTracker.angleDelta(prevBearing, bearing) < ROTATE_MIN_DELTA_DEG
            val tooFrequent = now - lastRotateAtMs < ROTATE_MIN_INTERVAL_MS
            if (deltaTooSmall || tooFrequent) return
        }
        runCatching {
            val currentZoom = aMap.cameraPosition.zoom
            aMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(target, currentZoom, 0f, bearing),
                ),
                ROTATE_ANIMATE_MS,
                null,
            )
            // Recorded only after the animation call succeeds, so a failed attempt does not
            // throttle the next one.
            lastAppliedBearingDeg = bearing
            lastRotateAtMs = now
        }.onFailure {
            Log.w(TAG, "update map rotation failed: ${it.message}")
        }
    }

    /** Animate the camera back to north-up. Keeps lastHeadingDeg so
     *  the next setNavRotateMode(true) can apply the cached bearing at once. */
    private fun resetBearingToNorth() {
        // Cleared so the next rotation is not dropped by the small-delta check against a bearing
        // that no longer holds.
        lastAppliedBearingDeg = null
        runCatching {
            // Keeps the current target and zoom and only zeroes tilt and bearing.
            val cp = aMap.cameraPosition
            aMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition(cp.target, cp.zoom, 0f, 0f),
                ),
                ROTATE_ANIMATE_MS,
                null,
            )
        }.onFailure {
            Log.w(TAG, "reset bearing failed: ${it.message}")
        }
    }

    private fun startHeadingTracking() {
        // The tracker is built once and reused across pause and resume; its callback goes to
        // onAzimuthChanged.
        if (headingTracker == null) {
            headingTracker = AMapHeadingTracker(context) { azimuth -> onAzimuthChanged(azimuth) }
        }
        headingTracker?.start()
        // Safe to call again, since the sweeper start checks its flag.
        startStalenessSweeper()
    }

    private fun stopHeadingTracking() {
        headingTracker?.stop()
        stopStalenessSweeper()
    }

    private fun startStalenessSweeper() {
        // The flag stops a second self-rescheduling loop from being posted.
        if (stalenessSweeperStarted) return
        stalenessSweeperStarted = true
        mainHandler.postDelayed(stalenessSweeper, STALENESS_CHECK_INTERVAL_MS)
    }

    private fun stopStalenessSweeper() {
        // Clearing the flag first means a run already in progress will not post itself again.
        stalenessSweeperStarted = false
        mainHandler.removeCallbacks(stalenessSweeper)
    }

    // Shifts the camera target so the vehicle sits a quarter of the view width left of center.
    private fun vehicleCameraTarget(vehicle: LatLng): LatLng {
        // Before the map has loaded, the projection is not used and the vehicle point is returned
        // as is.
        if (!mapCameraReady) return vehicle
        return try {
            val width = mapView.width
            if (width <= 0) {
                vehicle
            } else {
                // With width 1080 and the vehicle at screen x 540, the target comes from x 270
                // (integer division), so centering there puts the vehicle at x 810, right of
                // center.
                val point = aMap.projection.toScreenLocation(vehicle)
                val target = aMap.projection.fromScreenLocation(
                    Point(point.x - width / 4, point.y),
                )
                target
            }
        } catch (_: Throwable) {
            vehicle
        }
    }

    private fun isVehicleVisible(): Boolean {
        // Counts as visible when no fix exists or the region cannot be read, so the caller sees no
        // reason to recenter.
        val vehicle = latestVehicleLatLng ?: return true
        return runCatching {
            aMap.projection.visibleRegion.latLngBounds.contains(vehicle)
        }.getOrDefault(true)
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6,378,137 m; 0.00001° of latitude
     * comes out near 1.1 m.
     */
    private fun distanceMeters(a: LatLng, b: LatLng): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return EARTH_RADIUS_M * (2 * atan2(sqrt(h), sqrt(1 - h)))
    }

    private fun notifyMapRendered() {
        // Guards against a second notification, since both the load callback and the
        // registration-failure path call this.
        if (mapRenderedNotified) return
        mapRenderedNotified = true
        onMapRendered?.invoke()
    }

    /**
     * One descriptor is cached per variant; a failed build is not cached, so the next call tries
     * again.
     */
    private fun arrowDescriptor(degraded: Boolean): BitmapDescriptor? {
        val cached = if (degraded) degradedArrowDescriptor else activeArrowDescriptor
        if (cached != null) return cached
        return try {
            val descriptor = BitmapDescriptorFactory.fromBitmap(
                AMapArrowIconFactory.create(context, degraded = degraded),
            )
            if (degraded) {
                degradedArrowDescriptor = descriptor
            } else {
                activeArrowDescriptor = descriptor
            }
            descriptor
        } catch (t: Throwable) {
            Log.w(TAG, "arrow descriptor create failed: ${t.message}")
            null
        }
    }

    private fun applyRotation(marker: Marker?, headingDeg: Float) {
        if (marker == null) return
        // Marker.setRotateAngle is CCW; compass heading is CW.
        val rotateAngle = ((360f - headingDeg) % 360f + 360f) % 360f
        runCatching {
            marker.rotateAngle = rotateAngle
        }.onFailure {
            Log.w(TAG, "apply rotation failed: ${it.message}")
        }
    }

    /** Re-evaluate icon variants and call setIcon when degraded state flips. */
    private fun refreshIconState() {
        // Without a marker nothing changes, including iconDegraded.
        val marker = locationMarker ?: return
        val now = SystemClock.elapsedRealtime()
        // Heading counts as fresh for 3 s and location for 8 s; if either is stale or missing, the
        // icon is degraded.
        val headingFresh = lastHeadingAtMs > 0 && (now - lastHeadingAtMs) <= HEADING_STALE_MS
        val locationFresh = lastLocationAtMs > 0 && (now - lastLocationAtMs) <= LOCATION_STALE_MS
        val degraded = !headingFresh || !locationFresh
        // setIcon only runs when the state flips, not on every sweep.
        if (degraded == iconDegraded) return
        iconDegraded = degraded
        val descriptor = arrowDescriptor(degraded) ?: return
        runCatching { marker.setIcon(descriptor) }
            .onFailure { Log.w(TAG, "switch arrow icon failed: ${it.message}") }
    }

    /**
     * Timing limits used by the rotation throttle and the staleness checks, plus the follow
     * distance threshold and the earth radius.
     */
    companion object {
        const val TAG = "AMapPlatformView"
        private const val EARTH_RADIUS_M = 6_378_137.0
        private const val FOLLOW_MOVE_MIN_METERS = 3.0
        private const val ROTATE_ANIMATE_MS = 250L
        private const val ROTATE_MIN_DELTA_DEG = 3f
        private const val ROTATE_MIN_INTERVAL_MS = 150L
        private const val HEADING_STALE_MS = 3000L
        private const val LOCATION_STALE_MS = 8000L
        private const val STALENESS_CHECK_INTERVAL_MS = 1000L
        // Keeps the location arrow above route overlays and the accuracy circle (100).
        private const val LOCATION_ARROW_Z_INDEX = 1000f
    }
}
