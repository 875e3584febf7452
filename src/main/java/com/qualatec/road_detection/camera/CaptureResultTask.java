/*
 * Defers the final outcome of a capture to DetectionCameraManager as a Runnable, carrying the
 * token and one payload that is an error message, an exception, or image bytes.
 */
package com.qualatec.road_detection.camera;

import java.io.Serializable;

public final class CaptureResultTask implements Runnable {

  private final int kind;
  private final DetectionCameraManager manager;
  private final DetectionCameraManager.CaptureToken token;
  /**
   * Typed Serializable because String, Exception and byte[] all implement it, so one field holds
   * each payload shape.
   */
  private final Serializable payload;

  /**
   * Byte-array shortcut: delegates with kind 2, which run treats as success.
   */
  public CaptureResultTask(
      DetectionCameraManager manager,
      byte[] data,
      DetectionCameraManager.CaptureToken token) {
    this(manager, token, data, 2);
  }

  public CaptureResultTask(
      DetectionCameraManager manager,
      DetectionCameraManager.CaptureToken token,
      Serializable message,
      int kind) {
    this.kind = kind;
    this.manager = manager;
    this.token = token;
    this.payload = message;
  }

  @Override
  public void run() {
    // Kinds 0 and 1 report failure; every other value is success with bytes, so the payload must
    // match the kind or the cast throws.
    switch (kind) {
      case 0 -> DetectionCameraManager.failCapture(manager, token, (String) payload);
      case 1 -> DetectionCameraManager.failCaptureWithException(manager, token, (Exception) payload);
      default -> DetectionCameraManager.completeCaptureWithBytes(manager, (byte[]) payload, token);
    }
  }
}
