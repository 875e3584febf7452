/*
 * Forwards a camera-initialisation outcome to DetectionCameraManager together with the stored
 * manager and callback, returning whatever the manager method returns.
 */
package com.qualatec.road_detection.camera;

import kotlin.jvm.functions.Function1;

public final class CameraResultFunction implements Function1<Object, Object> {

  private final int kind;
  private final DetectionCameraManager manager;
  private final Function1<Object, Object> callback;

  public CameraResultFunction(
      int kind,
      Function1<Object, Object> callback,
      DetectionCameraManager manager) {
    this.kind = kind;
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public Object invoke(Object result) {
    // Kind 0 treats the value as a CameraInitResult success; any other kind treats it as a String
    // error message, so a mismatched pairing throws ClassCastException.
    switch (kind) {
      case 0 -> {
        return DetectionCameraManager.onCameraInitResult(manager, callback, (CameraInitResult) result);
      }
      default -> {
        return DetectionCameraManager.onCameraInitError(manager, callback, (String) result);
      }
    }
  }
}
