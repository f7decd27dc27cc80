/*
 * Products and the features each one has. Neither constant passes any feature, so hasFeature
 * returns false for both.
 */
package ly.img.android;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public enum IMGLYProduct {
    PESDK,
    UNKNOWN;

    private final Set<Feature> features = EnumSet.noneOf(Feature.class);

    IMGLYProduct(Feature... features) {
        this.features.addAll(Arrays.asList(features));
    }

    public boolean hasFeature(Feature feature) {
        return features.contains(feature);
    }
}
