/*
 * Adapts one Function1 value into a call on one of eleven static MainActivity post methods,
 * chosen by the integer kind fixed at construction. The stored activity and OnceResult are passed
 * through unchanged to whichever method runs, and that method's return value becomes the return of
 * invoke. The incoming value is cast to the type the chosen method takes, so the caller must pair
 * each kind with a value of the matching type.
 */
package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.CameraInitResult;
import com.qualatec.road_detection.camera.NativeCaptureResult;

import kotlin.jvm.functions.Function1;

import java.util.Map;

/**
 * Routes a callback value to the {@link MainActivity} handler selected by {@code kind}.
 */
public final class MainActivityResultAdapter implements Function1<Object, Object> {

  /**
   * Selects the target method: 0 through 9 map to the explicit cases, and any other value,
   * including negative ones, falls to postCameraStatusError.
   */
  private final int kind;
  private final MainActivity activity;
  private final MainActivity.OnceResult result;

  public MainActivityResultAdapter(
      MainActivity activity,
      MainActivity.OnceResult result,
      int kind) {
    this.kind = kind;
    this.activity = activity;
    this.result = result;
  }

  @Override
  public Object invoke(Object initResult) {
    // A value of the wrong type, e.g. a String given with kind 0, fails with ClassCastException
    // here before MainActivity is reached; a null value passes any of these casts.
    switch (kind) {
      case 0 -> {
        return MainActivity.postInitResult(activity, result, (CameraInitResult) initResult);
      }
      case 1 -> {
        // Only the raw Map type is checked at runtime; the key and value types are not verified by
        // this cast.
        return MainActivity.postSnapshotState(activity, result, (Map<String, Object>) initResult);
      }
      case 2 -> {
        return MainActivity.postCameraMessageError(activity, result, (String) initResult);
      }
      case 3 -> {
        return MainActivity.postCameraMessageText(activity, result, (String) initResult);
      }
      case 4 -> {
        return MainActivity.postCameraMessage(activity, result, (String) initResult);
      }
      case 5 -> {
        return MainActivity.postCameraInitMap(activity, result, (CameraInitResult) initResult);
      }
      case 6 -> {
        return MainActivity.postCaptureError(activity, result, (String) initResult);
      }
      case 7 -> {
        return MainActivity.postCaptureResult(activity, result, (NativeCaptureResult) initResult);
      }
      case 8 -> {
        return MainActivity.postCameraSettingError(activity, result, (String) initResult);
      }
      case 9 -> {
        return MainActivity.postCameraInitResult(activity, result, (CameraInitResult) initResult);
      }
      default -> {
        return MainActivity.postCameraStatusError(activity, result, (String) initResult);
      }
    }
  }
}
