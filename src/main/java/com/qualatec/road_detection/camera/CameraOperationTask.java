/*
 * Wraps a DetectionCameraManager in a Runnable that performs one lifecycle step, open, close,
 * start preview, stop preview or release, chosen by kind.
 */
package com.qualatec.road_detection.camera;

public final class CameraOperationTask implements Runnable {

  private final int kind;
  private final DetectionCameraManager manager;

  public CameraOperationTask(
      DetectionCameraManager manager,
      int kind) {
    this.kind = kind;
    this.manager = manager;
  }

  @Override
  public void run() {
    // Only 0 to 3 name specific steps; any other value, including negative ones, releases
    // resources.
    switch (kind) {
      case 0 -> DetectionCameraManager.openCamera(manager);
      case 1 -> DetectionCameraManager.closeCamera(manager);
      case 2 -> DetectionCameraManager.startPreview(manager);
      case 3 -> DetectionCameraManager.stopPreview(manager);
      default -> DetectionCameraManager.releaseResources(manager);
    }
  }
}
