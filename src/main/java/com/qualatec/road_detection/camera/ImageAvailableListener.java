/*
 * Bridges Android ImageReader image-available events into DetectionCameraManager, letting one
 * listener class serve both the preview path and the capture path depending on kind.
 */
package com.qualatec.road_detection.camera;

import android.media.ImageReader;

public final class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

  private final int kind;
  private final DetectionCameraManager manager;

  public ImageAvailableListener(
      DetectionCameraManager manager,
      int kind) {
    this.kind = kind;
    this.manager = manager;
  }

  @Override
  public void onImageAvailable(
      ImageReader reader) {
    // Any kind other than 0 is handled as a capture image.
    switch (kind) {
      case 0 -> DetectionCameraManager.onPreviewImageAvailable(manager, reader);
      default -> DetectionCameraManager.onCaptureImageAvailable(manager, reader);
    }
  }
}
