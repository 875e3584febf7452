// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class AMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_SATELLITE = 2;

  private final MapView view;
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private final List<Polyline> polylines = new ArrayList<>();
  private final List<Circle> circles = new ArrayList<>();
  private CameraPosition camera;
  private int mapType = MAP_TYPE_NORMAL;
  private boolean myLocationEnabled, loaded;
  private OnMapLoadedListener onMapLoaded;
  private OnMapTouchListener onMapTouch;
  private OnMapClickListener onMapClick;
  private OnMarkerClickListener onMarkerClick;
  private OnPolylineClickListener onPolylineClick;
  private OnCameraChangeListener onCameraChange;

  AMap(MapView view, CameraPosition camera) {
    this.view = view;
    this.camera = camera != null ? camera : new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
  }

  public int getMapType() { return mapType; }
  public void setMapType(int type) { mapType = type; }
  public UiSettings getUiSettings() { return uiSettings; }
  public boolean isMyLocationEnabled() { return myLocationEnabled; }
  public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
  /**
   * Does nothing in this stub; in the AMap SDK it turns 3D buildings on or off.
   */
  public void showBuildings(boolean show) {}
  public CameraPosition getCameraPosition() { return camera; }

  public Projection getProjection() { return new Projection(camera, view.getWidth(), view.getHeight()); }

  public void moveCamera(CameraUpdate update) {
    camera = update.apply(camera, view.getWidth(), view.getHeight());
    // Only the finish callback fires, and it fires at once; onCameraChange is never called here,
    // while the SDK reports onCameraChange as the camera moves.
    if (onCameraChange != null) onCameraChange.onCameraChangeFinish(camera);
  }

  /**
   * Ignores the duration and callback and jumps straight to the new camera; the SDK animates over
   * the duration and reports to the callback.
   */
  public void animateCamera(CameraUpdate update, long durationMs, Object callback) { moveCamera(update); }

  public Marker addMarker(MarkerOptions options) {
    Marker m = new Marker(options, markers);
    markers.add(m);
    return m;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline p = new Polyline(options, polylines);
    polylines.add(p);
    return p;
  }

  public Circle addCircle(CircleOptions options) {
    Circle c = new Circle(options, circles);
    circles.add(c);
    return c;
  }

  /**
   * Returns every marker added, on screen or not; the SDK returns only the markers within the
   * current screen.
   */
  public List<Marker> getMapScreenMarkers() { return new ArrayList<>(markers); }
  public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
  public List<Circle> getCircles() { return new ArrayList<>(circles); }

  public void clear() {
    markers.clear();
    polylines.clear();
    circles.clear();
  }

  public void setOnMapLoadedListener(OnMapLoadedListener l) { onMapLoaded = l; if (loaded) l.onMapLoaded(); }
  public void setOnMapTouchListener(OnMapTouchListener l) { onMapTouch = l; }
  public void setOnMapClickListener(OnMapClickListener l) { onMapClick = l; }
  public void setOnMarkerClickListener(OnMarkerClickListener l) { onMarkerClick = l; }
  public void setOnPolylineClickListener(OnPolylineClickListener l) { onPolylineClick = l; }
  public void setOnCameraChangeListener(OnCameraChangeListener l) { onCameraChange = l; }

  void loaded() {
    if (loaded) return;
    loaded = true;
    if (onMapLoaded != null) onMapLoaded.onMapLoaded();
  }

  /** A touch: the touch listener sees it, and a release is a tap at that point. */
  void touch(MotionEvent event) {
    if (onMapTouch != null) onMapTouch.onTouch(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      tap(getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
    }
  }

  /** A tap: the topmost marker or polyline within 24 px takes it, else the map click listener. */
  private void tap(LatLng at) {
    Projection projection = getProjection();
    Point p = projection.toScreenLocation(at);
    for (int i = markers.size() - 1; i >= 0; i--) {
      Marker m = markers.get(i);
      Point s = projection.toScreenLocation(m.getPosition());
      if (m.isVisible() && Math.hypot(s.x - p.x, s.y - p.y) <= 24
          && onMarkerClick != null && onMarkerClick.onMarkerClick(m)) return;
    }
    for (int i = polylines.size() - 1; i >= 0; i--) {
      List<LatLng> pts = polylines.get(i).getPoints();
      for (int j = 1; j < pts.size(); j++) {
        Point a = projection.toScreenLocation(pts.get(j - 1));
        Point b = projection.toScreenLocation(pts.get(j));
        if (segmentDistance(p, a, b) <= 24 && onPolylineClick != null) {
          onPolylineClick.onPolylineClick(polylines.get(i));
          return;
        }
      }
    }
    if (onMapClick != null) onMapClick.onMapClick(at);
  }

  private static double segmentDistance(Point p, Point a, Point b) {
    double dx = b.x - a.x, dy = b.y - a.y, len = dx * dx + dy * dy;
    double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len));
    return Math.hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
  }

  public interface OnMapLoadedListener { void onMapLoaded(); }
  public interface OnMapTouchListener { void onTouch(MotionEvent event); }
  public interface OnMapClickListener { void onMapClick(LatLng latLng); }
  public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
  public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }

  public interface OnCameraChangeListener {
    void onCameraChange(CameraPosition position);

    void onCameraChangeFinish(CameraPosition position);
  }
}
