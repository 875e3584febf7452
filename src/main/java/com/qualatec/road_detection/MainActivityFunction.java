package com.qualatec.road_detection;

import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

/**
 * Function1 that routes its argument to one of three static handlers by kind and returns
 * that handler's result. The value passed to invoke must be a String for kinds 0 and 2 and a byte
 * array for kind 1.
 */
public final class MainActivityFunction implements Function1<Object, Object> {
  // 决定 invoke() 执行哪个分支
  public final int kind;
  /**
   * A MainActivity for kinds 0 and 1, a MethodChannel.Result otherwise.
   */
  public final Object target;

  public MainActivityFunction(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public Object invoke(Object value) {
    switch (kind) {
        case 0:
            return MainActivity.emitRouteTap((MainActivity) target, (String) value);
        case 1:
            return PeerPreviewRelay.dispatchPreviewJpeg((MainActivity) target, (byte[]) value);
        default:
            return MainActivity.handleResultText((MethodChannel.Result) target, (String) value);
    }
  }
}
