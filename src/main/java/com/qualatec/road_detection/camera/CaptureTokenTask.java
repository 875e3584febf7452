/*
 * Schedules a follow-up on a pending capture: run passes the stored manager, capture token and
 * timestamp to either a timeout check or a retry.
 */
package com.qualatec.road_detection.camera;

public final class CaptureTokenTask implements Runnable {

  private final int kind;
  private final DetectionCameraManager manager;
  private final DetectionCameraManager.CaptureToken token;
  /**
   * Fixed at construction, so run passes the value as of scheduling, not the time run executes.
   */
  private final long timestamp;

  public CaptureTokenTask(
      DetectionCameraManager manager,
      DetectionCameraManager.CaptureToken token,
      long timestamp,
      int kind) {
    this.kind = kind;
    this.manager = manager;
    this.token = token;
    this.timestamp = timestamp;
  }

  @Override
  public void run() {
    // 0 checks the timeout; any other kind retries.
    switch (kind) {
      case 0 -> DetectionCameraManager.checkCaptureTimeout(manager, token, timestamp);
      default -> DetectionCameraManager.retryCapture(manager, token, timestamp);
    }
  }
}
