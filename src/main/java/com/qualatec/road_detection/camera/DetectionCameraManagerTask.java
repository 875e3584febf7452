/*
 * Packages a callback and a DetectionCameraManager into a Runnable that later runs one of four
 * static manager tasks chosen by kind; both references are passed through unchanged.
 */
package com.qualatec.road_detection.camera;

import kotlin.jvm.functions.Function1;

public final class DetectionCameraManagerTask implements Runnable {

  private final int kind;
  private final Function1<Object, Object> callback;
  private final DetectionCameraManager manager;

  public DetectionCameraManagerTask(
      int kind,
      Function1<Object, Object> callback,
      DetectionCameraManager manager) {
    this.kind = kind;
    this.callback = callback;
    this.manager = manager;
  }

  @Override
  public void run() {
    // Kinds 0, 1 and 2 start preview, stop preview and initialise the camera; every other value,
    // not just 3, releases the camera.
    switch (kind) {
      case 0 -> DetectionCameraManager.startPreviewTask(callback, manager);
      case 1 -> DetectionCameraManager.stopPreviewTask(callback, manager);
      case 2 -> DetectionCameraManager.initCameraTask(callback, manager);
      default -> DetectionCameraManager.releaseCameraTask(callback, manager);
    }
  }
}
