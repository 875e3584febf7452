/*
 * Declares the native entry points of the detection library, which the static block loads when the
 * class is first initialized. DamageDetector calls nLoad, then nLoadPreview only if nLoad
 * succeeded, and later a detect method that fills caller-supplied float arrays and returns a
 * detection count.
 */
package com.veldatra.damagesdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

abstract class NativeDetector {
    static {
        // If the library cannot be found, the UnsatisfiedLinkError surfaces at class
        // initialization, before any native method runs.
        System.loadLibrary("yolo11det");
    }

    /**
     * @return 检测数量，<=0 表示无结果
     */
    public static native int nDetectBitmap(Bitmap bitmap, float conf, float iou, int maxDetections, int rotationDegrees, boolean hasResults, float[] outBoxes, float[] outAuxData);

    /**
     * @return 检测数量，<=0 表示无结果
     */
    public static native int nDetectNV21(byte[] data, int width, int height, int rotationDegrees, float conf, float iou, int maxDetections, int targetLongSide, boolean hasResults, float[] outBoxes, float[] outAuxData);

    public static native boolean nLoad(AssetManager assetManager, String paramModelPath, String binModelPath, int threads, int picLength, boolean gpu, int sustained, boolean fp16);

    /** 额外加载预览用模型。 */
    public static native boolean nLoadPreview(AssetManager assetManager, String paramModelPath, String binModelPath, int modelWidth);
}
