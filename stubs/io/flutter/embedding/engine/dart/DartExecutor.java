// Stand-in for the Flutter embedding's DartExecutor: the engine's messenger to Dart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
  public BinaryMessenger getBinaryMessenger() { return this; }
}
