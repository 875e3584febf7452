package com.qualatec.road_detection;

/**
 * Runnable that hands a one-shot result holder and a string to one of six MainActivity static
 * methods, chosen by the kind passed to the constructor.
 */
public final class StringResultTask implements Runnable {
  // 决定 run() 执行哪个分支
  public final int kind;
  public final MainActivity.OnceResult result;
  public final String text;

  public StringResultTask(MainActivity.OnceResult result, String text, int kind) {
    this.kind = kind;
    this.result = result;
    this.text = text;
  }

  @Override
  public void run() {
    switch (kind) {
        case 0:
            MainActivity.replyText(result, text);
            break;
        case 1:
            MainActivity.replyCameraError(result, text);
            break;
        case 2:
            MainActivity.replyPreviewStatus(result, text);
            break;
        case 3:
            MainActivity.replyCaptureError(result, text);
            break;
        case 4:
            MainActivity.postText(result, text);
            break;
        // kind is not range-checked, so 5 and any value outside 0 to 4 call replyCameraSettingError.
        default:
            MainActivity.replyCameraSettingError(result, text);
            break;
    }
  }
}
