package com.qualatec.road_detection;

import com.qualatec.road_detection.location.LocationSensorBridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Method-channel handler that sends each incoming call and its result to one of three static
 * handlers, chosen by kind. target must be a MainActivity for kinds 0 and 1 and a
 * LocationSensorBridge for any other kind, or the cast fails on the first call.
 */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
  // 决定 onMethodCall() 执行哪个分支
  public final int kind;
  public final Object target;

  public MethodCallDispatcher(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (kind) {
        case 0:
            MainActivity.handleMethodCall((MainActivity) target, call, result);
            break;
        case 1:
            MainActivity.handleExtraMethodCall((MainActivity) target, call, result);
            break;
        default:
            MainActivity.handleLocationMethodCall((LocationSensorBridge) target, call, result);
            break;
    }
  }
}
