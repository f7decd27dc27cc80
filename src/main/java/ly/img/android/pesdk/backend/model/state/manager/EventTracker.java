package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Set on a SettingsList, it hears the events of the StateHandler made from that list.
 */
public abstract class EventTracker extends StateObservable<Enum> implements EventListenerInterface {

    /**
     * Hears events once registerSettingsEventListener adds it to a StateHandler's listeners.
     */
    public EventTracker() {
        super();
    }
}
