/*
 * Event handler that, on init, asks the settings holder for five settings models: asset, load,
 * save, transform and layer-list settings. The constructor only keeps the StateHandler it is
 * given.
 */
package ly.img.android;

import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.EventHandlerInterface;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The event handler of this module, found by name through the module package.
 */
public class IMGLYEvents implements EventHandlerInterface {
    private final StateHandler stateHandler;

    public IMGLYEvents(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * Creates the settings models of this module in the holder.
     */
    @Override
    public void init(SettingsHolderInterface holder) {
        // The returned models are not kept. Each call matters only for what it does inside the
        // holder.
        holder.getSettingsModel(AssetConfig.class);
        holder.getSettingsModel(LoadSettings.class);
        holder.getSettingsModel(SaveSettings.class);
        holder.getSettingsModel(TransformSettings.class);
        holder.getSettingsModel(LayerListSettings.class);
    }
}
