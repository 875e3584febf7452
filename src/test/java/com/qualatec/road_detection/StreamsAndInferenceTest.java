/*
 * Robolectric tests of MainActivity's streams and of the inference classes it uses. They cover
 * camera preview bytes reaching an event sink until it is cancelled, a still capture written to
 * disk and answered through its token, and sensor readings arriving as IMU events. They also cover
 * DamageDetector's outline parsing and the front camera detector on NV21 frames.
 */
package com.qualatec.road_detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import com.qualatec.road_detection.camera.DetectionCameraManager;
import com.qualatec.road_detection.inference.YoloInferenceController;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StreamsAndInferenceTest {
  /**
   * JUnit makes a new test instance for each test method, so each test gets its own freshly
   * started activity.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  @Test
  public void peerPreviewFramesReachTheListenerUntilCancelled() {
    Dart.Events events = new Dart.Events();
    var messenger = activity.getFlutterEngine().getDartExecutor();
    messenger.listen(MainActivity.CHANNEL_PREVIEW, null, events);
    // These are just the JPEG start marker plus two bytes, so the test shows the bytes are passed
    // on as they are, without decoding.
    byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2};
    DetectionCameraManager.handleFrameBytes(activity.getDetectionCameraManager(), jpeg);
    Dart.waitFor(() -> !events.received.isEmpty());
    assertArrayEquals(jpeg, (byte[]) events.received.get(0));
    messenger.cancel(MainActivity.CHANNEL_PREVIEW, null);
    DetectionCameraManager.handleFrameBytes(activity.getDetectionCameraManager(), jpeg);
    // Waits 300 ms so a late delivery of the second frame would show up; the count must still be 1
    // after the cancel.
    Dart.settle();
    assertEquals(1, events.received.size());
  }

  @Test
  public void arrivingStillImageIsWrittenCompressedAndAnswered() throws Exception {
    android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
    // Random noise with a fixed seed and opaque alpha compresses badly, so the quality-100 JPEG is
    // large and any rewrite at lower quality must be smaller.
    int[] noise = new java.util.Random(7).ints(800 * 600).map(c -> c | 0xFF000000).toArray();
    bmp.setPixels(noise, 0, 800, 0, 0, 800, 600);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, out);
    Object[] answer = {null};
    java.io.File file = new java.io.File(activity.getFilesDir(), "still.jpg");
    var token = new DetectionCameraManager.CaptureToken(v -> answer[0] = v, file.getPath(), Map.of("speed", 1.0));
    // run() is called on the test thread, but the answer may still come through the main looper,
    // hence the wait.
    new com.qualatec.road_detection.camera.CaptureResultTask(activity.getDetectionCameraManager(), out.toByteArray(), token).run();
    Dart.waitFor(() -> answer[0] != null);
    var result = (com.qualatec.road_detection.camera.NativeCaptureResult) answer[0];
    assertEquals(file.getPath(), result.getFilePath());
    assertEquals(Map.of("speed", 1.0), result.getSensorSnapshot());
    // A non-empty file smaller than the input shows the image was written again, compressed, and
    // not copied byte for byte.
    org.junit.Assert.assertTrue(file.length() > 0 && file.length() < out.size());
  }

  @Test
  public void sensorReadingsArriveAsImuEvents() {
    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Dart.Events events = new Dart.Events();
    activity.getFlutterEngine().getDartExecutor().listen(MainActivity.CHANNEL_SENSOR_EVENTS, null, events);
    // startMonitoring relies on the two sensors and the enabled GPS provider added just above.
    assertEquals(true, Dart.call(activity, MainActivity.CHANNEL_LOCATION, "startMonitoring", null).value);
    // a second start takes the already-monitoring path and succeeds too
    assertEquals(true, Dart.call(activity, MainActivity.CHANNEL_LOCATION, "startMonitoring", null).value);
    send(sm, Sensor.TYPE_GYROSCOPE, 0.1f);
    send(sm, Sensor.TYPE_ACCELEROMETER, 9.8f);
    Dart.waitFor(() -> !events.received.isEmpty());
    Map<?, ?> imu = (Map<?, ?>) events.received.get(0);
    // The first IMU event carries both readings. The values are compared within 1e-5 because 0.1f
    // and 9.8f widen to doubles that are not exactly 0.1 and 9.8.
    assertEquals(9.8, (Double) imu.get("accelX"), 1e-5);
    assertEquals(0.1, (Double) imu.get("gyroX"), 1e-5);
  }

  /**
   * Sends one reading with the same value on all three axes and the current time to every
   * registered listener, then lets the workers run.
   */
  private static void send(SensorManager sm, int type, float value) {
    SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(type))
        .setValues(new float[] {value, value, value})
        .setTimestamp(System.nanoTime())
        .build();
    shadowOf(sm).sendSensorEventToListeners(event);
    Dart.settle();
  }

  @Test
  public void detectorReadsEachOutlineAfterTheCoordinatesOfAShortOneBeforeIt() {
    com.veldatra.damagesdk.DamageDetector detector = new com.veldatra.damagesdk.DamageDetector();
    // boxBuffer stays all zeros; only the outlines are checked.
    detector.boxBuffer = new float[12];
    // length, point counts 2 and 3, then 2 points (too few to keep) and 3 points
    detector.auxBuffer = new float[] {13, 2, 3, 1, 1, 2, 2, 10, 10, 20, 10, 20, 20};
    var detections = detector.parseDetections(2);
    assertEquals(0, detections.get(0).getPoints().length);
    // Trace: the header takes 3 floats (13, 2, 3), the short outline takes the next 4 (1, 1, 2,
    // 2), so the second outline is read from index 7 as 10, 10, 20, 10, 20, 20.
    assertArrayEquals(new float[] {10, 10, 20, 10, 20, 20}, detections.get(1).getPoints(), 0f);
  }

  @Test
  public void frontInferenceDetectsOnNv21FramesOnlyWhileStarted() {
    YoloInferenceController yolo = new YoloInferenceController();
    // -1 marks that the asynchronous init callback has not run yet.
    int[] code = {-1};
    yolo.init(activity, c -> { code[0] = c; return kotlin.Unit.INSTANCE; });
    Dart.waitFor(() -> code[0] >= 0);
    assertEquals(0, code[0]);
    // NV21 is a 320x240 luma plane plus interleaved chroma at a quarter size each, so 320*240*3/2
    // = 115200 bytes.
    byte[] frame = new byte[320 * 240 * 3 / 2];
    Arrays.fill(frame, (byte) 200);
    // Only luma rows 60 to 119 and columns 100 to 199 are darkened, which makes a 100x60 dark
    // block.
    for (int y = 60; y < 120; y++) Arrays.fill(frame, y * 320 + 100, y * 320 + 200, (byte) 10);

    yolo.onNv21Frame(frame, 320, 240, 90);
    Dart.settle();
    // Before startFront, a frame gives no results.
    assertNull(yolo.takeLatestFrontResults());

    yolo.startFront();
    // Lets startFront take effect before the frame is sent.
    Dart.settle();
    yolo.onNv21Frame(frame, 320, 240, 90);
    Dart.waitFor(() -> yolo.takeLatestFrontResults() != null);
    YoloInferenceController.FrontSnapshot snapshot = yolo.takeLatestFrontResults();
    // A 90 degree rotation swaps the sides, so the 320x240 frame becomes 240 wide.
    assertEquals(240, snapshot.getFrameWidth());
    float[] box = snapshot.getBoxes().get(0);
    // rotated 90 degrees clockwise: x = 240 - y, y = x
    assertEquals(120f, box[0], 3f);
    assertEquals(100f, box[1], 3f);
    yolo.release();
  }
}
