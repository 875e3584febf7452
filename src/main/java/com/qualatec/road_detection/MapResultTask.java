package com.qualatec.road_detection;

import com.qualatec.road_detection.camera.NativeCaptureResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Runnable that forwards a target and a payload to one of four static handlers, chosen by kind.
 * The two untyped fields change meaning with kind, so callers must pair each kind with the
 * matching types or the casts in run fail.
 */
public final class MapResultTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final Object target;
  public final Object payload;

  public MapResultTask(Object target, int kind, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            // Kind 0: target is a OnceResult and payload a Map.
            MainActivity.deliverMap((MainActivity.OnceResult) target, (Map) payload);
            break;
        case 1:
            MainActivity.deliverCaptureResult((MainActivity.OnceResult) target, (NativeCaptureResult) payload);
            break;
        case 2:
            // Kind 2 reverses the usual roles: target is the warp's Throwable and payload the
            // method-channel result.
            MainActivity.replyWarpFailure((Throwable) target, (MethodChannel.Result) payload);
            break;
        // Every kind other than 0 to 2 treats target as a MainActivity and payload as a byte
        // array.
        default:
            PeerPreviewRelay.deliverPreviewFrame((MainActivity) target, (byte[]) payload);
            break;
    }
  }
}
