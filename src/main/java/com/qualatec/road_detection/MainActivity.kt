/*
 * The Flutter host activity. configureFlutterEngine registers the method channels (camera and
 * inference on CHANNEL_MAIN, map, service, device and core on CHANNEL_EXTRA, location on
 * CHANNEL_LOCATION), the event channels (peer preview, location, sensors, map events) and the
 * AMap platform view. The static helpers below are the reply and forward steps that the task
 * classes of this package run, most of them on the main thread.
 */
package com.qualatec.road_detection

import android.os.Handler
import android.os.Looper
import com.amap.api.maps.model.LatLng
import com.qualatec.road_detection.background.TaskKeepAliveService
import com.qualatec.road_detection.camera.CameraExposureCapabilities
import com.qualatec.road_detection.camera.CameraInitResult
import com.qualatec.road_detection.camera.DetectionCameraManager
import com.qualatec.road_detection.camera.NativeCaptureResult
import com.qualatec.road_detection.core.AppPerformanceSampler
import com.qualatec.road_detection.device.DeviceModelResolver
import com.qualatec.road_detection.device.HotspotManager
import com.qualatec.road_detection.device.NetworkStateReader
import com.qualatec.road_detection.device.WifiAutoConnector
import com.qualatec.road_detection.image.CaptureImageCompressor
import com.qualatec.road_detection.image.WarpImageProcessor
import com.qualatec.road_detection.inference.AssessmentRedrawRenderer
import com.qualatec.road_detection.inference.BatchAssessmentController
import com.qualatec.road_detection.inference.YoloInferenceController
import com.qualatec.road_detection.location.LocationSensorBridge
import com.qualatec.road_detection.map.AMapLifecycleDispatcher
import com.qualatec.road_detection.map.AMapPlatformView
import com.qualatec.road_detection.map.AMapPlatformViewFactory
import com.qualatec.road_detection.map.AMapRouteOverlayLayer
import com.qualatec.road_detection.map.RouteOverlayHolder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {
    /** Replies at most once; later replies are dropped. */
    class OnceResult(private val inner: MethodChannel.Result) : MethodChannel.Result {
        /**
         * Flipping false to true succeeds for exactly one caller, even when calls race across
         * threads, so only the first reply reaches Flutter. For example, if a camera error is
         * delivered and a late success follows, the success is dropped without any notice.
         */
        private val replied = AtomicBoolean(false)

        override fun success(result: Any?) {
            if (replied.compareAndSet(false, true)) inner.success(result)
        }

        /**
         * This shares the flag with success and notImplemented, so an error after a success is
         * dropped too, and so is a success after an error.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            if (replied.compareAndSet(false, true)) inner.error(errorCode, errorMessage, errorDetails)
        }

        override fun notImplemented() {
            if (replied.compareAndSet(false, true)) inner.notImplemented()
        }
    }

    /**
     * The platform view factory sets this each time it creates a map view. handleExtraMethodCall
     * reads it on every call. While it is null, route overlays are parked in RouteOverlayHolder
     * and most map calls report false or null.
     */
    var activeMapView: AMapPlatformView? = null
    /**
     * PeerPreviewRelay.deliverPreviewFrame sends to this sink only when it is non-null, so preview
     * frames that arrive while nobody listens are dropped.
     */
    var peerPreviewEventSink: EventChannel.EventSink? = null
    /**
     * The map events stream handler fills and clears this field. emitMapEvent drops events while
     * it is null.
     */
    var mapEventSink: EventChannel.EventSink? = null
    /**
     * configureFlutterEngine creates this. handleMethodCall reads it with !!, so a main-channel
     * call made before that would throw.
     */
    var detectionCameraManager: DetectionCameraManager? = null
    /**
     * yolo is first touched in configureFlutterEngine, when it is handed to the camera manager.
     * From then on, the camera's preview frames and the yolo channel methods use the same
     * instance.
     */
    private val yolo by lazy { YoloInferenceController() }
    /**
     * This and the next two controllers are built on the first channel call that needs them, on
     * the thread that handles that call.
     */
    private val assessment by lazy { BatchAssessmentController() }
    private val hotspot by lazy { HotspotManager(this) }
    private val wifi by lazy { WifiAutoConnector(this) }
    /**
     * One thread runs both the assessRedraw and compressImage jobs in submission order, so a long
     * redraw delays any compress queued behind it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * configureFlutterEngine must assign this before capture, the location channel or onDestroy
     * use it, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var locationBridge: LocationSensorBridge

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The camera gets the same YoloInferenceController that the yolo* methods start and stop,
        // so front inference sees live preview frames.
        detectionCameraManager = DetectionCameraManager(this).also { it.inference = yolo }
        // Both suppliers passed to the bridge here always return null.
        locationBridge = LocationSensorBridge(this, { null }, { null })
        // All three method channels use MethodCallDispatcher and are told apart by its first
        // argument. The location channel gets the bridge instead of the activity, which is why
        // locationBridge has to exist before this point.
        MethodChannel(messenger, CHANNEL_MAIN).setMethodCallHandler(MethodCallDispatcher(0, this))
        MethodChannel(messenger, CHANNEL_EXTRA).setMethodCallHandler(MethodCallDispatcher(1, this))
        MethodChannel(messenger, CHANNEL_LOCATION).setMethodCallHandler(MethodCallDispatcher(2, locationBridge))
        EventChannel(messenger, CHANNEL_PREVIEW).setStreamHandler(PreviewStreamHandler(this))
        EventChannel(messenger, CHANNEL_LOCATION_EVENTS).setStreamHandler(LocationEventStreamHandler(locationBridge))
        EventChannel(messenger, CHANNEL_SENSOR_EVENTS).setStreamHandler(SensorEventStreamHandler(locationBridge))
        // Only one listener is kept: a new onListen replaces the stored sink, and onCancel clears
        // it for everyone.
        EventChannel(messenger, CHANNEL_MAP_EVENTS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                mapEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                mapEventSink = null
            }
        })
        // Each new map view replaces activeMapView. An earlier view stays on screen but no longer
        // receives channel calls.
        flutterEngine.platformViewsController.registry.registerViewFactory(VIEW_TYPE_MAP, object : AMapPlatformViewFactory() {
            override fun create(context: android.content.Context, id: Int, args: Any?): PlatformView {
                val view = super.create(context, id, args) as AMapPlatformView
                // Tap and render callbacks go out through the map event sink, so Dart only sees
                // them while it listens on CHANNEL_MAP_EVENTS.
                view.onMapTapped = { MainActivitySupplier(this@MainActivity, 0).invoke() }
                view.onMapRendered = { MainActivitySupplier(this@MainActivity, 1).invoke() }
                view.onRouteTapped = { MainActivityFunction(0, this@MainActivity).invoke(it) }
                // Overlays sent while no view existed are parked by setRouteOverlays and applied
                // here, so routes set before the map appeared still show.
                RouteOverlayHolder.takePending()?.let {
                    view.setRouteOverlays(it.routes, it.selectedId, it.currentId, it.showStakeLabels)
                }
                activeMapView = view
                return ChildPlatformView(view, this@MainActivity)
            }
        })
    }

    /**
     * The map lifecycle is forwarded after super on resume and before super on pause, mirroring
     * each other.
     */
    override fun onResume() {
        super.onResume()
        AMapLifecycleDispatcher.onResume()
    }

    override fun onPause() {
        AMapLifecycleDispatcher.onPause()
        super.onPause()
    }

    /**
     * Teardown order is map view, then camera, then location. Camera release is only posted to the
     * camera thread, so it finishes after onDestroy returns, and its result is ignored.
     */
    override fun onDestroy() {
        activeMapView?.dispose()
        detectionCameraManager?.release { null }
        locationBridge.shutdown()
        super.onDestroy()
    }

    /**
     * Callers may be on other threads. runOnUiThread moves the send to the main thread, where
     * Flutter event sinks must be used.
     */
    private fun emitMapEvent(event: Map<String, Any?>) {
        runOnUiThread { mapEventSink?.success(event) }
    }

    companion object {
        /**
         * These names must match the channel and view-type strings used on the Dart side. Changing
         * one here breaks that link.
         */
        const val CHANNEL_MAIN = "com.qualatec.road_detection/main"
        const val CHANNEL_EXTRA = "com.qualatec.road_detection/extra"
        const val CHANNEL_LOCATION = "com.qualatec.road_detection/location"
        const val CHANNEL_PREVIEW = "com.qualatec.road_detection/preview"
        const val CHANNEL_LOCATION_EVENTS = "com.qualatec.road_detection/location_events"
        const val CHANNEL_SENSOR_EVENTS = "com.qualatec.road_detection/sensor_events"
        const val CHANNEL_MAP_EVENTS = "com.qualatec.road_detection/map_events"
        const val VIEW_TYPE_MAP = "com.qualatec.road_detection/amap"
        /**
         * This is shared by the companion helpers that defer work or replies to the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /** Camera, front inference, batch assessment and image methods. */
        @JvmStatic
        fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The reply is wrapped once per call, so callbacks that fire more than once or race
            // with errors can answer Flutter at most one time.
            val once = OnceResult(result)
            // Lookup fails with an exception if the engine has not been configured yet, before any
            // reply is sent.
            val camera = activity.detectionCameraManager!!
            when (call.method) {
                "initCamera" -> camera.initCamera { v ->
                    if (v is CameraInitResult) postInitResult(activity, once, v) else postCameraMessageError(activity, once, v as String)
                }
                "startPreview", "stopPreview" -> DetectionCameraManager.runCameraTask(camera, call.method == "startPreview") { v ->
                    if (v is String) postCameraStatusError(activity, once, v) else postCameraMessage(activity, once, "ok")
                }
                "capture" -> camera.capture({ v ->
                    if (v is NativeCaptureResult) postCaptureResult(activity, once, v) else postCaptureError(activity, once, v as String)
                }, activity.locationBridge.getLatestSnapshotSync())
                "releaseCamera" -> camera.release { postCameraMessageText(activity, once, "released") }
                "setTorch" -> mainHandler.post(CameraTask(call.argument<Boolean>("on") == true, activity, once))
                "setShutter" -> {
                    // A missing denominator is an error. Otherwise the value is echoed at once,
                    // before the camera thread applies it. A negative value is echoed as sent,
                    // though the camera clamps it to 0, which means automatic exposure.
                    val denominator = call.argument<Int>("denominator")
                    if (denominator == null) postCameraSettingError(activity, once, "denominator missing")
                    else camera.setShutterDenominator(denominator).also { once.success(denominator) }
                }
                "getExposureCapabilities" -> try {
                    // The query runs synchronously on the calling thread. Any exception becomes a
                    // CAMERA_SETTING_ERROR posted to the UI thread.
                    once.success(CameraExposureCapabilities.query(activity).toFlutterMap())
                } catch (e: Exception) {
                    postCameraSettingError(activity, once, e.message ?: "no camera")
                }
                "yoloInit" -> activity.yolo.init(activity) { code -> once.success(code) }
                "yoloStartFront" -> activity.yolo.startFront().also { once.success(true) }
                "yoloStopFront" -> activity.yolo.stopFront().also { once.success(true) }
                "yoloTakeLatest" -> once.success(activity.yolo.takeLatestFrontResults()?.let {
                    // When there is no latest result, the reply is null. Each box is converted
                    // with toList so the standard codec can send it as a list.
                    mapOf("seq" to it.seq, "width" to it.frameWidth, "height" to it.frameHeight, "boxes" to it.boxes.map { b -> b.toList() })
                })
                "yoloDetectJpeg" -> activity.yolo.detectJpeg(call.argument<ByteArray>("jpeg") ?: ByteArray(0)) { w, h, boxes ->
                    once.success(mapOf("width" to w, "height" to h, "boxes" to boxes.map { it.toList() }))
                }
                "yoloRelease" -> activity.yolo.release().also { once.success(true) }
                "assessInit" -> activity.assessment.init(activity) { code -> once.success(code) }
                "assessRun" -> activity.assessment.runAssess(
                    call.argument<List<String>>("files").orEmpty(),
                    call.argument<String>("annotationDir") ?: activity.filesDir.path,
                    classLabels = call.argument<List<String>>("classLabels")?.toTypedArray(),
                    classBgColors = call.argument<List<Number>>("classBgColors")?.map { it.toInt() }?.toIntArray(),
                    classUnits = call.argument<List<String>>("classUnits")?.toTypedArray(),
                    onResult = { MethodChannelResultHandler("assessEnd", once, 0).invoke(it) },
                )
                "assessCancel" -> activity.assessment.cancel().also { once.success(true) }
                "assessRelease" -> activity.assessment.release().also { once.success(true) }
                "assessRedraw" -> activity.worker.execute(AssessRedrawTask(
                    call.argument<String>("imagePath"), call.argument<String>("outputPath"),
                    call.argument<Number>("cellWidth")?.toFloat() ?: 0f, call.argument<Number>("cellHeight")?.toFloat() ?: 0f,
                    call.argument<Int>("gridWidth") ?: 0, call.argument<Int>("gridHeight") ?: 0,
                    call.argument<List<Map<String, Any?>>>("damages").orEmpty(), activity, once,
                ))
                "warpImage" -> WarpImageProcessor.enqueue(
                    call.argument<String>("srcPath")!!, call.argument<String>("dstPath")!!,
                    call.argument<List<Number>>("quad")!!.map { it.toFloat() }.toFloatArray(),
                    call.argument<Int>("width")!!, call.argument<Int>("height")!!, call.argument<Int>("quality") ?: 90,
                    { MethodChannelResultHandler(activity, once, 1).invoke(it) },
                )
                "compressImage" -> activity.worker.execute {
                    // The recompression runs on the worker thread, and the result is sent as the
                    // string "true" or "false", not as a boolean.
                    val ok = CaptureImageCompressor.recompressInPlace(call.argument<String>("path")!!)
                    // The reply is posted back to the main thread because this block runs on the
                    // worker.
                    mainHandler.post(StringResultTask(once, ok.toString(), 0))
                }
                else -> once.notImplemented()
            }
        }

        /** Map, keep-alive service, device and core methods. */
        @JvmStatic
        fun handleExtraMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // The view is read once, so every branch below acts on the same view even if a new one
            // is created meanwhile.
            val view = activity.activeMapView
            when (call.method) {
                "setRouteOverlays" -> {
                    // Each route needs a String "id", or the cast throws. routeCode defaults to
                    // the id, color to opaque 0xFF2196F3 and width to 6. Points are [lat, lng]
                    // pairs. For example, {"id":"r1","points":[[31.2,121.5]]} gives
                    // RouteSpec("r1", "r1", 0xFF2196F3, 6f, false, [LatLng(31.2,121.5)], null,
                    // null, null).
                    val routes = call.argument<List<Map<String, Any?>>>("routes").orEmpty().map { r ->
                        @Suppress("UNCHECKED_CAST")
                        val points = (r["points"] as? List<List<Number>>).orEmpty().map { LatLng(it[0].toDouble(), it[1].toDouble()) }
                        AMapRouteOverlayLayer.RouteSpec(
                            r["id"] as String, r["routeCode"] as? String ?: r["id"] as String,
                            (r["color"] as? Number)?.toInt() ?: 0xFF2196F3.toInt(), (r["width"] as? Number)?.toFloat() ?: 6f,
                            r["completed"] == true, points, r["startStakeLabel"] as? String, r["endStakeLabel"] as? String,
                            r["upDirection"] as? Boolean,
                        )
                    }
                    val selected = call.argument<String>("selectedRouteId")
                    val secondary = call.argument<String>("secondaryRouteId")
                    // With no view, the routes are parked with the fourth value fixed at true. A
                    // view created later gets that true in the position the direct call fills from
                    // fitCamera.
                    if (view == null) {
                        RouteOverlayHolder.updateLatest(AMapRouteOverlayLayer.PendingPayload(routes, selected, secondary, true))
                    } else {
                        view.setRouteOverlays(routes, selected, secondary, call.argument<Boolean>("fitCamera") == true)
                    }
                    // The reply tells Dart whether the overlays were drawn now (true) or only
                    // parked (false).
                    result.success(view != null)
                }
                "clearRouteOverlays" -> {
                    // Both the parked payload and the live view are cleared, so a view created
                    // later cannot bring back old routes.
                    RouteOverlayHolder.clear()
                    view?.clearRouteOverlays()
                    result.success(true)
                }
                "updateRouteSelection" -> view?.let {
                    // The selection is applied later on the main looper, and true is replied
                    // before it takes effect.
                    mainHandler.post(MainActivityResultTask(it, call.argument<String>("selectedRouteId"), call.argument<String>("secondaryRouteId")))
                    result.success(true)
                } ?: result.success(false)
                "focusRoute" -> view?.let {
                    // The reply is left to the posted task, which is handed the result. Without a
                    // view, the answer is false right away.
                    mainHandler.post(MainActivityResultTask(result, it, call.argument<String>("routeId")))
                } ?: result.success(false)
                "setFollowMode", "setNavRotateMode" -> view?.let {
                    // The last argument is 0 for setFollowMode and 1 for setNavRotateMode. Without
                    // a view, these reply null rather than false.
                    mainHandler.post(ViewResultTask(result, it, call.argument<Boolean>("enabled") == true, if (call.method == "setFollowMode") 0 else 1))
                } ?: result.success(null)
                "setLocationEnabled" -> {
                    // A missing "enabled" counts as false. The reply only says whether a view
                    // existed, not whether the change was applied.
                    view?.let { mainHandler.post(ViewCameraTask(it, call.argument<Boolean>("enabled") == true, 0)) }
                    result.success(view != null)
                }
                "setMapType" -> {
                    // When "mapType" is absent, 1 is used.
                    view?.let { mainHandler.post(ViewIntTask(it, call.argument<Int>("mapType") ?: 1, 0)) }
                    result.success(view != null)
                }
                "updateLocation" -> {
                    // The fix time is taken from this device's clock on arrival, not sent from
                    // Dart. Missing values pass through as null.
                    view?.updateLocation(
                        call.argument<Number>("lat")?.toDouble(), call.argument<Number>("lng")?.toDouble(),
                        call.argument<Number>("accuracy")?.toDouble(), call.argument<Number>("speed")?.toDouble(),
                        System.currentTimeMillis(), call.argument<Number>("heading")?.toFloat(),
                    )
                    result.success(view != null)
                }
                "startKeepAlive" -> {
                    // The title defaults to DEFAULT_TITLE and the text to an empty string.
                    // updateKeepAlive below uses the same defaults.
                    TaskKeepAliveService.start(activity, call.argument<String>("title") ?: TaskKeepAliveService.DEFAULT_TITLE, call.argument<String>("text") ?: "")
                    result.success(true)
                }
                "updateKeepAlive" -> {
                    TaskKeepAliveService.update(activity, call.argument<String>("title") ?: TaskKeepAliveService.DEFAULT_TITLE, call.argument<String>("text") ?: "")
                    result.success(true)
                }
                "stopKeepAlive" -> {
                    // The result title and text are optional and passed as null when Dart leaves
                    // them out.
                    TaskKeepAliveService.stop(activity, call.argument<String>("resultTitle"), call.argument<String>("resultText"))
                    result.success(true)
                }
                "enableHotspot" -> result.success(activity.hotspot.enableHotspot())
                "disableHotspot" -> result.success(activity.hotspot.disableHotspot())
                "isHotspotEnabled" -> result.success(activity.hotspot.isHotspotEnabled())
                "getHotspotIp" -> result.success(activity.hotspot.getHotspotIp())
                "openHotspotSettings" -> {
                    activity.hotspot.openHotspotSettings()
                    result.success(true)
                }
                "getWifiGatewayIp" -> result.success(activity.wifi.getWifiGatewayIp())
                "isAnyWifiConnected" -> result.success(activity.wifi.isAnyWifiConnected())
                "isWifiInternetAvailable" -> result.success(NetworkStateReader(activity).isWifiInternetAvailable())
                "getDeviceModel" -> result.success(MainActivitySupplier(activity, 2).invoke())
                "getMarketName" -> result.success(MainActivitySupplier(activity, 3).invoke())
                "samplePerformance" -> result.success(MainActivitySupplier(activity, 4).invoke())
                else -> result.notImplemented()
            }
        }

        /** Location and sensor monitoring. */
        @JvmStatic
        fun handleLocationMethodCall(bridge: LocationSensorBridge, call: MethodCall, result: MethodChannel.Result) {
            // Monitoring may answer through onSuccess or onFailure, and the wrapper makes sure
            // only one of them reaches Dart.
            val once = OnceResult(result)
            when (call.method) {
                "startMonitoring" -> bridge.startMonitoring(
                    call.argument<Number>("gnssIntervalMs")?.toLong() ?: LocationSensorBridge.DEFAULT_GNSS_INTERVAL_MS,
                    call.argument<Number>("imuIntervalMs")?.toLong() ?: LocationSensorBridge.DEFAULT_IMU_INTERVAL_MS,
                    onSuccess = { ResultSupplier(once, 0).invoke() },
                    onFailure = { once.error("LOCATION_ERROR", it, null) },
                )
                "stopMonitoring" -> bridge.stopMonitoring { ResultSupplier(once, 1).invoke() }
                "getLatestSnapshot" -> once.success(bridge.getLatestSnapshot())
                else -> once.notImplemented()
            }
        }

        /**
         * Starting replies true while stopping replies null, so Dart sees different values for the
         * two.
         */
        @JvmStatic fun replyMonitoringStarted(result: MethodChannel.Result): Any? = result.success(true)

        @JvmStatic fun replyMonitoringStopped(result: MethodChannel.Result): Any? = result.success(null)

        /**
         * Both map emitters send a map whose "event" key names the kind, and they hop to the UI
         * thread through emitMapEvent.
         */
        @JvmStatic
        fun emitMapTap(activity: MainActivity): Any? = activity.emitMapEvent(mapOf("event" to "mapTap"))

        @JvmStatic
        fun emitMapRendered(activity: MainActivity): Any? = activity.emitMapEvent(mapOf("event" to "mapRendered"))

        @JvmStatic fun readDeviceModel(activity: MainActivity): Any? = DeviceModelResolver.resolveBrandModel()

        @JvmStatic fun readMarketName(activity: MainActivity): Any? = DeviceModelResolver.resolveMarketName()

        @JvmStatic fun samplePerformance(activity: MainActivity): Any? = AppPerformanceSampler.sample(activity)

        /**
         * A route tap adds the tapped routeId next to the "routeTap" event name.
         */
        @JvmStatic
        fun emitRouteTap(activity: MainActivity, routeId: String): Any? =
            activity.emitMapEvent(mapOf("event" to "routeTap", "routeId" to routeId))

        @JvmStatic fun handleResultText(result: MethodChannel.Result, text: String): Any? = result.success(text)

        /**
         * These three init helpers differ only in the integer given to CameraInitTask, and each
         * runs it on the UI thread.
         */
        @JvmStatic
        fun postInitResult(activity: MainActivity, once: OnceResult, init: CameraInitResult): Any? =
            activity.runOnUiThread(CameraInitTask(once, init, 0))

        @JvmStatic
        fun postCameraInitMap(activity: MainActivity, once: OnceResult, init: CameraInitResult): Any? =
            activity.runOnUiThread(CameraInitTask(once, init, 1))

        @JvmStatic
        fun postCameraInitResult(activity: MainActivity, once: OnceResult, init: CameraInitResult): Any? =
            activity.runOnUiThread(CameraInitTask(once, init, 2))

        /**
         * Mode 0 of MapResultTask is also used by replyAssessEnd, and mode 1 here carries a
         * capture result.
         */
        @JvmStatic
        fun postSnapshotState(activity: MainActivity, once: OnceResult, state: Map<*, *>): Any? =
            activity.runOnUiThread(MapResultTask(once, 0, state))

        @JvmStatic
        fun postCaptureResult(activity: MainActivity, once: OnceResult, capture: NativeCaptureResult): Any? =
            activity.runOnUiThread(MapResultTask(once, 1, capture))

        /**
         * These helpers differ only in the StringResultTask mode. The camera setting error and the
         * preview status error both use mode 5.
         */
        @JvmStatic
        fun postCameraMessageText(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 0))

        @JvmStatic
        fun postCameraMessageError(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 1))

        @JvmStatic
        fun postCameraMessage(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 2))

        @JvmStatic
        fun postCaptureError(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 3))

        @JvmStatic
        fun postCameraSettingError(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 5))

        @JvmStatic
        fun postCameraStatusError(activity: MainActivity, once: OnceResult, text: String): Any? =
            activity.runOnUiThread(StringResultTask(once, text, 5))

        /**
         * replyText, replyPreviewStatus and postText all reply the text as a success. The error
         * variants below give Dart the codes CAMERA_ERROR, CAPTURE_ERROR and CAMERA_SETTING_ERROR.
         */
        @JvmStatic fun replyText(once: OnceResult, text: String) = once.success(text)

        @JvmStatic fun replyCameraError(once: OnceResult, text: String) = once.error("CAMERA_ERROR", text, null)

        @JvmStatic fun replyPreviewStatus(once: OnceResult, text: String) = once.success(text)

        @JvmStatic fun replyCaptureError(once: OnceResult, text: String) = once.error("CAPTURE_ERROR", text, null)

        @JvmStatic fun postText(once: OnceResult, text: String) = once.success(text)

        @JvmStatic fun replyCameraSettingError(once: OnceResult, text: String) = once.error("CAMERA_SETTING_ERROR", text, null)

        /**
         * These three all reply with the same toFlutterMap of the init result.
         */
        @JvmStatic fun deliverCameraInit(once: OnceResult, init: CameraInitResult) = once.success(init.toFlutterMap())

        @JvmStatic fun replyCameraInit(once: OnceResult, init: CameraInitResult) = once.success(init.toFlutterMap())

        @JvmStatic fun finishCameraInit(once: OnceResult, init: CameraInitResult) = once.success(init.toFlutterMap())

        /**
         * The + builds a new map, so a "message" key already in toFlutterMap is replaced by text,
         * which may be null.
         */
        @JvmStatic
        fun deliverCameraInitWithText(once: OnceResult, init: CameraInitResult, text: String?) =
            once.success(init.toFlutterMap() + ("message" to text))

        @JvmStatic
        fun deliverTextPair(text: String?, once: OnceResult, granted: String?) =
            once.success(mapOf("value" to text, "granted" to granted))

        @JvmStatic fun deliverMap(once: OnceResult, map: Map<*, *>) = once.success(map)

        /**
         * stillCaptureCompletedMs is null unless the capture set it, and Dart receives that null
         * as is.
         */
        @JvmStatic
        fun deliverCaptureResult(once: OnceResult, capture: NativeCaptureResult) = once.success(mapOf(
            "filePath" to capture.filePath,
            "sensorSnapshot" to capture.sensorSnapshot,
            "stillCaptureCompletedMs" to capture.stillCaptureCompletedMs,
        ))

        /**
         * The requested flag is replied at once, while the torch change is only posted to the
         * camera thread. With no camera manager, the flag is still replied.
         */
        @JvmStatic
        fun replyTorch(flag: Boolean, activity: MainActivity, result: MethodChannel.Result) {
            activity.detectionCameraManager?.setTorch(flag)
            result.success(flag)
        }

        @JvmStatic fun applyLocationEnabled(view: AMapPlatformView, enabled: Boolean) = view.setLocationEnabled(enabled)

        @JvmStatic fun applyMapType(view: AMapPlatformView, mapType: Int) = view.setMapType(mapType)

        @JvmStatic
        fun applyRouteSelection(view: AMapPlatformView, selectedRouteId: String?, secondaryRouteId: String?) =
            view.updateRouteSelection(selectedRouteId, secondaryRouteId)

        /**
         * A null routeId replies false without touching the view.
         */
        @JvmStatic
        fun replyFocusRoute(result: MethodChannel.Result, view: AMapPlatformView, routeId: String?) =
            result.success(routeId != null && view.focusRouteOverlay(routeId))

        @JvmStatic
        fun replyFollowMode(result: MethodChannel.Result, view: AMapPlatformView, enabled: Boolean) =
            result.success(view.setFollowMode(enabled))

        @JvmStatic
        fun replyNavRotateMode(result: MethodChannel.Result, view: AMapPlatformView, enabled: Boolean) =
            result.success(view.setNavRotateMode(enabled))

        /**
         * The event name is added to the summary, for example "event" to "assessEnd", and the
         * reply is posted to the main looper.
         */
        @JvmStatic
        fun replyAssessEnd(event: String, once: OnceResult, summary: Map<String, Any?>): Any? =
            mainHandler.post(MapResultTask(once, 0, summary + ("event" to event)))

        /** The warp's result comes on its own thread; the reply goes out on the main thread. */
        @JvmStatic
        fun replyWarpResult(activity: MainActivity, result: MethodChannel.Result, outcome: Any?): Any? {
            // outcome must be a Kotlin Result. Anything else throws here on the warp's thread.
            @Suppress("UNCHECKED_CAST")
            val warp = outcome as Result<Map<String, Any>>
            val failure = warp.exceptionOrNull()
            // A failure is handed, with the result, to MapResultTask mode 2. A success replies
            // with the map, which may be empty but is never wrapped.
            if (failure != null) activity.runOnUiThread(MapResultTask(failure, 2, result))
            else activity.runOnUiThread { result.success(warp.getOrNull()) }
            return null
        }

        /**
         * WARP_FAILED carries the exception message, which may be null.
         */
        @JvmStatic
        fun replyWarpFailure(failure: Throwable, result: MethodChannel.Result) =
            result.error("WARP_FAILED", failure.message, null)

        /** Draws the damages' grid cells on the image and answers with the output path. */
        @JvmStatic
        fun renderAssessRedraw(
            imagePath: String?, outputPath: String?, cellWidth: Float, cellHeight: Float,
            gridWidth: Int, gridHeight: Int, damages: List<*>, activity: MainActivity, once: OnceResult,
        ) {
            // Every damage entry needs a "cells" number list, a String "label" and a numeric
            // "color", or a cast throws on the worker thread. For example,
            // {"cells":[3,4],"label":"crack","color":-65536} becomes Damage([3,4], "crack",
            // -65536).
            val list = damages.map { d ->
                val m = d as Map<*, *>
                @Suppress("UNCHECKED_CAST")
                AssessmentRedrawRenderer.Damage((m["cells"] as List<Number>).map { it.toInt() }, m["label"] as String, (m["color"] as Number).toInt())
            }
            // render answers null on success, else the reason it failed.
            val failure = if (imagePath == null || outputPath == null) "imagePath and outputPath are required"
            else AssessmentRedrawRenderer.render(imagePath, outputPath, cellWidth, cellHeight, gridWidth, gridHeight, list)
            // This runs on the worker executor, so the reply is moved to the UI thread. On
            // success, Dart gets the output path back.
            activity.runOnUiThread {
                if (failure == null) once.success(outputPath) else once.error("REDRAW_FAILED", failure, null)
            }
        }
    }
}
