/*
 * Captures the arguments for MainActivity.renderAssessRedraw so the call can be queued as a
 * Runnable and made later with exactly these values.
 */
package com.qualatec.road_detection;

import java.util.List;

public final class AssessRedrawTask implements Runnable {

  private final String imagePath;

  private final String outputPath;

  private final float cellWidth;

  private final float cellHeight;

  private final int gridWidth;

  private final int gridHeight;

  /**
   * Only the reference is kept, so changes the caller makes to the list before run are seen by
   * renderAssessRedraw.
   */
  private final List damages;

  private final MainActivity activity;

  private final MainActivity.OnceResult result;

  public AssessRedrawTask(
      String imagePath,
      String outputPath,
      float cellWidth,
      float cellHeight,
      int gridWidth,
      int gridHeight,
      List damages,
      MainActivity activity,
      MainActivity.OnceResult result) {
    this.imagePath = imagePath;
    this.outputPath = outputPath;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.gridWidth = gridWidth;
    this.gridHeight = gridHeight;
    this.damages = damages;
    this.activity = activity;
    this.result = result;
  }

  @Override
  public void run() {
    // Each run repeats the same call with the same stored values; nothing is reset between runs.
    MainActivity.renderAssessRedraw(
        imagePath,
        outputPath,
        cellWidth,
        cellHeight,
        gridWidth,
        gridHeight,
        damages,
        activity,
        result
    );
  }
}
