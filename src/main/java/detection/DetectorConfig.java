/* Load options of the damage detector: whether the model runs on the GPU. */
package detection;

public class DetectorConfig {
    public boolean useGpu = true;
}
