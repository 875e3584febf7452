/*
 * Runnable that carries up to three values and, when run, hands them to one MainActivity static
 * method chosen by kind. Each of the four constructors fixes kind and stores its arguments in the
 * generic fields, so run must cast them back to the types that constructor accepted.
 */
package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.CameraInitResult;
import com.qualatec.road_detection.map.AMapPlatformView;

import io.flutter.plugin.common.MethodChannel;

public final class MainActivityResultTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  /**
   * Holds a OnceResult for kinds 0 and 1 and a map view for kinds 2 and 3.
   */
  public final Object target;
  /**
   * Holds a String for kinds 0 and 2, a CameraInitResult for kind 1, and a MethodChannel.Result
   * for kind 3.
   */
  public final Object payload;
  public final String text;

  public MainActivityResultTask(String value, MainActivity.OnceResult result, String granted) {
    this.kind = 0;
    this.text = value;
    this.target = result;
    this.payload = granted;
  }

  public MainActivityResultTask(MainActivity.OnceResult once, CameraInitResult result, String value) {
    this.kind = 1;
    this.target = once;
    this.payload = result;
    this.text = value;
  }

  public MainActivityResultTask(AMapPlatformView view, String value, String message) {
    this.kind = 2;
    this.target = view;
    this.text = value;
    this.payload = message;
  }

  public MainActivityResultTask(MethodChannel.Result result, AMapPlatformView view, String message) {
    this.kind = 3;
    this.payload = result;
    this.target = view;
    this.text = message;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.deliverTextPair(text, (MainActivity.OnceResult) target, (String) payload);
            break;
        case 1:
            MainActivity.deliverCameraInitWithText((MainActivity.OnceResult) target, (CameraInitResult) payload, text);
            break;
        case 2:
            MainActivity.applyRouteSelection((AMapPlatformView) target, text, (String) payload);
            break;
        // Only kind 3 reaches here, because the constructors set nothing beyond 0 to 3.
        default:
            MainActivity.replyFocusRoute((MethodChannel.Result) payload, (AMapPlatformView) target, text);
            break;
    }
  }
}
