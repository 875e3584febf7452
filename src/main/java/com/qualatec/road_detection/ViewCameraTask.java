package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.DetectionCameraManager;
import com.qualatec.road_detection.map.AMapPlatformView;

/**
 * Runnable that applies a boolean either to a map view through MainActivity or to a
 * DetectionCameraManager, depending on kind.
 */
public final class ViewCameraTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final Object target;
  public final boolean flag;

  /**
   * target must match kind: a map view for 0, otherwise a DetectionCameraManager, or the cast in
   * run fails.
   */
  public ViewCameraTask(Object target, boolean flag, int kind) {
    this.kind = kind;
    this.target = target;
    this.flag = flag;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.applyLocationEnabled((AMapPlatformView) target, flag);
            break;
        default:
            DetectionCameraManager.applyTorch((DetectionCameraManager) target, flag);
            break;
    }
  }
}
