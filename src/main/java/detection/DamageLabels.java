/*
 * Damage class names, indexed by the model's class id. Ids 0, 3 and 7 are cracks, measured in
 * metres; id 4 is a joint seam, which the assessment leaves out.
 */
package detection;

public final class DamageLabels {
    public static final String[] NAMES = {
        "纵向裂缝", "坑槽", "修补", "横向裂缝", "接缝", "龟裂", "沉陷", "块状裂缝",
    };

    private DamageLabels() {}
}
