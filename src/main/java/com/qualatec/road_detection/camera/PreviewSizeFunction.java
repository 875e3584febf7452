/*
 * Feeds a candidate Size, together with a stored manager and index, to a DetectionCameraManager
 * matching method and returns that method's result.
 */
package com.qualatec.road_detection.camera;

import kotlin.jvm.functions.Function1;

import android.util.Size;

public final class PreviewSizeFunction implements Function1<Object, Object> {

  private final int kind;
  private final DetectionCameraManager manager;
  /**
   * Passed through unchanged with every size; its meaning is defined by the match methods.
   */
  private final int index;

  public PreviewSizeFunction(
      DetectionCameraManager manager,
      int index,
      int kind) {
    this.kind = kind;
    this.manager = manager;
    this.index = index;
  }

  @Override
  public Object invoke(Object result) {
    // Kind 0 matches against preview sizes, any other value against capture sizes.
    switch (kind) {
      case 0 -> {
        return DetectionCameraManager.matchPreviewSize(manager, index, (Size) result);
      }
      default -> {
        return DetectionCameraManager.matchCaptureSize(manager, index, (Size) result);
      }
    }
  }
}
