// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newLatLng(LatLng target) {
    return (c, w, h) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing);
  }

  public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
    return (c, w, h) -> new CameraPosition(target, zoom, c.tilt, c.bearing);
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return (c, w, h) -> position;
  }

  /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return (c, w, h) -> {
      LatLng sw = bounds.southwest, ne = bounds.northeast;
      double spanX = Math.max(Projection.worldX(ne.longitude) - Projection.worldX(sw.longitude), 1e-12);
      double spanY = Math.max(Projection.worldY(sw.latitude) - Projection.worldY(ne.latitude), 1e-12);
      double fit = Math.min(Math.max(w - 2 * padding, 1) / spanX, Math.max(h - 2 * padding, 1) / spanY);
      float zoom = (float) Math.max(3, Math.min(20, Math.log(fit / 256) / Math.log(2)));
      LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
      return new CameraPosition(centre, zoom, c.tilt, c.bearing);
    };
  }
}
