/*
 * Draws a set of route polylines on an AMap map, styles them by completion and by a selected and a
 * current route code, puts stake-label markers at route ends, and turns taps into routeCode
 * callbacks. apply stores the specs and flags and calls redraw, which removes every overlay,
 * installs the map listeners on the first call, rebuilds the per-id spec and bounds lookups, adds
 * one polyline per drawable spec, then adds the selection outline and the labels. updateSelection
 * restyles the existing polylines in place and so depends on an earlier apply. Map clicks are
 * hit-tested in screen pixels, label anchors first and then route segments, and only an unmatched
 * click reaches onMapClicked. Each finished camera move shows or hides the labels by zoom.
 */
package com.qualatec.road_detection.map

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions

import android.content.Context

import io.flutter.Log

import kotlin.math.cos
import kotlin.math.pow

/** 高德地图原生路线图层，用 [Polyline] 叠加。 */
class AMapRouteOverlayLayer(
    private val context: Context,
    private val aMap: AMap,
    private val onRouteTapped: (String) -> Unit,
    private val onMapClicked: () -> Unit,
) {

    /** 单条路线的绘制参数。 */
    data class RouteSpec(
        val id: String,
        val routeCode: String,
        val colorArgb: Int,
        val width: Float,
        val completed: Boolean,
        val points: List<LatLng>,
        val startStakeLabel: String? = null,
        val endStakeLabel: String? = null,
        val upDirection: Boolean? = null,
    )

    /**
     * The last list given to apply. Outline, label and hit-test code read it directly, while
     * specById holds only the specs that have at least two points.
     */
    private var specs: List<RouteSpec> = emptyList()
    /**
     * selectedId and currentId are compared with RouteSpec.routeCode, not RouteSpec.id, so every
     * spec sharing that code gets the style.
     */
    private var selectedId: String? = null
    private var currentId: String? = null
    private var showStakeLabels: Boolean = true

    /**
     * Holds every drawn polyline, outlines included, mapped to RouteSpec.id. removeOverlays walks
     * its keys to take lines off the map.
     */
    private val overlayToId = HashMap<Polyline, String>()
    /**
     * Keyed by the AMap polyline's own id string, which is what the polyline click listener
     * receives, and gives the routeCode passed to onRouteTapped.
     */
    private val overlayIdToRouteId = HashMap<String, String>()
    private val specById = HashMap<String, RouteSpec>()
    /**
     * Per-spec bounding boxes used as a cheap prefilter in hitTestPolylines. A spec whose bounds
     * failed to build is absent here, so map-click testing never reaches it.
     */
    private val boundsById = HashMap<String, LatLngBounds>()

    // 选中路线的白色描边。
    private val selectedOutlines = ArrayList<Polyline>()
    /**
     * Label markers mapped to routeCode, used by marker clicks, hit testing and visibility
     * toggling.
     */
    private val labelMarkerToId = HashMap<Marker, String>()
    /**
     * Nothing in this class clears this cache, not even clear or removeOverlays, so each label
     * bitmap is built once for the life of the layer.
     */
    private val descriptorCache = HashMap<String, BitmapDescriptor>()
    /**
     * Set before the listeners are installed, so a failed installation is not retried.
     */
    private var listenersInstalled = false
    /**
     * Recomputed from the camera in rebuildStakeLabels and afterwards changed only by
     * camera-finish events.
     */
    private var labelsVisible = true

    /**
     * Replaces all state and rebuilds every polyline and marker. Use updateSelection when only the
     * selection changes.
     */
    fun apply(
        routes: List<RouteSpec>,
        selectedId: String?,
        currentId: String?,
        showStakeLabels: Boolean,
    ) {
        specs = routes
        this.selectedId = selectedId
        this.currentId = currentId
        this.showStakeLabels = showStakeLabels
        redraw()
    }

    /**
     * 将地图视角拉到指定路线的全部点集（AMap bounds）。
     */
    fun focusRoute(routeId: String): Boolean {
        // Matches on routeCode, so all specs of one route share the camera bounds.
        val targets = specs.filter { it.routeCode == routeId }
        if (targets.isEmpty()) return false
        try {
            val builder = LatLngBounds.Builder()
            for (spec in targets) {
                for (p in spec.points) builder.include(p)
            }
            // The padding of 120 is in screen pixels. If no point was included or the camera move
            // throws, the failure is logged and false is returned.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 120))
            return true
        } catch (e: Throwable) {
            Log.w(TAG, "focusRoute failed: ${e.message}")
        }
        return false
    }

    /**
     * Listeners, showStakeLabels and the descriptor cache are kept. With specs empty, a later map
     * click fails the hit test at once and goes straight to onMapClicked.
     */
    fun clear() {
        specs = emptyList()
        specById.clear()
        selectedId = null
        currentId = null
        removeOverlays()
    }

    /** 只更新 selected/current；描边与样式就地改。 */
    fun updateSelection(selectedId: String?, currentId: String?) {
        // Returning early avoids removing and re-adding the outline polylines when nothing
        // changed.
        if (this.selectedId == selectedId && this.currentId == currentId) return
        this.selectedId = selectedId
        this.currentId = currentId
        restyleInPlace()
        rebuildSelectedOutline()
    }

    private fun redraw() {
        removeOverlays()
        // Listeners are installed on the first redraw rather than in the constructor, so no taps
        // are handled before the first apply.
        installListenersOnce()
        specById.clear()
        try {
            for (spec in specs) {
                // Specs with fewer than two points get no polyline and stay out of specById and
                // boundsById. rebuildStakeLabels still labels them if they have one point.
                if (spec.points.size < 2) continue
                specById[spec.id] = spec
                try {
                    val b = LatLngBounds.Builder()
                    for (p in spec.points) b.include(p)
                    // A bounds failure is swallowed. The line is still drawn, but map-click hit
                    // testing will not consider it.
                    boundsById[spec.id] = b.build()
                } catch (_: Throwable) {
                }
                val poly = aMap.addPolyline(
                    PolylineOptions()
                        .addAll(spec.points)
                        .width(styleWidth(spec))
                        .color(styleColor(spec))
                        .zIndex(styleZIndex(spec)),
                )
                overlayToId[poly] = spec.id
                overlayIdToRouteId[poly.id] = spec.routeCode
            }
            // The whole loop shares one try, so an addPolyline failure part-way skips the
            // remaining specs, the outline and the labels.
            rebuildSelectedOutline()
            rebuildStakeLabels()
        } catch (e: Throwable) {
            Log.w(TAG, "redraw route overlays failed: ${e.message}")
        }
    }

    /**
     * Outline polylines are keys of overlayToId too, so this loop removes them from the map.
     * Clearing selectedOutlines below only drops the references.
     */
    private fun removeOverlays() {
        for (poly in overlayToId.keys) {
            try { poly.remove() } catch (_: Throwable) {}
        }
        overlayToId.clear()
        overlayIdToRouteId.clear()
        for (m in labelMarkerToId.keys) {
            try { m.remove() } catch (_: Throwable) {}
        }
        labelMarkerToId.clear()
        boundsById.clear()
        selectedOutlines.clear()
    }

    private fun restyleInPlace() {
        // Outline polylines are also keys here and receive the main-line style. updateSelection
        // replaces them straight afterwards through rebuildSelectedOutline, so this call must stay
        // before that one.
        for ((poly, id) in overlayToId) {
            val spec = specById[id] ?: continue
            try {
                poly.width = styleWidth(spec)
                poly.color = styleColor(spec)
                poly.zIndex = styleZIndex(spec)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Old outlines are removed from both lookup maps as well as from the map, so clicks stop
     * resolving through them.
     */
    private fun rebuildSelectedOutline() {
        for (p in selectedOutlines) {
            try { p.remove() } catch (_: Throwable) {}
            overlayToId.remove(p)
            overlayIdToRouteId.remove(p.id)
        }
        selectedOutlines.clear()
        val sel = selectedId ?: return
        // Each spec of the selected route gets its own outline, 12 px wider than its main line.
        // For example, a completed spec of width 6 has a main width of 6+8=14 and an outline width
        // of 26, which leaves 6 px of white on each side, drawn at z 398 just under the selected
        // line's 400.
        for (spec in specs) {
            if (spec.routeCode != sel) continue
            if (spec.points.size < 2) continue
            try {
                // 白色描边，层级低于选中主线
                val poly = aMap.addPolyline(
                    PolylineOptions()
                        .addAll(spec.points)
                        .width(styleWidth(spec) + OUTLINE_WIDTH_BOOST)
                        .color(OUTLINE_COLOR)
                        .zIndex(OUTLINE_Z_INDEX),
                )
                overlayToId[poly] = spec.id
                overlayIdToRouteId[poly.id] = spec.routeCode
                selectedOutlines.add(poly)
            } catch (e: Throwable) {
                Log.w(TAG, "rebuild outline failed: ${e.message}")
            }
        }
    }

    private fun rebuildStakeLabels() {
        for (m in labelMarkerToId.keys) {
            try { m.remove() } catch (_: Throwable) {}
        }
        labelMarkerToId.clear()
        if (!showStakeLabels) return
        // currentZoom falls back to the threshold itself, so labels start visible when the camera
        // cannot be read.
        labelsVisible = currentZoom() >= LABEL_VISIBLE_MIN_ZOOM
        for (spec in specs) {
            if (spec.points.isEmpty()) continue
            // 起点牌：指向路线首点；终点牌：指向路线末点
            val start = spec.points.first()
            spec.startStakeLabel?.let { addStakeLabel(spec, start, it, isStart = true) }
            val end = spec.points.last()
            val endLabel = spec.endStakeLabel ?: continue
            addStakeLabel(spec, end, endLabel, isStart = false)
        }
    }

    private fun addStakeLabel(spec: RouteSpec, anchor: LatLng, label: String, isStart: Boolean) {
        try {
            // Direction text is given only to start labels, and is null when upDirection is null.
            val direction = if (isStart) {
                when (spec.upDirection) {
                    true -> "上行"
                    false -> "下行"
                    else -> null
                }
            } else null
            // The key holds label, direction and upDirection because together they fix the bitmap.
            // For example, an end label with upDirection null has a key ending in "|null|null",
            // even though the factory receives true.
            val cacheKey = "$label|$direction|${spec.upDirection}"
            val descriptor = descriptorCache.getOrPut(cacheKey) {
                BitmapDescriptorFactory.fromBitmap(
                    AMapStakeLabelIconFactory.create(
                        context,
                        label,
                        direction,
                        spec.upDirection ?: true,
                    ),
                )
            }
            val marker = aMap.addMarker(
                MarkerOptions()
                    .position(anchor)
                    .icon(descriptor)
                    .anchor(0.5f, 1.05f)
                    .zIndex(if (labelsVisible) 200f else 0f)
                    .visible(labelsVisible)
                    .draggable(false),
            )
            // The marker maps to routeCode, not spec id, matching what onRouteTapped receives
            // elsewhere.
            labelMarkerToId[marker] = spec.routeCode
        } catch (e: Throwable) {
            Log.w(TAG, "add stake label failed: ${e.message}")
        }
    }

    /**
     * Falls back to LABEL_VISIBLE_MIN_ZOOM if the camera position throws, which also affects the
     * margin in hitTestMarginDeg.
     */
    private fun currentZoom(): Float = try {
        aMap.cameraPosition.zoom
    } catch (_: Throwable) {
        LABEL_VISIBLE_MIN_ZOOM
    }

    /**
     * Only visibility is toggled. A marker's zIndex stays at the value chosen when it was created.
     */
    private fun setLabelsVisible(v: Boolean) {
        if (labelsVisible == v) return
        labelsVisible = v
        for (m in labelMarkerToId.keys) {
            try { m.isVisible = v } catch (_: Throwable) {}
        }
    }

    /** 未完成路线的主线加粗 1.8×。 */
    private fun baseWidth(spec: RouteSpec): Float {
        // For example, an unfinished route of width 5 is drawn at 9 before any selection boost.
        if (spec.completed) return spec.width
        return spec.width * BASE_WIDTH_MULTIPLIER
    }

    /**
     * 在 HSV 空间提高饱和度与亮度；alpha 不动。
     */
    private fun boostColor(argb: Int): Int {
        // For example, saturation 0.6 becomes 0.81, and value 0.8 becomes 1.0 after capping. If
        // conversion throws, the original colour is returned unchanged.
        return try {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(argb, hsv)
            hsv[1] = (hsv[1] * SATURATION_GAIN).coerceIn(0f, 1f)
            hsv[2] = (hsv[2] * BRIGHTNESS_GAIN).coerceIn(0f, 1f)
            android.graphics.Color.HSVToColor(android.graphics.Color.alpha(argb), hsv)
        } catch (_: Throwable) {
            argb
        }
    }

    /**
     * Being current changes only width and z-order, not colour. Selection overrides both the grey
     * of a completed route and the boosted colour.
     */
    private fun styleColor(spec: RouteSpec): Int =
        when (spec.routeCode) {
            selectedId -> SELECTED_HIGHLIGHT_COLOR
            else -> if (spec.completed) COMPLETED_GRAY else boostColor(spec.colorArgb)
        }
    /**
     * Selected wins when a code is both selected and current. For example, an unfinished route of
     * width 5 is 9 normally, 11 when current and 17 when selected.
     */
    private fun styleWidth(spec: RouteSpec): Float =
        when (spec.routeCode) {
            selectedId -> baseWidth(spec) + SELECTED_WIDTH_BOOST
            currentId -> baseWidth(spec) + CURRENT_WIDTH_BOOST
            else -> baseWidth(spec)
        }
    /**
     * Polyline order from bottom to top is 10 for others, 300 for current, 398 for the outline and
     * 400 for selected.
     */
    private fun styleZIndex(spec: RouteSpec): Float =
        when (spec.routeCode) {
            selectedId -> SELECTED_Z_INDEX
            currentId -> CURRENT_Z_INDEX
            else -> BASE_Z_INDEX
        }

    // ── 点选 ──────────────────────────────────────────────

    private fun installListenersOnce() {
        if (listenersInstalled) return
        listenersInstalled = true
        try {
            // Outline polylines also map to a routeCode, so tapping the white border reports the
            // selected route.
            aMap.setOnPolylineClickListener { p ->
                if (p == null) return@setOnPolylineClickListener
                overlayIdToRouteId[p.id]?.let(onRouteTapped::invoke)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "install polyline click listener failed: ${e.message}")
        }
        try {
            // 地图点击：未命中路线时才回调 onMapClicked。
            aMap.setOnMapClickListener { latLng ->
                if (latLng != null && hitTestRouteAt(latLng)) return@setOnMapClickListener
                onMapClicked.invoke()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "install map click listener failed: ${e.message}")
        }
        try {
            // Returning false for markers this layer did not create leaves them to AMap's default
            // handling, while true consumes clicks on labels.
            aMap.setOnMarkerClickListener { m ->
                val id = labelMarkerToId[m] ?: return@setOnMarkerClickListener false
                onRouteTapped.invoke(id)
                true
            }
        } catch (e: Throwable) {
            Log.w(TAG, "install marker click listener failed: ${e.message}")
        }
        try {
            aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(position: CameraPosition?) {}
                // Only finished camera moves update labels, so visibility can lag during a
                // continuous zoom.
                override fun onCameraChangeFinish(position: CameraPosition?) {
                    val z = position?.zoom ?: return
                    setLabelsVisible(z >= LABEL_VISIBLE_MIN_ZOOM)
                }
            })
        } catch (e: Throwable) {
            Log.w(TAG, "install camera change listener failed: ${e.message}")
        }
    }

    /**
     * 按屏幕距离检测点击是否命中起终点牌或路线；命中则回调 [onRouteTapped]。
     */
    private fun hitTestRouteAt(latLng: LatLng): Boolean {
        if (specs.isEmpty()) return false
        // A density of 1 is used if display metrics cannot be read.
        val density = try {
            context.resources.displayMetrics.density
        } catch (_: Throwable) {
            1f
        }
        try {
            val projection = aMap.projection
            val tap = projection.toScreenLocation(latLng)
            // Labels are tested first, with a 22 dp radius, so a tap near a label anchor wins over
            // a line within 12 dp.
            if (hitTestStakeLabels(tap, density, projection)) return true
            return hitTestPolylines(latLng, tap, density, projection)
        } catch (e: Throwable) {
            Log.w(TAG, "hit test failed: ${e.message}")
        }
        return false
    }

    /** 点在起点 / 终点牌上（指向锚点） → 命中对应 routeCode。 */
    private fun hitTestStakeLabels(
        tap: android.graphics.Point,
        density: Float,
        projection: com.amap.api.maps.Projection,
    ): Boolean {
        // Hidden labels cannot be hit, keeping taps consistent with what is on screen.
        if (!showStakeLabels || !labelsVisible) return false
        val rDp = LABEL_TAP_TOLERANCE_DP
        val rPx = rDp * density
        // Squared pixel distances avoid square roots. For example, at density 3 the radius is 66
        // px and the limit is 4356.
        val hit2 = rPx * rPx
        var bestId: String? = null
        var bestD2 = hit2
        for (spec in specs) {
            if (spec.points.isEmpty()) continue
            if (spec.startStakeLabel != null) {
                val d = anchorDistSq(tap, spec.points.first(), projection)
                // The comparison is strict, so on a tie the earlier spec keeps the hit.
                if (d < bestD2) { bestD2 = d; bestId = spec.routeCode }
            }
            if (spec.endStakeLabel != null) {
                val d = anchorDistSq(tap, spec.points.last(), projection)
                if (d < bestD2) { bestD2 = d; bestId = spec.routeCode }
            }
        }
        if (bestId != null) {
            onRouteTapped.invoke(bestId)
            return true
        }
        return false
    }

    private fun hitTestPolylines(
        latLng: LatLng,
        tap: android.graphics.Point,
        density: Float,
        projection: com.amap.api.maps.Projection,
    ): Boolean {
        val rDp = ROUTE_TAP_TOLERANCE_DP
        val rPx = rDp * density
        // The degree margin widens each bounding box so taps just outside a route's extent still
        // reach the pixel test.
        val margin = hitTestMarginDeg(rDp, latLng)
        var bestId: String? = null
        var bestD2 = rPx * rPx
        for ((id, bounds) in boundsById) {
            if (!boundsContainsWithMargin(bounds, latLng, margin)) continue
            val spec = specById[id] ?: continue
            val d2 = minDistSqToPolyline(tap, spec.points, projection)
            if (d2 < bestD2) {
                bestD2 = d2
                bestId = spec.routeCode
            }
        }
        if (bestId != null) {
            onRouteTapped.invoke(bestId)
            return true
        }
        return false
    }

    private fun anchorDistSq(
        tap: android.graphics.Point,
        anchor: LatLng,
        projection: com.amap.api.maps.Projection,
    ): Float {
        // A projection failure returns Float.MAX_VALUE, so that anchor can never be hit.
        val sp = try { projection.toScreenLocation(anchor) } catch (_: Throwable) { return Float.MAX_VALUE }
        val dx = (tap.x - sp.x).toFloat()
        val dy = (tap.y - sp.y).toFloat()
        return dx * dx + dy * dy
    }

    private fun hitTestMarginDeg(rDp: Float, latLng: LatLng): Double {
        return try {
            val zoom = currentZoom().toDouble()
            // 156543.03392 is the Web Mercator ground resolution at zoom 0 in metres per pixel.
            // For example, at zoom 15 on the equator that is about 4.78 m/px, so 12×4.78×1.6+50 ≈
            // 141.8 m, divided by 111320 ≈ 0.00127°. The same degree margin is applied to
            // longitude.
            val metersPerPx = 156543.03392 * cos(Math.toRadians(latLng.latitude)) / 2.0.pow(zoom)
            val approxMeters = rDp.toDouble() * metersPerPx * 1.6 + 50.0
            approxMeters / 111320.0
        } catch (_: Throwable) {
            // 0.0005° is used when the calculation throws.
            0.0005
        }
    }

    /**
     * All four comparisons are inclusive.
     */
    private fun boundsContainsWithMargin(bounds: LatLngBounds, latLng: LatLng, margin: Double): Boolean {
        return try {
            latLng.latitude >= bounds.southwest.latitude - margin &&
                latLng.latitude <= bounds.northeast.latitude + margin &&
                latLng.longitude >= bounds.southwest.longitude - margin &&
                latLng.longitude <= bounds.northeast.longitude + margin
        } catch (_: Throwable) {
            false
        }
    }

    private fun minDistSqToPolyline(
        tap: android.graphics.Point,
        points: List<LatLng>,
        projection: com.amap.api.maps.Projection,
    ): Float {
        val maxSamples = HIT_TEST_MAX_POINTS
        val n = points.size
        // Integer division keeps the step at 1 until n reaches 1200. For example, 1000/600 is 1,
        // while n=1500 gives step 2 and the indices 0, 2, …, 1498, 1499.
        val step = if (n > maxSamples) n / maxSamples else 1

        var best = Float.MAX_VALUE
        var prev: android.graphics.Point? = null
        var i = 0
        while (i < n) {
            val sp = try { projection.toScreenLocation(points[i]) } catch (_: Throwable) { null }
            if (sp != null) {
                // Points whose projection failed are skipped, so their neighbours are joined into
                // one segment.
                if (prev != null) {
                    val d2 = distPointToSegmentSq(tap, prev, sp)
                    if (d2 < best) best = d2
                }
                prev = sp
            }
            // The index is capped at n-1, so the last point is always sampled. A single-point list
            // forms no segment and returns Float.MAX_VALUE.
            if (i == n - 1) break
            i = minOf(i + step, n - 1)
        }
        return best
    }

    private fun distPointToSegmentSq(
        p: android.graphics.Point,
        a: android.graphics.Point,
        b: android.graphics.Point,
    ): Float {
        val vx = (b.x - a.x).toFloat()
        val vy = (b.y - a.y).toFloat()
        val l2 = vx * vx + vy * vy
        val tRaw = (p.x - a.x) * vx + (p.y - a.y) * vy
        // t is the projection of p onto segment ab, clamped to [0,1] so the nearest point stays on
        // the segment. A zero-length segment gives t=0, which is the distance to a.
        val t = if (l2 <= 0f) 0f else (tRaw / l2).coerceIn(0f, 1f)
        val dx = (p.x - a.x) - t * vx
        val dy = (p.y - a.y) - t * vy
        return dx * dx + dy * dy
    }

    companion object {
        private const val TAG = "AMapRouteOverlayLayer"
        // 选中描边
        const val OUTLINE_Z_INDEX = 398f
        /**
         * The outline colour is opaque white, drawn underneath the selected line.
         */
        const val OUTLINE_COLOR = 0xFFFFFFFF.toInt()
        /**
         * Pixels added to the selected line's width for its outline.
         */
        const val OUTLINE_WIDTH_BOOST = 12f
        /**
         * Colour of every polyline of the selected route.
         */
        const val SELECTED_HIGHLIGHT_COLOR = 0xFF00E676.toInt()

        // 命中：路线点击的屏幕容差（dp）。
        private const val ROUTE_TAP_TOLERANCE_DP = 12f
        // 屏幕命中点集：超过此值按步抽样。
        private const val HIT_TEST_MAX_POINTS = 600

        // 未完成路线颜色的饱和度 / 亮度增益。
        private const val SATURATION_GAIN = 1.35f
        /**
         * Saturation and brightness gains are both capped at 1 in boostColor.
         */
        private const val BRIGHTNESS_GAIN = 1.25f

        /**
         * These z-values order polylines only. Label markers use their own z-value of 200.
         */
        private const val BASE_Z_INDEX = 10f
        private const val CURRENT_Z_INDEX = 300f
        private const val SELECTED_Z_INDEX = 400f

        // 主线粗细
        private const val BASE_WIDTH_MULTIPLIER = 1.8f
        /**
         * Width added on top of baseWidth for the current route.
         */
        private const val CURRENT_WIDTH_BOOST = 2.0f
        /**
         * Width added on top of baseWidth for the selected route.
         */
        private const val SELECTED_WIDTH_BOOST = 8f

        // 桩号牌可见的最小缩放级别；低于此值整体隐藏。
        const val LABEL_VISIBLE_MIN_ZOOM = 13.5f
        /**
         * The label tap radius is larger than the 12 dp used for route lines.
         */
        private const val LABEL_TAP_TOLERANCE_DP = 22f

        // 已完结路线的灰色
        const val COMPLETED_GRAY = 0xFF9E9E9E.toInt()
    }

    /** apply 参数的打包。 */
    data class PendingPayload(
        val routes: List<RouteSpec>,
        val selectedId: String?,
        val currentId: String?,
        val showStakeLabels: Boolean,
    )
}
