/*
 * Captures the arguments for MainActivity.renderAssessRedraw so the call can be queued as a
 * Runnable and made later with exactly these values.
 */
package com.qualatec.road_detection;

import java.util.List;

public final class DetectionStartTask implements Runnable {

  private final String modelPath;

  private final String label;

  private final float scaleX;

  private final float scaleY;

  private final int width;

  private final int height;

  /**
   * Stored as Object although the constructor takes a List; run casts it back, and only the
   * reference is kept, so changes the caller makes to the list before run are seen by
   * renderAssessRedraw.
   */
  private final Object items;

  private final MainActivity activity;

  private final MainActivity.OnceResult result;

  public DetectionStartTask(
      String modelPath,
      String label,
      float scaleX,
      float scaleY,
      int width,
      int height,
      List items,
      MainActivity activity,
      MainActivity.OnceResult result) {
    this.modelPath = modelPath;
    this.label = label;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.width = width;
    this.height = height;
    this.items = items;
    this.activity = activity;
    this.result = result;
  }

  @Override
  public void run() {
    // Each run repeats the same call with the same stored values; nothing is reset between runs.
    MainActivity.renderAssessRedraw(
        modelPath,
        label,
        scaleX,
        scaleY,
        width,
        height,
        (List) items,
        activity,
        result
    );
  }
}
