/*
 * Defers a one-argument notification to a Function1 sink as a Runnable, picking by kind
 * among two DetectionCameraManager result deliveries and two LocationSensorBridge notices.
 */
package com.qualatec.road_detection.camera;

import kotlin.jvm.functions.Function1;

import com.qualatec.road_detection.location.LocationSensorBridge;

public final class CameraTaskRunnable implements Runnable {

  /**
   * 0 and 1 go to DetectionCameraManager, 2 to the providers-disabled notice, and any other value
   * to the permission-denied notice.
   */
  private final int kind;
  private final Function1<Object, Object> sink;

  public CameraTaskRunnable(
      Function1<Object, Object> sink,
      int kind) {
    this.kind = kind;
    this.sink = sink;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> DetectionCameraManager.deliverCaptureInProgress(sink);
      case 1 -> DetectionCameraManager.deliverPreviewNotRunning(sink);
      case 2 -> LocationSensorBridge.notifyProvidersDisabled(sink);
      default -> LocationSensorBridge.notifyPermissionDenied(sink);
    }
  }
}
