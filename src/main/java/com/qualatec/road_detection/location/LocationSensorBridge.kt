/*
 * Gathers GNSS fixes and gyroscope/accelerometer readings on a background HandlerThread and
 * forwards them as maps to Flutter EventChannel sinks on the main thread. startMonitoring,
 * stopMonitoring and shutdown post their work onto the sensor thread, so registration, listener
 * callbacks and teardown run one after another on that thread. Each fix or IMU sample is cached,
 * folded into a combined snapshot map and posted to its sink. Attaching a sink replays the cached
 * payload, so a late listener still gets the last value. shutdown must come last, because it quits
 * the thread and later posts to it are not delivered.
 */
package com.qualatec.road_detection.location

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel

/**
 * Both providers are invoked on every GNSS fix and snapshot rebuild, and their results go into the
 * payloads as-is, including null.
 */
class LocationSensorBridge(
    private val context: Context,
    private val satelliteCountProvider: () -> Int?,
    private val mobileSignalLevelProvider: () -> Int?
) {
    companion object {
        private const val TAG = "LocationSensorBridge"
        /**
         * The defaults equal the floors, and startMonitoring raises any smaller request to them,
         * so a 50 ms GNSS request becomes 100 ms.
         */
        const val DEFAULT_GNSS_INTERVAL_MS = 100L
        const val DEFAULT_IMU_INTERVAL_MS = 10L
        private const val MIN_GNSS_INTERVAL_MS = 100L
        private const val MIN_IMU_INTERVAL_MS = 10L

        @JvmStatic
        fun notifyAlreadyMonitoring(onSuccess: () -> Any?) {
            onSuccess()
        }

        @JvmStatic
        fun invokeOnSuccess(onSuccess: () -> Any?) {
            onSuccess()
        }

        @JvmStatic
        fun runStopCallback(callback: (() -> Any?)?) {
            callback?.invoke()
        }

        @JvmStatic
        fun notifyProvidersDisabled(onFailure: (String?) -> Any?) {
            onFailure("Location providers disabled")
        }

        @JvmStatic
        fun notifyPermissionDenied(onFailure: (String?) -> Any?) {
            onFailure("Location permission denied")
        }
    }

    /**
     * Started at construction, its looper receives location callbacks, sensor events and all
     * posted control work, so the listener fields below are changed on this one thread.
     */
    private val sensorThread = HandlerThread("LocationSensorBridge").apply { start() }
    private val sensorHandler = Handler(sensorThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var monitoring = false
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    private var sensorManager: SensorManager? = null
    private var sensorEventListener: SensorEventListener? = null
    private var gyroSensor: Sensor? = null
    private var accelSensor: Sensor? = null

    /**
     * The sink fields are read when emitOnMain is called, so a payload goes to whichever sink was
     * attached at that moment.
     */
    private var locationEventSink: EventChannel.EventSink? = null

    private var sensorEventSink: EventChannel.EventSink? = null

    @Volatile
    private var gnssIntervalMs: Long = DEFAULT_GNSS_INTERVAL_MS

    @Volatile
    private var imuIntervalMs: Long = DEFAULT_IMU_INTERVAL_MS

    /**
     * These three caches are written on the sensor thread and marked volatile so getters called
     * from other threads see the latest map.
     */
    @Volatile
    private var latestSnapshotPayload: Map<String, Any?>? = null

    @Volatile
    private var latestGnssPayload: Map<String, Any?>? = null

    @Volatile
    private var latestImuPayload: Map<String, Any?>? = null

    /**
     * These hold the newest reading per axis. The has flags keep IMU emission off until both
     * sensors have reported at least once since the last start.
     */
    private val gyroValues = FloatArray(3)
    private val accelValues = FloatArray(3)
    private var hasGyro = false
    private var hasAccel = false
    /**
     * This is wall-clock time of the last emitted IMU payload. The value 0 lets the first complete
     * sample after a start pass the throttle.
     */
    private var lastImuEmitMs: Long = 0L

    /**
     * Passing null detaches the listener, but fixes keep being cached. A non-null sink immediately
     * receives the cached fix, if there is one.
     */
    fun setLocationEventSink(locationEventSink: EventChannel.EventSink?) {
        this.locationEventSink = locationEventSink
        if (locationEventSink != null) {
            latestGnssPayload?.let { payload ->
                Log.d(TAG, "Replaying cached GNSS to EventChannel listener")
                emitOnMain(locationEventSink, payload)
            }
        }
    }

    /**
     * This works like setLocationEventSink, replaying the cached IMU payload to a newly attached
     * sink.
     */
    fun setSensorEventSink(sensorEventSink: EventChannel.EventSink?) {
        this.sensorEventSink = sensorEventSink
        if (sensorEventSink != null) {
            latestImuPayload?.let { cached ->
                emitOnMain(sensorEventSink, cached)
            }
        }
    }

    /**
     * The callbacks always run on the main thread. If monitoring is already active, it reports
     * success without applying the new intervals. It needs GPS or network to be enabled before
     * anything is registered.
     */
    fun startMonitoring(
        gnssIntervalMs: Long = DEFAULT_GNSS_INTERVAL_MS,
        imuIntervalMs: Long = DEFAULT_IMU_INTERVAL_MS,
        onSuccess: () -> Unit,
        onFailure: (String?) -> Unit
    ) {
        sensorHandler.post {
            if (monitoring) {
                mainHandler.post { onSuccess() }
                return@post
            }
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val hasProvider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!hasProvider) {
                mainHandler.post { onFailure("Location providers disabled") }
                return@post
            }
            // Intervals are clamped before registration reads them, e.g. imuIntervalMs 4 becomes
            // 10.
            this.gnssIntervalMs = gnssIntervalMs.coerceAtLeast(MIN_GNSS_INTERVAL_MS)
            this.imuIntervalMs = imuIntervalMs.coerceAtLeast(MIN_IMU_INTERVAL_MS)
            // The last known fix is emitted first so listeners get a value before the first live
            // fix. monitoring becomes true only after both registrations succeed, and any failure
            // tears down whatever was partly registered.
            try {
                emitLastKnownLocation(manager)
                startGnss(manager)
                startImu()
                monitoring = true
                mainHandler.post { onSuccess() }
            } catch (security: SecurityException) {
                Log.e(TAG, "Location permission denied", security)
                stopMonitoringInternal()
                mainHandler.post { onFailure("Location permission denied") }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start monitoring", e)
                stopMonitoringInternal()
                mainHandler.post { onFailure(e.message ?: "Failed to start monitoring") }
            }
        }
    }

    /**
     * Teardown keeps the intervals, sinks and cached payloads, so the snapshot getters still
     * return the last values after stopping.
     */
    fun stopMonitoring(callback: (() -> Unit)? = null) {
        sensorHandler.post {
            stopMonitoringInternal()
            mainHandler.post {
                callback?.invoke()
            }
        }
    }

    /**
     * The thread ends after teardown, so later start or stop calls posted to sensorHandler do
     * nothing.
     */
    fun shutdown() {
        sensorHandler.post {
            stopMonitoringInternal()
            sensorThread.quitSafely()
        }
    }

    /**
     * This returns the stored map without rebuilding it. It is null until a GNSS fix arrives or
     * getLatestSnapshot has run.
     */
    fun getLatestSnapshotSync(): Map<String, Any?>? = latestSnapshotPayload

    /**
     * Unlike refreshLatestSnapshotPayload, this builds a snapshot even with no fix, using empty
     * maps. inTunnelMode is then false, and the result is stored as the latest snapshot.
     */
    fun getLatestSnapshot(): Map<String, Any?> {
        val gnss = latestGnssPayload ?: emptyMap()
        val imu = latestImuPayload ?: emptyMap()
        val inTunnelMode = gnss["useGyroForDistance"] as? Boolean ?: false
        val snapshot = mapOf(
            "gnss" to gnss,
            "imu" to imu,
            "mobileSignalLevel" to mobileSignalLevelProvider(),
            "inTunnelMode" to inTunnelMode
        )
        latestSnapshotPayload = snapshot
        return snapshot
    }

    /**
     * Each enabled provider in the list is registered with a 0 m minimum distance and callbacks on
     * the sensor thread. A SecurityException is rethrown so startMonitoring can report the
     * permission error. Other per-provider failures are only logged, and it throws only if no
     * provider registered.
     */
    @SuppressLint("MissingPermission")
    private fun startGnss(manager: LocationManager) {
        locationManager = manager
        val listener = LocationListener { location -> handleLocation(location) }
        locationListener = listener

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        var registered = false
        for (provider in providers) {
            if (manager.isProviderEnabled(provider)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        manager.requestLocationUpdates(
                            provider,
                            gnssIntervalMs,
                            0f,
                            listener,
                            sensorThread.looper
                        )
                    } else {
                        manager.requestLocationUpdates(
                            provider,
                            gnssIntervalMs,
                            0f,
                            listener,
                            sensorThread.looper
                        )
                    }
                    registered = true
                    Log.d(TAG, "Registered location updates for $provider")
                } catch (security: SecurityException) {
                    throw security
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to register location updates for $provider", e)
                }
            }
        }
        if (!registered) {
            throw IllegalStateException("No location provider available")
        }
    }

    @SuppressLint("MissingPermission")
    private fun emitLastKnownLocation(manager: LocationManager) {
        // The fix with the greatest time wins, e.g. GPS at 1000 and network at 1500 picks network.
        // A permission error on one provider is logged and skipped.
        var newest: Location? = null
        for (provider in listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )) {
            try {
                val location = manager.getLastKnownLocation(provider) ?: continue
                if (newest == null || location.time > newest.time) {
                    newest = location
                }
            } catch (security: SecurityException) {
                Log.w(TAG, "Last known location permission denied for $provider", security)
            }
        }
        if (newest != null) {
            val ageMs = System.currentTimeMillis() - newest.time
            Log.d(TAG, "Emitting last known location ageMs=$ageMs")
            handleLocation(newest)
        } else {
            Log.w(TAG, "No last known location available")
        }
    }

    /**
     * getDefaultSensor returns null for a missing sensor, which is then not registered. Without
     * either sensor, hasGyro and hasAccel never both become true and no IMU payload is emitted.
     */
    private fun startImu() {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager = manager
        gyroSensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        accelSensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Each event updates only its own sensor's values, yet emission is tried after
                // either one, so a payload pairs the newest gyro and accel readings even if they
                // come from different instants.
                when (event.sensor.type) {
                    Sensor.TYPE_GYROSCOPE -> {
                        gyroValues[0] = event.values[0]
                        gyroValues[1] = event.values[1]
                        gyroValues[2] = event.values[2]
                        hasGyro = true
                    }
                    Sensor.TYPE_ACCELEROMETER -> {
                        accelValues[0] = event.values[0]
                        accelValues[1] = event.values[1]
                        accelValues[2] = event.values[2]
                        hasAccel = true
                    }
                }
                // Sensor timestamps are in nanoseconds
                maybeEmitImu(event.timestamp / 1_000_000L)
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
        }
        sensorEventListener = listener

        gyroSensor?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME, sensorHandler) }
        accelSensor?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME, sensorHandler) }
    }

    /**
     * The throttle uses wall-clock time, while the payload carries the event time. With a 10 ms
     * interval and the last emit at 1000, an event at 1005 is skipped and one at 1010 is emitted.
     */
    private fun maybeEmitImu(timestampMs: Long) {
        if (!hasGyro || !hasAccel) return
        val now = System.currentTimeMillis()
        val interval = imuIntervalMs
        if (now - lastImuEmitMs < interval) return
        lastImuEmitMs = now

        val payload = mapOf(
            "timestampMs" to timestampMs,
            "gyroX" to gyroValues[0].toDouble(),
            "gyroY" to gyroValues[1].toDouble(),
            "gyroZ" to gyroValues[2].toDouble(),
            "accelX" to accelValues[0].toDouble(),
            "accelY" to accelValues[1].toDouble(),
            "accelZ" to accelValues[2].toDouble()
        )
        // The cache and snapshot are updated before posting, so a sink attached later still sees
        // this sample.
        latestImuPayload = payload
        refreshLatestSnapshotPayload()
        emitOnMain(sensorEventSink, payload)
    }

    /**
     * Accuracy, speed and altitude become null when the fix lacks them. Accuracy is narrowed back
     * to Float for the weak-signal test.
     */
    private fun handleLocation(location: Location) {
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        val speed = if (location.hasSpeed()) location.speed.toDouble() else null
        val altitude = if (location.hasAltitude()) location.altitude else null

        val useGyroForDistance = isWeakGnss(accuracy?.toFloat(), speed?.toFloat())
        val payload = mapOf(
            "timestampMs" to location.time,
            "latitude" to location.latitude,
            "longitude" to location.longitude,
            "altitude" to altitude,
            "speed" to speed,
            "accuracy" to accuracy,
            "satelliteCount" to satelliteCountProvider(),
            "useGyroForDistance" to useGyroForDistance
        )
        latestGnssPayload = payload
        refreshLatestSnapshotPayload()
        // A null sink only triggers this warning, because emitOnMain then posts nothing. The
        // payload is still cached and replayed when a sink attaches.
        if (locationEventSink == null) {
            Log.w(TAG, "GNSS update dropped: EventChannel sink not connected")
        }
        emitOnMain(locationEventSink, payload)
    }

    /**
     * A fix counts as weak when it has no accuracy or its radius exceeds 10 m: 12 gives true, 8
     * gives false, and absent gives true. The result feeds useGyroForDistance and inTunnelMode.
     */
    private fun isWeakGnss(accuracy: Float?, speed: Float?): Boolean {
        if (accuracy == null) return true
        return accuracy > 10f
    }

    private fun refreshLatestSnapshotPayload() {
        // This does nothing until a GNSS fix exists. IMU data alone never creates a snapshot here.
        val gnss = latestGnssPayload ?: return
        val imu = latestImuPayload ?: emptyMap()
        val inTunnelMode = gnss["useGyroForDistance"] as? Boolean ?: false
        latestSnapshotPayload = mapOf(
            "gnss" to gnss,
            "imu" to imu,
            "mobileSignalLevel" to mobileSignalLevelProvider(),
            "inTunnelMode" to inTunnelMode
        )
    }

    /**
     * Flutter event sinks are called on the main thread, so the success call is posted there. The
     * sink is fixed when the call is posted, and any exception it throws is logged rather than
     * propagated.
     */
    private fun emitOnMain(
        sink: EventChannel.EventSink?,
        payload: Map<String, Any?>
    ) {
        mainHandler.post {
            if (sink == null) return@post
            try {
                sink.success(payload)
            } catch (e: Exception) {
                Log.w(TAG, "Event sink error", e)
            }
        }
    }

    /**
     * Each step checks for null, so this also runs when nothing was registered. Removal errors are
     * swallowed so teardown always finishes. Clearing the has flags makes both sensors report
     * again before the next IMU emission, while sinks and cached payloads are kept.
     */
    private fun stopMonitoringInternal() {
        monitoring = false
        locationListener?.let { listener ->
            try {
                locationManager?.removeUpdates(listener)
            } catch (_: Exception) {
            }
        }
        locationListener = null
        locationManager = null

        sensorEventListener?.let { listener ->
            try {
                sensorManager?.unregisterListener(listener)
            } catch (_: Exception) {
            }
        }
        sensorEventListener = null
        sensorManager = null
        gyroSensor = null
        accelSensor = null
        hasGyro = false
        hasAccel = false
        lastImuEmitMs = 0L
    }
}
