// Stand-in for the Flutter engine: holds the messenger and the platform view registry.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry registry = new PlatformViewRegistry();

  public DartExecutor getDartExecutor() { return dartExecutor; }

  public PlatformViewsController getPlatformViewsController() { return new PlatformViewsController(); }

  public final class PlatformViewsController {
    public PlatformViewRegistry getRegistry() { return registry; }
  }
}
