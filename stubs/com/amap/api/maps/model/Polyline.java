// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
  private static int nextId;
  private final String id = "Polyline" + nextId++;
  private final List<Polyline> owner;
  private final List<LatLng> points;
  private float width, zIndex;
  private int color;

  public Polyline(PolylineOptions o, List<Polyline> owner) {
    this.owner = owner;
    points = o.points;
    width = o.width;
    color = o.color;
    zIndex = o.zIndex;
  }

  public String getId() { return id; }
  public List<LatLng> getPoints() { return points; }
  public float getWidth() { return width; }
  public void setWidth(float w) { width = w; }
  public int getColor() { return color; }
  public void setColor(int c) { color = c; }
  public float getZIndex() { return zIndex; }
  public void setZIndex(float z) { zIndex = z; }
  public void remove() { owner.remove(this); }
}
