/*
 * Wraps the native detector. load brings up a main model and, on success, a preview model, and the
 * two detect methods run inference on a Bitmap or an NV21 frame. Both paths reuse the shared box
 * and aux arrays, sized by ensureBuffers and decoded by parseDetections into DetectionResult
 * objects. load and both detect methods are synchronized, so callers of them are serialized on the
 * instance.
 */
package com.veldatra.damagesdk;

import detection.DetectionResult;
import detection.DetectorConfig;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DamageDetector {
    /**
     * Reflects only the main model's load result; while false, both detect methods return an empty
     * list without calling native code.
     */
    public boolean loaded;
    public float scoreThreshold;
    public float iouThreshold;
    public int maxDetections;
    public float[] boxBuffer = new float[0];
    public float[] auxBuffer = new float[0];

    public synchronized boolean load(Context context, DetectorConfig detectorConfig) {
        if (context == null) {
            return false;
        }
        AssetManager assetManager = context.getAssets();
        // Fixed arguments: 8 threads, pic length 1920, sustained 4, fp16 on; only the GPU choice
        // comes from the config.
        loaded = NativeDetector.nLoad(assetManager, "models/damage_v5.ncnn.param", "models/damage_v5.ncnn.bin", 8, 1920, detectorConfig.useGpu, 4, true);
        // 同时加载预览用 960 档模型
        if (loaded) {
            boolean previewOk = NativeDetector.nLoadPreview(assetManager, "models/damage_v5_960.ncnn.param", "models/damage_v5_960.ncnn.bin", 960);
            // A preview failure is only logged; the method still returns true, because its result
            // reflects the main model alone.
            if (!previewOk) {
                Log.w("DamageDetector", "预览档模型加载失败，预览将回退主模型: models/damage_v5_960.ncnn.param");
            }
        }
        return loaded;
    }

    public synchronized List<DetectionResult> detectBitmap(Bitmap bitmap, int rotate) {
        if (!loaded) {
            return Collections.emptyList();
        }

        ensureBuffers();

        int count = NativeDetector.nDetectBitmap(bitmap, scoreThreshold, iouThreshold, maxDetections, rotate, true, boxBuffer, auxBuffer);
        return parseDetections(count);
    }

    /**
     * Runs detection on a still image scaled so its long side is targetSize (0 or a smaller image
     * keeps its size), with the boxes mapped back to the image's own pixels.
     */
    public synchronized List<DetectionResult> detect(Bitmap bitmap, int targetSize) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (targetSize <= 0 || longSide <= targetSize) {
            return detectBitmap(bitmap, 0);
        }
        float scale = (float) targetSize / longSide;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        List<DetectionResult> detections = detectBitmap(scaled, 0);
        scaled.recycle();
        List<DetectionResult> mapped = new ArrayList<>(detections.size());
        for (DetectionResult d : detections) {
            float[] points = d.getPoints().clone();
            for (int i = 0; i < points.length; i++) {
                points[i] /= scale;
            }
            mapped.add(new DetectionResult(d.getX1() / scale, d.getY1() / scale, d.getX2() / scale, d.getY2() / scale, d.getScore(), d.getClassId(), points));
        }
        return mapped;
    }

    /**
     * 对 NV21 相机帧执行检测。
     *
     * @param nv21     相机 NV21 帧
     * @param width    帧宽度
     * @param height   帧高度
     * @param rotateDeg 旋转角
     * @return 检测结果，空时返回 EMPTY_LIST
     */
    public synchronized List<DetectionResult> detectNV21(byte[] nv21, int width, int height, int rotateDeg) {
        if (!loaded || nv21 == null || width <= 0 || height <= 0) {
            return Collections.emptyList();
        }
        ensureBuffers();
        int targetLongSide = 960;
        int count = NativeDetector.nDetectNV21(
                nv21, width, height, rotateDeg,
                scoreThreshold, iouThreshold, maxDetections, targetLongSide, /*hasResults=*/false,
                boxBuffer, auxBuffer);
        return parseDetections(count);
    }

    public void ensureBuffers() {
        // Six floats per detection; for maxDetections 100 this needs 600, and the aux array needs
        // 1 + 100 * 193 = 19301.
        int needBox = maxDetections * 6;
        if (boxBuffer.length < needBox) {
            boxBuffer = new float[needBox];
        }
        int needAux = 1 + maxDetections * 193;
        if (auxBuffer.length < needAux) {
            auxBuffer = new float[needAux];
        }
    }

    public List<DetectionResult> parseDetections(int nDet) {
        // This empty list is immutable, like those the detect methods return early, so callers
        // must not add to it.
        if (nDet <= 0) {
            return Collections.emptyList();
        }

        // auxBuffer[0] 为有效长度，其后 nDet 项为各检测的多边形点数，再后为多边形坐标
        int auxLen = auxBuffer.length > 0 ? (int) auxBuffer[0] : 0;
        // Example: nDet 2 with point counts 4 and 3 copies aux[3..10] for the first polygon, then
        // aux[11..16] for the second, which needs auxLen of at least 17.
        int offset = nDet + 1;
        List<DetectionResult> detectionList = new ArrayList<>(nDet);
        for (int i = 0; i < nDet; i++) {
            int idx = i * 6;
            float[] polygon = null;
            if (auxLen > 0 && i + 1 < auxLen) {
                int size = (int) auxBuffer[i + 1];
                // Fewer than three points, or coordinates running past the length in aux[0], leave
                // polygon null.
                if (size >= 3 && offset + size * 2 <= auxLen) {
                    polygon = new float[size * 2];
                    System.arraycopy(auxBuffer, offset, polygon, 0, size * 2);
                }
                offset += size * 2;
            }
            // Six consecutive floats per detection are passed in order; the sixth is truncated to
            // int first.
            detectionList.add(
                    new DetectionResult(
                            boxBuffer[idx],
                            boxBuffer[idx + 1],
                            boxBuffer[idx + 2],
                            boxBuffer[idx + 3],
                            boxBuffer[idx + 4],
                            (int) boxBuffer[idx + 5],
                            polygon
                    )
            );
        }
        return detectionList;
    }
}
