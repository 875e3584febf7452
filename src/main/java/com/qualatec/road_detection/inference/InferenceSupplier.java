/*
 * Adapts a RouteTapCallback into a no-argument MapClickCallback whose invoke forwards it to one of
 * two controller methods and returns that method's result.
 */
package com.qualatec.road_detection.inference;

import functions.MapClickCallback;
import functions.RouteTapCallback;

public final class InferenceSupplier implements MapClickCallback {

  private final int kind;
  private final RouteTapCallback callback;

  public InferenceSupplier(
      RouteTapCallback callback,
      int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public Object invoke() {
    // Kind 0 goes to BatchAssessmentController; any other value goes to YoloInferenceController.
    switch (kind) {
      case 0 -> {
        return BatchAssessmentController.invokeWithZero(callback);
      }
      default -> {
        return YoloInferenceController.notifyInitSuccess(callback);
      }
    }
  }
}
