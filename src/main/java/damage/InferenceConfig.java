/* The detector's load options as the inference controllers name them. */
package damage;

import detection.DetectorConfig;

public class InferenceConfig extends DetectorConfig {}
