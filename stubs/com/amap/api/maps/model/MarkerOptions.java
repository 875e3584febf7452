// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

public final class MarkerOptions {
  LatLng position;
  BitmapDescriptor icon;
  float anchorU = 0.5f, anchorV = 1f, zIndex;
  boolean visible = true, draggable, flat;

  public MarkerOptions position(LatLng p) { position = p; return this; }
  public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
  public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
  public MarkerOptions zIndex(float z) { zIndex = z; return this; }
  public MarkerOptions visible(boolean v) { visible = v; return this; }
  public MarkerOptions draggable(boolean d) { draggable = d; return this; }
  public void setFlat(boolean f) { flat = f; }
}
