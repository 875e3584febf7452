// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

/**
 * These flags are only stored here; the SDK's setters actually show or hide the controls and turn
 * the gestures on or off.
 */
public final class UiSettings {
  private boolean zoomControls = true, myLocationButton, compass, scaleControls;
  private boolean zoomGestures = true, scrollGestures = true, tiltGestures = true, rotateGestures = true;

  public boolean isZoomControlsEnabled() { return zoomControls; }
  public void setZoomControlsEnabled(boolean v) { zoomControls = v; }
  public boolean isMyLocationButtonEnabled() { return myLocationButton; }
  public void setMyLocationButtonEnabled(boolean v) { myLocationButton = v; }
  public boolean isCompassEnabled() { return compass; }
  public void setCompassEnabled(boolean v) { compass = v; }
  public boolean isScaleControlsEnabled() { return scaleControls; }
  public void setScaleControlsEnabled(boolean v) { scaleControls = v; }
  public boolean isZoomGesturesEnabled() { return zoomGestures; }
  public void setZoomGesturesEnabled(boolean v) { zoomGestures = v; }
  public boolean isScrollGesturesEnabled() { return scrollGestures; }
  public void setScrollGesturesEnabled(boolean v) { scrollGestures = v; }
  public boolean isTiltGesturesEnabled() { return tiltGestures; }
  public void setTiltGesturesEnabled(boolean v) { tiltGestures = v; }
  public boolean isRotateGesturesEnabled() { return rotateGestures; }
  public void setRotateGesturesEnabled(boolean v) { rotateGestures = v; }
}
