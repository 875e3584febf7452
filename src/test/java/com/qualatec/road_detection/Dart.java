package com.qualatec.road_detection;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowLooper;

/** Plays the Dart side in tests: calls a channel method and waits for its reply; collects events. */
final class Dart {
  static final class Reply implements MethodChannel.Result {
    Object value;
    String error;
    boolean done;
    boolean notImplemented;

    @Override public void success(Object result) { value = result; done = true; }
    @Override public void error(String code, String message, Object details) { error = code + ": " + message; done = true; }
    @Override public void notImplemented() { notImplemented = true; done = true; }
  }

  static final class Events implements EventChannel.EventSink {
    final List<Object> received = new ArrayList<>();

    @Override public void success(Object event) { received.add(event); }
    @Override public void error(String code, String message, Object details) { received.add(code); }
    @Override public void endOfStream() {}
  }

  static Reply call(MainActivity activity, String channel, String method, Object args) {
    Reply reply = new Reply();
    activity.getFlutterEngine().getDartExecutor().invokeMethod(channel, method, args, reply);
    waitFor(() -> reply.done);
    return reply;
  }

  /** Lets the worker threads and the main looper run for a moment. */
  static void settle() {
    waitFor(() -> false, 300);
  }

  /** Runs the main looper until the condition holds, for up to ten seconds. */
  static void waitFor(java.util.function.BooleanSupplier condition) {
    waitFor(condition, 10_000);
  }

  private static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    ShadowLooper.idleMainLooper();
  }

  private Dart() {}
}
