// Stand-in for the Flutter embedding's PlatformViewRegistry. createView plays the Dart side
// asking for a platform view of a registered type.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private int nextId;

  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  public PlatformView createView(Context context, String viewTypeId, Object args) {
    return factories.get(viewTypeId).create(context, nextId++, args);
  }
}
