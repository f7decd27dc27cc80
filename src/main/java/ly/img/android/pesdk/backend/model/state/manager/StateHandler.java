package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.CallSet;

/**
 * Holds the states of one editor session: the Settings of its SettingsList (the same objects,
 * bound to this handler) and other states created on demand.
 */
public class StateHandler implements SettingsHolderInterface {
    private final IMGLYProduct product;
    /**
     * A concurrent map because hasModelNonDefaultValues reads it without the lock that
     * getStateModel holds.
     */
    private final Map<Class<? extends StateObservable>, StateObservable> stateModels =
            new ConcurrentHashMap<Class<? extends StateObservable>, StateObservable>();
    private final CallSet<EventListenerInterface> eventListeners = new CallSet<EventListenerInterface>();

    public StateHandler(SettingsList settingsList) {
        // The product is taken from the settings list.
        this(settingsList.getProduct(), settingsList);
    }

    public StateHandler(IMGLYProduct product, SettingsList settingsList) {
        this.product = product;
        // All models are stored before any is bound, so lookups during onCreate find them.
        stateModels.putAll(settingsList.settingsList);
        for (StateObservable model : stateModels.values()) {
            // Unlike models that getStateModel creates, these do not get saveInitState here.
            model.onBind(this);
        }
    }

    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return product.hasFeature(feature);
    }

    @Override
    public <T extends Settings> T getSettingsModel(Class<T> settingsClass) {
        return getStateModel(settingsClass);
    }

    /**
     * Returns the model of the class, created and bound on first request.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends StateObservable> T getStateModel(Class<T> stateClass) {
        // The key comes from translateToClassKey and the created class from translateClass. Both
        // return the class unchanged, and hasModelNonDefaultValues must look up the same key.
        Class<? extends StateObservable> key = translateToClassKey(stateClass);
        T model = (T) stateModels.get(key);
        if (model == null) {
            try {
                // Needs a public no-argument constructor. Reflection failures are rethrown
                // unchecked.
                model = translateClass(stateClass).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Can not create state model " + stateClass.getName(), e);
            }
            // Stored before onBind, so a lookup of the same class during binding gets this
            // instance instead of making another.
            stateModels.put(key, model);
            model.onBind(this);
            // The baseline is taken after binding, so values set in onBind count as defaults.
            if (model instanceof Settings) {
                ((Settings) model).saveInitState();
            }
        }
        return model;
    }

    @SuppressWarnings("unchecked")
    public StateObservable getStateModel(String className) {
        try {
            return getStateModel((Class<? extends StateObservable>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("State model class not found: " + className, e);
        }
    }

    /**
     * Sends the event to every registered listener.
     */
    public void dispatchEvent(String event) {
        // CallSet iterates a snapshot, so listeners added during dispatch miss this event.
        for (EventListenerInterface listener : eventListeners) {
            listener.onStateChangeEvent(event);
        }
    }

    /**
     * A bound state that is an {@link EventListenerInterface} hears every event of this handler.
     */
    public void registerSettingsEventListener(StateObservable stateObservable) {
        if (stateObservable instanceof EventListenerInterface) {
            // A set, so registering the same listener twice still delivers each event once.
            eventListeners.add((EventListenerInterface) stateObservable);
        }
    }

    /**
     * @return false if the class is absent or its model has not been created yet
     */
    public boolean hasModelNonDefaultValues(String className) {
        try {
            return hasModelNonDefaultValues(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean hasModelNonDefaultValues(Class stateClass) {
        // Only looks up. A model never requested is not created and reports false.
        StateObservable model = stateModels.get(translateToClassKey(stateClass));
        return model instanceof Settings && ((Settings) model).hasNonDefaults();
    }

    /**
     * The class to create for a requested state class.
     */
    public static <T> Class<? extends T> translateClass(Class<T> stateClass) {
        return stateClass;
    }

    /**
     * The key a state class is stored under.
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends StateObservable> translateToClassKey(Class stateClass) {
        return (Class<? extends StateObservable>) stateClass;
    }
}
