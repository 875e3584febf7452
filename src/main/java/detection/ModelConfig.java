/* The detector's load options as the batch assessment names them. */
package detection;

import damage.InferenceConfig;

public class ModelConfig extends InferenceConfig {}
