/*
 * Runs one YoloInferenceController step on the stored controller when executed, chosen by kind.
 */
package com.qualatec.road_detection.inference;

public final class YoloControllerTask implements Runnable {

  private final int kind;
  private final YoloInferenceController controller;

  public YoloControllerTask(
      YoloInferenceController controller,
      int kind) {
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public void run() {
    // 0 stops and 1 starts the front; every other value releases the controller.
    switch (kind) {
      case 0 -> YoloInferenceController.runStopFront(controller);
      case 1 -> YoloInferenceController.runStartFront(controller);
      default -> YoloInferenceController.runRelease(controller);
    }
  }
}
