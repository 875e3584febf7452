// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A plain view that holds its AMap; a touch goes to the map's touch listener, a tap to its clicks. */
public class MapView extends FrameLayout {
  private final AMap map;
  private boolean resumed;

  public MapView(Context context) { this(context, new AMapOptions()); }

  public MapView(Context context, AMapOptions options) {
    super(context);
    map = new AMap(this, options.camera);
  }

  public AMap getMap() { return map; }

  public void onCreate(Bundle savedInstanceState) {}

  public void onResume() {
    resumed = true;
    map.loaded();
  }

  public void onPause() { resumed = false; }

  public boolean isResumed() { return resumed; }

  public void onDestroy() { map.clear(); }

  public void onSaveInstanceState(Bundle outState) {}

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    map.touch(event);
    return true;
  }
}
