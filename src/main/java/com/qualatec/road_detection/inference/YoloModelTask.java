/*
 * Defers one no-argument Function0 action as a Runnable: kind 0 goes to the YoloModelHolder
 * warm-up, and the rest go to LocationSensorBridge.
 */
package com.qualatec.road_detection.inference;

import kotlin.jvm.functions.Function0;

import com.qualatec.road_detection.location.LocationSensorBridge;

public final class YoloModelTask implements Runnable {

  private final int kind;
  private final Function0<Object> callback;

  public YoloModelTask(
      Function0<Object> callback,
      int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public void run() {
    // 1 and 2 are the already-monitoring and success notices; any other value runs the stop
    // callback.
    switch (kind) {
      case 0 -> YoloModelHolder.runEnsureWarmedUp(callback);
      case 1 -> LocationSensorBridge.notifyAlreadyMonitoring(callback);
      case 2 -> LocationSensorBridge.invokeOnSuccess(callback);
      default -> LocationSensorBridge.runStopCallback(callback);
    }
  }
}
