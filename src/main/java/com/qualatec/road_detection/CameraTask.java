/*
 * Runnable that pairs a boolean with a target and a callback or result, then forwards them on run.
 * Kind 0 replies through MainActivity with a method-channel result; kind 1 hands a camera manager
 * and route callback to DetectionCameraManager.runCameraTask.
 */
package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.DetectionCameraManager;

import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

public final class CameraTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final boolean flag;
  /**
   * A MainActivity for kind 0 and a DetectionCameraManager for kind 1; run casts it accordingly.
   */
  public final Object target;
  /**
   * A MethodChannel.Result for kind 0 and a Function1 for kind 1.
   */
  public final Object result;

  public CameraTask(boolean flag, MainActivity activity, MethodChannel.Result result) {
    this.kind = 0;
    this.flag = flag;
    this.target = activity;
    this.result = result;
  }

  public CameraTask(DetectionCameraManager manager, boolean flag, Function1<Object, Object> task) {
    this.kind = 1;
    this.target = manager;
    this.flag = flag;
    this.result = task;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.replyTorch(flag, (MainActivity) target, (MethodChannel.Result) result);
            break;
        default:
            DetectionCameraManager.runCameraTask((DetectionCameraManager) target, flag, (Function1<Object, Object>) result);
            break;
    }
  }
}
