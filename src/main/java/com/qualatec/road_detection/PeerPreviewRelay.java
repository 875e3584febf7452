/*
 * The peer preview frame path of MainActivity: a JPEG from the camera thread is moved to the main
 * thread and sent to the preview event sink, if Flutter is listening.
 */
package com.qualatec.road_detection;

public final class PeerPreviewRelay {
  private PeerPreviewRelay() {}

  public static Object dispatchPreviewJpeg(MainActivity activity, byte[] jpeg) {
    activity.runOnUiThread(new MapResultTask(activity, 3, jpeg));
    return null;
  }

  public static void deliverPreviewFrame(MainActivity activity, byte[] jpeg) {
    if (activity.getPeerPreviewEventSink() != null) {
      activity.getPeerPreviewEventSink().success(jpeg);
    }
  }
}
