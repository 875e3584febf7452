package com.qualatec.road_detection;

import kotlin.jvm.functions.Function0;

/**
 * Function0 whose invoke returns the value of one of five MainActivity static methods, each
 * given the stored activity and chosen by kind.
 */
public final class MainActivitySupplier implements Function0<Object> {
  // 决定 invoke() 执行哪个分支
  public final int kind;
  public final MainActivity activity;

  public MainActivitySupplier(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public Object invoke() {
    switch (kind) {
        case 0:
            return MainActivity.emitMapTap(activity);
        case 1:
            return MainActivity.emitMapRendered(activity);
        case 2:
            return MainActivity.readDeviceModel(activity);
        case 3:
            return MainActivity.readMarketName(activity);
        // kind is not range-checked, so 4 and any value outside 0 to 3 use samplePerformance.
        default:
            return MainActivity.samplePerformance(activity);
    }
  }
}
