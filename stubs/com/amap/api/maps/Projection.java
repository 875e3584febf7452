// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/** Web Mercator screen mapping of the camera, north up, over a view of the given size. */
public final class Projection {
  private final CameraPosition camera;
  private final int width;
  private final int height;

  Projection(CameraPosition camera, int width, int height) {
    this.camera = camera;
    this.width = width;
    this.height = height;
  }

  static double worldX(double lng) { return (lng + 180) / 360; }

  static double worldY(double lat) {
    double s = Math.sin(Math.toRadians(lat));
    return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
  }

  private double scale() { return 256 * Math.pow(2, camera.zoom); }

  public Point toScreenLocation(LatLng p) {
    double x = (worldX(p.longitude) - worldX(camera.target.longitude)) * scale() + width / 2.0;
    double y = (worldY(p.latitude) - worldY(camera.target.latitude)) * scale() + height / 2.0;
    return new Point((int) Math.round(x), (int) Math.round(y));
  }

  public LatLng fromScreenLocation(Point p) {
    double wx = worldX(camera.target.longitude) + (p.x - width / 2.0) / scale();
    double wy = worldY(camera.target.latitude) + (p.y - height / 2.0) / scale();
    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
    return new LatLng(lat, wx * 360 - 180);
  }

  public VisibleRegion getVisibleRegion() {
    LatLng sw = fromScreenLocation(new Point(0, height));
    LatLng ne = fromScreenLocation(new Point(width, 0));
    return new VisibleRegion(new LatLngBounds(sw, ne));
  }

  public static final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds bounds) { latLngBounds = bounds; }
  }
}
