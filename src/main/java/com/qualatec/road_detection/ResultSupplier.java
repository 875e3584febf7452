package com.qualatec.road_detection;

import callbacks.MapClickCallback;

import io.flutter.plugin.common.MethodChannel;

/**
 * MapClickCallback that wraps a method-channel result and, on supply, returns what one of two
 * MainActivity static methods produces for it.
 */
public final class ResultSupplier implements MapClickCallback {
  // 决定 supply() 执行哪个分支
  public final int kind;
  public final MethodChannel.Result result;

  public ResultSupplier(MethodChannel.Result result, int kind) {
    this.kind = kind;
    this.result = result;
  }

  @Override
  public Object supply() {
    switch (kind) {
        case 0:
            return MainActivity.supplyForResult(result);
        // Any kind other than 0 calls createForResult.
        default:
            return MainActivity.createForResult(result);
    }
  }
}
