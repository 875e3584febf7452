/*
 * Routes SurfaceTexture frame-available events to DetectionCameraManager, passing the stored
 * manager and the texture that signalled; kind selects the preview or secondary handler.
 */
package com.qualatec.road_detection.camera;

import android.graphics.SurfaceTexture;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

  private final int kind;
  private final DetectionCameraManager manager;

  public FrameAvailableListener(
      DetectionCameraManager manager,
      int kind) {
    this.kind = kind;
    this.manager = manager;
  }

  @Override
  public void onFrameAvailable(
      SurfaceTexture surfaceTexture) {
    // 0 goes to the preview handler; every other value goes to the secondary handler.
    switch (kind) {
      case 0 -> DetectionCameraManager.onPreviewFrameAvailable(manager, surfaceTexture);
      default -> DetectionCameraManager.onSecondaryFrameAvailable(manager, surfaceTexture);
    }
  }
}
