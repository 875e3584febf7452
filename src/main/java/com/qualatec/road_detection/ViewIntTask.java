package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.DetectionCameraManager;
import com.qualatec.road_detection.map.AMapPlatformView;

/**
 * Runnable that applies an int either to a map view through MainActivity or to a
 * DetectionCameraManager, depending on kind.
 */
public final class ViewIntTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final int intArg;
  public final Object target;

  /**
   * target must match kind: a map view for 0, otherwise a DetectionCameraManager, or the cast in
   * run fails.
   */
  public ViewIntTask(Object target, int value, int kind) {
    this.kind = kind;
    this.intArg = value;
    this.target = target;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.applyMapType((AMapPlatformView) target, intArg);
            break;
        default:
            DetectionCameraManager.applyShutterDenominator((DetectionCameraManager) target, intArg);
            break;
    }
  }
}
