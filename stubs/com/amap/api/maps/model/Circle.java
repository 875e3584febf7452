// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

import java.util.List;

public final class Circle {
  private final List<Circle> owner;
  private LatLng center;
  private double radius;

  public Circle(CircleOptions o, List<Circle> owner) {
    this.owner = owner;
    center = o.center;
    radius = o.radius;
  }

  public LatLng getCenter() { return center; }
  public void setCenter(LatLng c) { center = c; }
  public double getRadius() { return radius; }
  public void setRadius(double r) { radius = r; }
  public void remove() { owner.remove(this); }
}
