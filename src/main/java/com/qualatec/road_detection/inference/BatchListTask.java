/*
 * Defers reporting a batch list to a callback through BatchAssessmentController, as a
 * not-initialised report for kind 0 or a success report for any other kind.
 */
package com.qualatec.road_detection.inference;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class BatchListTask implements Runnable {

  private final int kind;
  private final Function1<Object, Object> callback;
  /**
   * Only the reference is kept, so items added or removed before run are what the report sees.
   */
  private final ArrayList items;

  public BatchListTask(
      Function1<Object, Object> callback,
      ArrayList items,
      int kind) {
    this.kind = kind;
    this.callback = callback;
    this.items = items;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> BatchAssessmentController.reportNotInitialized(callback, items);
      default -> BatchAssessmentController.reportSuccess(callback, items);
    }
  }
}
