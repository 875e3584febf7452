// Stand-in for the Flutter embedding's BinaryMessenger. Messages stay Java objects: the Dart
// side is played by whoever calls invokeMethod or listen, such as the start example and tests.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Sends a call to the named channel as Dart would; the handler replies through result. */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Subscribes to the named event channel as Dart would. */
  public void listen(String channel, Object arguments, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(arguments, events);
  }

  public void cancel(String channel, Object arguments) {
    streamHandlers.get(channel).onCancel(arguments);
  }

  public java.util.Set<String> methodChannels() { return methodHandlers.keySet(); }

  public java.util.Set<String> eventChannels() { return streamHandlers.keySet(); }
}
