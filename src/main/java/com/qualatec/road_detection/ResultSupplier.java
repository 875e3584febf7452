package com.qualatec.road_detection;

import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel;

/**
 * Function0 that wraps a method-channel result and, on invoke, returns what one of two
 * MainActivity static methods produces for it.
 */
public final class ResultSupplier implements Function0<Object> {
  // 决定 invoke() 执行哪个分支
  public final int kind;
  public final MethodChannel.Result result;

  public ResultSupplier(MethodChannel.Result result, int kind) {
    this.kind = kind;
    this.result = result;
  }

  @Override
  public Object invoke() {
    switch (kind) {
        case 0:
            return MainActivity.replyMonitoringStarted(result);
        // Any kind other than 0 calls replyMonitoringStopped.
        default:
            return MainActivity.replyMonitoringStopped(result);
    }
  }
}
