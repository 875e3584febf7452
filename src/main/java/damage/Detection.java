/*
 * One detected damage as the inference controller reads it: box edges, score, class id and the
 * outline polygon as flat x,y coefficients (empty when the model gave none).
 */
package damage;

public interface Detection {
    float getLeft();

    float getTop();

    float getRight();

    float getBottom();

    float getScore();

    int getClassId();

    float[] getCoeffs();
}
