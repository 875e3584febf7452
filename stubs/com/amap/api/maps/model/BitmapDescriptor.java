// Stand-in for the AMap Android SDK (com.amap.api:3dmap, a native map renderer that no registry
// here serves): keeps what is drawn and the camera, renders nothing.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  private final Bitmap bitmap;
  final float hue;

  BitmapDescriptor(Bitmap bitmap, float hue) {
    this.bitmap = bitmap;
    this.hue = hue;
  }

  public Bitmap getBitmap() { return bitmap; }
}
