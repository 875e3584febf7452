package com.qualatec.road_detection;

import com.qualatec.road_detection.map.AMapPlatformView;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runnable that hands a method-channel result, a map view and a boolean to one of two MainActivity
 * static methods, chosen by kind.
 */
public final class ViewResultTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final MethodChannel.Result result;
  public final AMapPlatformView view;
  public final boolean flag;

  public ViewResultTask(MethodChannel.Result result, AMapPlatformView view, boolean flag, int kind) {
    this.kind = kind;
    this.result = result;
    this.view = view;
    this.flag = flag;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.replyFollowMode(result, view, flag);
            break;
        // The constructor takes kind unchecked, so any value other than 0 calls replyNavRotateMode.
        default:
            MainActivity.replyNavRotateMode(result, view, flag);
            break;
    }
  }
}
