/*
 * Load options of the damage detector: whether the model runs on the GPU. useGpu and the gpu
 * property are the same setting.
 */
package detection;

public class DetectorConfig {
    public boolean useGpu = true;

    public boolean getGpu() { return useGpu; }

    public void setGpu(boolean gpu) { useGpu = gpu; }
}
