// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

/** Turns the current camera into the new one. */
public interface CameraUpdate {
  CameraPosition apply(CameraPosition current, int width, int height);
}
