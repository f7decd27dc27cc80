/*
 * What the StateHandler offers to models bound to it: its product, feature checks and Settings
 * lookup by class.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public interface SettingsHolderInterface {
    IMGLYProduct getProduct();

    boolean hasFeature(Feature feature);

    <T extends Settings> T getSettingsModel(Class<T> settingsClass);
}
