/*
 * Adapts a Function1 into a no-argument Function0 whose invoke forwards it to one of
 * two controller methods and returns that method's result.
 */
package com.qualatec.road_detection.inference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class InferenceSupplier implements Function0<Object> {

  private final int kind;
  private final Function1<Object, Object> callback;

  public InferenceSupplier(
      Function1<Object, Object> callback,
      int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public Object invoke() {
    // Kind 0 goes to BatchAssessmentController; any other value goes to YoloInferenceController.
    switch (kind) {
      case 0 -> {
        return BatchAssessmentController.notifyInitSuccess(callback);
      }
      default -> {
        return YoloInferenceController.notifyInitSuccess(callback);
      }
    }
  }
}
