/*
 * Defers one of three DetectionCameraManager calls as a Runnable, holding two untyped references
 * whose meaning depends on kind.
 */
package com.qualatec.road_detection.camera;

import kotlin.jvm.functions.Function1;

public final class CameraCallbackTask implements Runnable {

  private final int kind;
  /**
   * For kind 1 this is the String error message and payload is the Function1; for other
   * kinds it is the manager.
   */
  private final Object owner;
  private final Object payload;

  /**
   * Shortcut for frame bytes: fixes kind at 2, so run hands the manager and byte array to
   * handleFrameBytes.
   */
  public CameraCallbackTask(
      DetectionCameraManager owner,
      byte[] payload) {
    this.kind = 2;
    this.owner = owner;
    this.payload = payload;
  }

  public CameraCallbackTask(
      Object payload,
      int kind,
      Object owner) {
    this.kind = kind;
    this.payload = payload;
    this.owner = owner;
  }

  @Override
  public void run() {
    // Kind 0 expects a CaptureToken payload; any mismatched pairing throws ClassCastException in
    // run.
    switch (kind) {
      case 0 -> DetectionCameraManager.completeCapture(
          (DetectionCameraManager.CaptureToken) payload, (DetectionCameraManager) owner);
      case 1 -> DetectionCameraManager.deliverError((Function1<Object, Object>) payload, (String) owner);
      default -> DetectionCameraManager.handleFrameBytes((DetectionCameraManager) owner, (byte[]) payload);
    }
  }
}
