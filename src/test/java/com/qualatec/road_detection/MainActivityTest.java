/*
 * Robolectric tests that start MainActivity and talk to it through the Dart helper, much as the
 * Flutter side would. One test checks channel registration and that an unknown method gets a
 * not-implemented reply. The other loads the model with yoloInit, then sends a JPEG with one dark
 * square to yoloDetectJpeg and checks that the square comes back as a single box.
 */
package com.qualatec.road_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsAndRegistersEveryChannel() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    var messenger = activity.getFlutterEngine().getDartExecutor();
    assertTrue(messenger.methodChannels().contains(MainActivity.CHANNEL_MAIN));
    assertTrue(messenger.methodChannels().contains(MainActivity.CHANNEL_EXTRA));
    assertTrue(messenger.methodChannels().contains(MainActivity.CHANNEL_LOCATION));
    // Only the number of event channels is checked here, not their names.
    assertEquals(4, messenger.eventChannels().size());
    // Dart.call waits until the reply is done, so this fails only if some other reply arrives
    // instead of notImplemented.
    assertTrue(Dart.call(activity, MainActivity.CHANNEL_MAIN, "noSuchMethod", null).notImplemented);
  }

  @Test
  public void yoloInitLoadsTheModelAndDetectsDarkRegionsInAJpeg() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Detection is called only after this returns 0, so the model is loaded before the JPEG
    // arrives.
    assertEquals(0, Dart.call(activity, MainActivity.CHANNEL_MAIN, "yoloInit", null).value);
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888);
    // The background is light grey on a 200x100 image, and the near-black square spans x 40 to 80
    // and y 20 to 60.
    bmp.eraseColor(0xFFC0C0C0);
    new android.graphics.Canvas(bmp).drawRect(40, 20, 80, 60, paint(0xFF101010));
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // JPEG at quality 95 softens the square's edges, which is why the box edges below are checked
    // within 3 px.
    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
    Map<?, ?> reply = (Map<?, ?>) Dart.call(activity, MainActivity.CHANNEL_MAIN, "yoloDetectJpeg", Map.of("jpeg", out.toByteArray())).value;
    assertEquals(200, reply.get("width"));
    java.util.List<?> boxes = (java.util.List<?>) reply.get("boxes");
    assertEquals(1, boxes.size());
    java.util.List<?> box = (java.util.List<?>) boxes.get(0);
    // The test expects index 0 near the square's left edge (40) and index 2 near its right edge
    // (80), in pixels of the 200-wide input.
    assertEquals(40f, (Float) box.get(0), 3f);
    assertEquals(80f, (Float) box.get(2), 3f);
  }

  private static android.graphics.Paint paint(int color) {
    android.graphics.Paint p = new android.graphics.Paint();
    p.setColor(color);
    return p;
  }
}
