// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

public final class CircleOptions {
  LatLng center;
  double radius;

  public CircleOptions center(LatLng c) { center = c; return this; }
  public CircleOptions radius(double r) { radius = r; return this; }
  public CircleOptions strokeWidth(float w) { return this; }
  public CircleOptions strokeColor(int c) { return this; }
  public CircleOptions fillColor(int c) { return this; }
  public CircleOptions zIndex(float z) { return this; }
}
