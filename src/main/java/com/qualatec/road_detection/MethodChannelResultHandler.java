/*
 * Adapts a Function1 value into one of two static MainActivity reply methods, chosen by
 * kind: 0 calls replyAssessEnd, and any other value calls replyWarpResult.
 */
package com.qualatec.road_detection;

import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class MethodChannelResultHandler implements Function1<Object, Object> {

  private final int kind;
  /**
   * Typed as Object because its role depends on kind: a String for kind 0 and a MainActivity
   * otherwise; kind 0 also requires result to be a MainActivity.OnceResult, or the cast throws.
   */
  private final Object target;
  private final MethodChannel.Result result;

  public MethodChannelResultHandler(
      Object target,
      MethodChannel.Result result,
      int kind) {
    this.kind = kind;
    this.target = target;
    this.result = result;
  }

  @Override
  public Object invoke(Object renderResult) {
    switch (kind) {
      case 0 -> {
        return MainActivity.replyAssessEnd(
            (String) target, (MainActivity.OnceResult) result, (Map<String, Object>) renderResult);
      }
      default -> {
        return MainActivity.replyWarpResult((MainActivity) target, result, renderResult);
      }
    }
  }
}
