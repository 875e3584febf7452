/*
 * Has no assertions: it builds and resumes MainActivity under Robolectric and prints the method
 * and event channels its engine holds, so a run shows what startup registered.
 */
package com.qualatec.road_detection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: creates and resumes MainActivity and prints what it registered. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    var messenger = activity.getFlutterEngine().getDartExecutor();
    System.out.println("MainActivity resumed");
    System.out.println("method channels: " + messenger.methodChannels());
    System.out.println("event channels: " + messenger.eventChannels());
  }
}
