/*
 * Defers delivery of an integer to a Function1 via a controller method chosen by kind: 0
 * uses BatchAssessmentController, otherwise YoloInferenceController.
 */
package com.qualatec.road_detection.inference;

import kotlin.jvm.functions.Function1;

public final class InferenceTask implements Runnable {

  private final int kind;
  private final Function1<Object, Object> callback;
  /**
   * Fixed at construction and passed unchanged to the chosen method.
   */
  private final int count;

  public InferenceTask(
      Function1<Object, Object> callback,
      int count,
      int kind) {
    this.kind = kind;
    this.callback = callback;
    this.count = count;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> BatchAssessmentController.runInitCallback(callback, count);
      default -> YoloInferenceController.runInitCallback(callback, count);
    }
  }
}
