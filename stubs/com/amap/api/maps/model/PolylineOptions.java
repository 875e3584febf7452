// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
  final List<LatLng> points = new ArrayList<>();
  float width = 10f, zIndex;
  int color = 0xFF000000;

  public PolylineOptions addAll(Iterable<LatLng> p) { for (LatLng l : p) points.add(l); return this; }
  public PolylineOptions width(float w) { width = w; return this; }
  public PolylineOptions color(int c) { color = c; return this; }
  public PolylineOptions zIndex(float z) { zIndex = z; return this; }
}
