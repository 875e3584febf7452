/*
 * Drives the activity's platform channels end to end under Robolectric. Each test sends method
 * calls to the main, extra or location channel and checks the reply, the events that arrive on a
 * listened event channel, or the shadowed Android state left behind (map overlays, location
 * requests, started services, written files). The activity built for the test instance is shared
 * by the small helpers, and JPEG fixtures are written into its files directory. Event channels are
 * listened to before the call that triggers them, and Dart.waitFor holds each assertion until an
 * asynchronous reply or event has arrived.
 */
package com.qualatec.road_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own freshly set-up
   * activity and Flutter engine.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  private Dart.Reply main(String method, Object args) {
    return Dart.call(activity, MainActivity.CHANNEL_MAIN, method, args);
  }

  private Dart.Reply extra(String method, Object args) {
    return Dart.call(activity, MainActivity.CHANNEL_EXTRA, method, args);
  }

  /**
   * Writes a 400x300 light grey JPEG; with damage, a near-black 100x80 block covers x 100..199 and
   * y 100..179, since setPixels gets stride 100 equal to the width, so the 8000-pixel array fills
   * the block exactly.
   */
  private File jpeg(String name, boolean withDamage) throws Exception {
    Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    bmp.eraseColor(0xFFC8C8C8);
    int[] dark = new int[100 * 80];
    java.util.Arrays.fill(dark, 0xFF0A0A0A);
    if (withDamage) bmp.setPixels(dark, 0, 100, 100, 100, 100, 80);
    File file = new File(activity.getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  @Test
  public void mapViewDrawsRoutesAndSendsTapsToDart() {
    Dart.Events events = new Dart.Events();
    // Listening starts before the view exists so that the route and map tap events from the taps
    // below are caught.
    activity.getFlutterEngine().getDartExecutor().listen(MainActivity.CHANNEL_MAP_EVENTS, null, events);
    PlatformView platformView = activity.getFlutterEngine().getPlatformViewsController().getRegistry()
        .createView(activity, MainActivity.VIEW_TYPE_MAP, Map.of("initialLat", 30.0, "initialLng", 120.0));
    assertNotNull(activity.getActiveMapView());
    MapView mapView = (MapView) ((android.view.ViewGroup) platformView.getView()).getChildAt(0);
    // Laying the view out at 1000x1000 gives the taps real screen coordinates: (500, 500) is the
    // centre and (500, 100) lies well above it.
    mapView.layout(0, 0, 1000, 1000);
    // The route is a short east-west line at latitude 30 through the initial centre 30, 120.
    Map<String, Object> route = Map.of("id", "r1", "routeCode", "R1",
        "points", List.of(List.of(30.0, 119.999), List.of(30.0, 120.001)), "startStakeLabel", "K0+000");
    route = new java.util.HashMap<>(route);
    assertEquals(true, extra("setRouteOverlays", Map.of("routes", List.of(route), "fitCamera", true)).value);
    AMap map = mapView.getMap();
    // One route yields one polyline and one screen marker.
    assertEquals(1, map.getPolylines().size());
    assertEquals(1, map.getMapScreenMarkers().size());

    // The centre tap is expected to hit the route line and report its routeCode, and the tap near
    // the top to miss it and report a plain mapTap.
    tap(mapView, 500, 500);
    tap(mapView, 500, 100);
    // Events are delivered asynchronously, so both must be waited for before their order is
    // checked.
    Dart.waitFor(() -> events.received.size() >= 2);
    assertEquals(Map.of("event", "routeTap", "routeId", "R1"), events.received.get(0));
    assertEquals(Map.of("event", "mapTap"), events.received.get(1));

    assertEquals(true, extra("clearRouteOverlays", null).value);
    assertEquals(0, map.getPolylines().size());
    platformView.dispose();
    // Disposing the platform view clears the activity's active map view.
    assertNull(activity.getActiveMapView());
  }

  /**
   * Down at time 0 and up at 10 ms on the same point, so the map sees a tap rather than a drag.
   */
  private static void tap(MapView view, float x, float y) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void locationMonitoringStreamsFixesAndReportsDisabledProviders() {
    LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    // With both providers off, startMonitoring answers with an error instead of starting.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals("LOCATION_ERROR: Location providers disabled",
        Dart.call(activity, MainActivity.CHANNEL_LOCATION, "startMonitoring", null).error);

    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Dart.Events events = new Dart.Events();
    activity.getFlutterEngine().getDartExecutor().listen(MainActivity.CHANNEL_LOCATION_EVENTS, null, events);
    assertEquals(true, Dart.call(activity, MainActivity.CHANNEL_LOCATION, "startMonitoring", null).value);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(31.2);
    fix.setLongitude(121.5);
    fix.setAccuracy(3f);
    // The fix is stamped with the current time so that it is not stale when it reaches the
    // listener.
    fix.setTime(System.currentTimeMillis());
    shadowOf(lm).simulateLocation(fix);
    Dart.waitFor(() -> !events.received.isEmpty());
    Map<?, ?> gnss = (Map<?, ?>) events.received.get(0);
    assertEquals(31.2, (Double) gnss.get("latitude"), 1e-9);
    Dart.Reply stopped = Dart.call(activity, MainActivity.CHANNEL_LOCATION, "stopMonitoring", null);
    // Only completion without an error is checked; the reply value is not.
    assertTrue(stopped.done && stopped.error == null);

    // network alone passes the provider check, so it must be asked for fixes
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    assertEquals(true, Dart.call(activity, MainActivity.CHANNEL_LOCATION, "startMonitoring", null).value);
    assertFalse(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
  }

  @Test
  public void cameraInitsPreviewsAndRefusesCaptureWithoutPreview() throws Exception {
    android.hardware.camera2.CameraManager cm =
        (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    // A single back camera with sensor orientation 90, which initCamera reports back as the
    // rotation.
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadowOf(cm).addCamera("0", characteristics);

    // Capture is refused before any camera is initialised or previewing.
    assertEquals("CAPTURE_ERROR: Preview not running", main("capture", null).error);
    Map<?, ?> init = (Map<?, ?>) main("initCamera", null).value;
    assertEquals(1280, init.get("previewWidth"));
    assertEquals(90, init.get("rotation"));
    assertEquals("ok", main("startPreview", null).value);
    // no image ever comes under the shadow camera: one retry, then the timeout answers
    Dart.Reply capture = new Dart.Reply();
    activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNEL_MAIN, "capture", null, capture);
    // At most three rounds, each letting pending work run and then moving the clock 4 s, so up to
    // 12 s pass; the loop stops as soon as the reply arrives.
    for (int i = 0; i < 3 && !capture.done; i++) {
      Dart.settle();
      org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(4));
    }
    Dart.waitFor(() -> capture.done);
    assertTrue(capture.error.startsWith("CAPTURE_ERROR: Capture timed out"));
    assertEquals("ok", main("stopPreview", null).value);
    // A second stopPreview fails because the preview is already stopped.
    assertEquals("CAMERA_SETTING_ERROR: Preview not running", main("stopPreview", null).error);
    assertEquals("released", main("releaseCamera", null).value);
  }

  @Test
  public void batchAssessmentReportsDamagedImagesAndRefusesBeforeInit() throws Exception {
    File damaged = jpeg("a.jpg", true);
    File clean = jpeg("b.jpg", false);
    Map<String, Object> args = Map.of("files", List.of(damaged.getPath(), clean.getPath()),
        "annotationDir", new File(activity.getFilesDir(), "annotated").getPath());
    // Before assessInit, assessRun still replies normally, with ok set to false rather than a
    // channel error.
    Map<?, ?> early = (Map<?, ?>) main("assessRun", args).value;
    assertEquals(false, early.get("ok"));

    assertEquals(0, main("assessInit", null).value);
    // Calling assessInit again returns 0 as well, so repeated initialisation is accepted.
    assertEquals(0, main("assessInit", null).value);
    Map<?, ?> done = (Map<?, ?>) main("assessRun", args).value;
    assertEquals(true, done.get("ok"));
    List<?> results = (List<?>) done.get("results");
    // Results come back in the order of the input files: the image with the dark block is damaged
    // and the plain one is not.
    assertEquals(true, ((Map<?, ?>) results.get(0)).get("damaged"));
    assertEquals(false, ((Map<?, ?>) results.get(1)).get("damaged"));
  }

  @Test
  public void redrawWritesTheAnnotatedImageOrReportsWhyNot() throws Exception {
    File src = jpeg("photo.jpg", false);
    File out = new File(activity.getFilesDir(), "redrawn.jpg");
    // A mutable copy, so imagePath can be swapped for a missing file below; the 8x6 grid of 50 px
    // cells spans exactly the 400x300 image.
    Map<String, Object> args = new java.util.HashMap<>(Map.of("imagePath", src.getPath(), "outputPath", out.getPath(),
        "cellWidth", 50, "cellHeight", 50, "gridWidth", 8, "gridHeight", 6,
        "damages", List.of(Map.of("cells", List.of(9, 10), "label", "crack 0.4m", "color", 0xFFE53935))));
    assertEquals(out.getPath(), main("assessRedraw", args).value);
    assertTrue(out.length() > 0);
    args.put("imagePath", "/nope/x.jpg");
    // A file that cannot be decoded yields a REDRAW_FAILED error naming the path.
    assertEquals("REDRAW_FAILED: decode failed: /nope/x.jpg", main("assessRedraw", args).error);
  }

  @Test
  public void warpWritesTheTopViewOrReportsTheFailure() throws Exception {
    File src = jpeg("src.jpg", false);
    File dst = new File(activity.getFilesDir(), "top.jpg");
    // The quad lists the four corners of the whole source image as x,y pairs, clockwise from
    // top-left, and maps them onto a 200x100 output.
    Map<String, Object> args = Map.of("srcPath", src.getPath(), "dstPath", dst.getPath(),
        "quad", List.of(0, 0, 399, 0, 399, 299, 0, 299), "width", 200, "height", 100);
    Map<?, ?> ok = (Map<?, ?>) main("warpImage", args).value;
    assertEquals(200, ok.get("width"));
    assertTrue(dst.length() > 0);
    Map<String, Object> bad = new java.util.HashMap<>(args);
    // A quad of only two numbers makes the warp fail with a WARP_FAILED error rather than an
    // exception.
    bad.put("quad", List.of(0, 0));
    assertTrue(main("warpImage", bad).error.startsWith("WARP_FAILED"));
  }

  @Test
  public void keepAliveServiceStartsInTheForegroundWithItsNotification() {
    assertEquals(true, extra("startKeepAlive", Map.of("title", "巡检中", "text", "3/10")).value);
    // The keep-alive call only starts the service; the intent it sent is taken from the shadow and
    // replayed into a real service instance.
    android.content.Intent started = shadowOf(activity).getNextStartedService();
    assertNotNull(started);
    // startCommand with flags 0 and start id 1 runs onStartCommand, which must put the service in
    // the foreground with the title passed from Dart.
    var service = Robolectric.buildService(com.qualatec.road_detection.background.TaskKeepAliveService.class, started).create().startCommand(0, 1).get();
    assertEquals("巡检中", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
    assertEquals(true, extra("stopKeepAlive", null).value);
  }

  @Test
  public void hotspotIpIsTheTetheringGatewayOverTheWifiClientAddress() throws Exception {
    android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    // The WifiManager binder is swapped for a proxy that reports the access point as enabled and
    // forwards every other call to the original service.
    Object service = org.robolectric.util.ReflectionHelpers.getField(wifi, "mService");
    Class<?> type = Class.forName("android.net.wifi.IWifiManager");
    org.robolectric.util.ReflectionHelpers.setField(wifi, "mService", java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(),
        new Class<?>[] {type}, (proxy, method, args) -> method.getName().equals("getWifiApEnabledState")
            ? android.net.wifi.WifiManager.WIFI_AP_STATE_ENABLED : method.invoke(service, args)));
    android.net.ConnectivityManager cm = (android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Two networks are registered: a Wi-Fi client address on wlan0 and a tethering gateway on
    // swlan0; getHotspotIp must pick the gateway 192.168.43.1.
    link(cm, cm.getActiveNetwork(), "wlan0", "192.168.1.23/24");
    link(cm, org.robolectric.shadows.ShadowNetwork.newInstance(77), "swlan0", "192.168.43.1/24");
    assertEquals(true, extra("isHotspotEnabled", null).value);
    assertEquals("192.168.43.1", extra("getHotspotIp", null).value);
  }

  private static void link(android.net.ConnectivityManager cm, android.net.Network network, String name, String address) {
    android.net.LinkProperties properties = new android.net.LinkProperties();
    properties.setInterfaceName(name);
    properties.addLinkAddress(new android.net.LinkAddress(address));
    // Each added network reuses the active network's info; only its link properties differ.
    shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
    shadowOf(cm).setLinkProperties(network, properties);
  }

  @Test
  public void deviceAndCoreMethodsReplyWithRealValues() {
    assertTrue(((String) extra("getDeviceModel", null).value).length() > 0);
    Map<?, ?> perf = (Map<?, ?>) extra("samplePerformance", null).value;
    assertFalse(perf.isEmpty());
    assertTrue(extra("isAnyWifiConnected", null).value instanceof Boolean);
    // A method the channel does not know is answered as not implemented.
    assertTrue(extra("noSuchMethod", null).notImplemented);
  }
}
