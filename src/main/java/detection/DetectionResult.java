/*
 * A detection decoded from the native output: box (x1, y1, x2, y2), score, class id and an
 * optional polygon, seen both as a damage.Detection and as a RawDetection.
 */
package detection;

import damage.Detection;

public final class DetectionResult implements Detection, RawDetection {
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
    private final float score;
    private final int classId;
    private final float[] polygon;

    public DetectionResult(float x1, float y1, float x2, float y2, float score, int classId, float[] polygon) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.score = score;
        this.classId = classId;
        this.polygon = polygon != null ? polygon : new float[0];
    }

    @Override public float getLeft() { return x1; }
    @Override public float getTop() { return y1; }
    @Override public float getRight() { return x2; }
    @Override public float getBottom() { return y2; }
    @Override public float getScore() { return score; }
    @Override public int getClassId() { return classId; }
    @Override public float[] getCoeffs() { return polygon; }
    @Override public float getConf() { return score; }
    @Override public float getX1() { return x1; }
    @Override public float getY1() { return y1; }
    @Override public float getX2() { return x2; }
    @Override public float getY2() { return y2; }
    @Override public float[] getPoints() { return polygon; }
}
