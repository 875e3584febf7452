// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
  private final List<Marker> owner;
  private LatLng position;
  private BitmapDescriptor icon;
  private boolean visible;
  private float rotateAngle;

  public Marker(MarkerOptions o, List<Marker> owner) {
    this.owner = owner;
    position = o.position;
    icon = o.icon;
    visible = o.visible;
  }

  public LatLng getPosition() { return position; }
  public void setPosition(LatLng p) { position = p; }
  public BitmapDescriptor getIcon() { return icon; }
  public void setIcon(BitmapDescriptor d) { icon = d; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean v) { visible = v; }
  public float getRotateAngle() { return rotateAngle; }
  public void setRotateAngle(float a) { rotateAngle = a; }
  public void remove() { owner.remove(this); }
}
