package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Implementations need a public constructor taking a {@link StateHandler}; it is found by reflection.
 */
public interface EventHandlerInterface {
    /**
     * Gets the holder whose product, features and settings models it may read.
     */
    void init(SettingsHolderInterface holder);
}
