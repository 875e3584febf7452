/*
 * Connects a Flutter event stream to the bridge's sensor sink. Listening installs the sink, and
 * cancelling sets it back to null.
 */
package com.qualatec.road_detection

import com.qualatec.road_detection.location.LocationSensorBridge
import io.flutter.plugin.common.EventChannel

class SensorEventStreamHandler(
    private val bridge: LocationSensorBridge,
) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        bridge.setSensorEventSink(events)
    }

    override fun onCancel(arguments: Any?) {
        bridge.setSensorEventSink(null)
    }
}
