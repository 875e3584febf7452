/*
 * One detected damage as the batch assessment reads it: class id, confidence, box corners and the
 * outline polygon as flat x,y points (empty when the model gave none).
 */
package detection;

public interface RawDetection {
    int getClassId();

    float getConf();

    float getX1();

    float getY1();

    float getX2();

    float getY2();

    float[] getPoints();
}
