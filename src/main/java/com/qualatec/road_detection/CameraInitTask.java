/*
 * Runnable that passes a one-shot result holder and a camera init result to one of three
 * MainActivity static methods, chosen by the kind given at construction.
 */
package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.CameraInitResult;

public final class CameraInitTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final MainActivity.OnceResult result;
  public final CameraInitResult cameraResult;

  public CameraInitTask(MainActivity.OnceResult once, CameraInitResult cameraResult, int kind) {
    this.kind = kind;
    this.result = once;
    this.cameraResult = cameraResult;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.deliverCameraInit(result, cameraResult);
            break;
        case 1:
            MainActivity.replyCameraInit(result, cameraResult);
            break;
        // The constructor takes kind unchecked, so any value other than 0 or 1 runs
        // finishCameraInit.
        default:
            MainActivity.finishCameraInit(result, cameraResult);
            break;
    }
  }
}
