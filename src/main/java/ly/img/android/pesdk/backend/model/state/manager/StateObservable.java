package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.CallSet;
import ly.img.android.utils.ParcelGuard;

/**
 * This class is used to store a setting state. It allows an easy export of it's state to read it with a new EditorSDK
 * version. it used to allows to observer changes of the state to synchronize the UI with a clean and save way.
 */
public abstract class StateObservable<EventEnum extends Enum> {
    @NonNull
    private WeakReference<SettingsHolderInterface> settingsHolderWeakReference =
            new WeakReference<SettingsHolderInterface>(null);

    protected boolean isConfigObject = false;


    /**
     * Create a State object
     *
     * @param ignored a Enum Class which defines witch events this object will provide.
     * @deprecated This constructor is deprecated at the moment it is not really implemented yet.
     */
    @Deprecated()
    public StateObservable(Class<? extends Enum> ignored) {
    }

    /**
     * Create a State object
     */
    public StateObservable() {
    }

    protected StateObservable(Parcel parcel) {
        if (parcel != null) {
            // The guard is started before the first field is read, matching startWriteOf in
            // writeToParcel, so subclasses must read and write their fields in the same order
            // after calling super.
            ParcelGuard.startReadOf(getClass(), parcel);

            product = (IMGLYProduct) parcel.readSerializable();
        }
    }

    @CallSuper
    public void writeToParcel(Parcel dest, final int flags) {
        ParcelGuard.startWriteOf(getClass(), dest);

        dest.writeSerializable(product);
    }

    public boolean isFrozen() {
        return false;
    }

    /**
     * States will be set to empty to remove the connection
     */
    protected void unBind() {
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(null);
    }

    /**
     * UNKNOWN means not yet bound; getProduct then asks the holder.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;


    /**
     * Binding to a StateHandler registers this object for events, but it is not marked as a config
     * object.
     */
    protected void onBind(@NonNull StateHandler stateHandler) {
        IMGLYProduct oldProduct = this.product;
        this.product = stateHandler.getProduct();
        // The first bind fixes the product; rebinding to a holder of another product throws, while
        // rebinding to the same product is allowed.
        if (oldProduct != IMGLYProduct.UNKNOWN && this.product != oldProduct) {
            throw new IllegalArgumentException("Mixed Settings, found " + oldProduct + " Settings in " + this
                    .product + " config");
        }

        // The holder is kept weakly, so a dropped holder leaves this object unbound instead of
        // keeping it alive.
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(stateHandler);
        onCreate();

        // Registration comes after onCreate, so events raised inside onCreate are not delivered
        // through this listener.
        stateHandler.registerSettingsEventListener(this);
    }

    /**
     * Binds this state to a settings holder and marks it as a config object.
     */
    @CallSuper
    protected void onBind(@NonNull SettingsHolderInterface settingsList) {
        // A null holder leaves all state unchanged despite the NonNull annotation.
        if (settingsList == null) {
            return;
        }
        IMGLYProduct oldProduct = this.product;
        this.product = settingsList.getProduct();
        if (oldProduct != IMGLYProduct.UNKNOWN && this.product != oldProduct) {
            throw new IllegalArgumentException("Mixed Settings, found " + oldProduct + " Settings in " + this
                    .product + " config");
        }

        isConfigObject = true;
        settingsHolderWeakReference = new WeakReference<SettingsHolderInterface>(settingsList);
        onCreate();
    }

    /**
     * This callback will occur if the View model gets bind. You can easy creates another view model at this point.
     */
    @CallSuper
    protected void onCreate() {

    }


    private EventCallSet eventCallSet = new EventCallSet();

    /**
     * Adds a callback for the events dispatched by this object
     */
    public synchronized void addCallback(EventListenerInterface callback) {
        // A frozen object silently refuses new callbacks with a warning, but removeCallback
        // throws.
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }
        this.eventCallSet.add(callback);
    }

    /**
     * Remove a callback if you are not interested anymore in events from this object
     */
    public synchronized void removeCallback(EventListenerInterface callback) {
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
        }
        this.eventCallSet.remove(callback);
    }


    /**
     * Sends an event to the {@link StateHandler} and notifies the callbacks of this object.
     * Nothing happens if this object is frozen or not bound to a {@link StateHandler}.
     *
     * @param identifier A unique identifier of the state action
     */
    protected void dispatchEvent(final String identifier) {
        if (isFrozen()) {
            return;
        }
        StateHandler stateHandler = getSettingsHandler();
        if (stateHandler != null) {
            stateHandler.dispatchEvent(identifier);
            // Local callbacks are notified only while bound to a StateHandler; with a SettingsList
            // holder, events go nowhere.
            eventCallSet.notifyPropertyChanged(identifier);
        }
    }


    protected final boolean hasFeature(Feature feature) {
        return getProduct().hasFeature(feature);
    }


    public final IMGLYProduct getProduct() {
        if (product != IMGLYProduct.UNKNOWN) {
            return product;
        }
        // If still UNKNOWN and the holder has been collected, this throws a NullPointerException.
        return getSettingsHolder().getProduct();
    }

    protected StateHandler getSettingsHandler() {
        SettingsHolderInterface settingsHolderInterface = getSettingsHolder();
        return settingsHolderInterface instanceof StateHandler ? (StateHandler) settingsHolderInterface : null;
    }

    protected boolean hasStateHandler() {
        return getSettingsHolder() instanceof StateHandler;
    }

    protected SettingsHolderInterface getSettingsHolder() {
        return settingsHolderWeakReference.get();
    }

    @NonNull
    public <StateClass extends StateObservable> StateClass getStateModel(@NonNull Class<StateClass>
                                                                                 stateClass) throws StateUnbindedException {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();

        if (settingsHolder == null) {
            throw new StateUnbindedException();
        }

        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).getStateModel(stateClass);
        }

        // Under a plain holder, Settings come from the holder; other observables fall through
        // below.
        if (Settings.class.isAssignableFrom(stateClass)) {
            return (StateClass) settingsHolder.getSettingsModel((Class) stateClass);
        }

        if (settingsHolder instanceof SettingsList) {
            /*
             Normally if the Holder is a SettingsList then the Settings value should have the StateHandler,
             but if a view binds a model directly by itself then this interaction will occur.
            */

            return ((SettingsList) settingsHolder).getStateModel(stateClass);
        }
        try {
            // Under any other holder, a new unbound, uncached instance is returned each time.
            return stateClass.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // the presenter is not bind so don't ask for remote state values.
        throw new StateUnbindedException();
    }

    @NonNull
    public StateObservable getStateModel(@Nullable String stateClass) throws StateUnbindedException {
        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();

        if (settingsHolder == null) {
            throw new StateUnbindedException();
        }

        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).getStateModel(stateClass);
        }

        // Bound but not to a StateHandler gives null despite the NonNull annotation.
        return null;
    }


    protected boolean hasModelNonDefaultValue(@NonNull String stateClassPath) throws StateUnbindedException {

        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();

        if (settingsHolder == null) {
            throw new StateUnbindedException();
        }

        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).hasModelNonDefaultValues(stateClassPath);
        }

        // Without a StateHandler, models always count as holding default values.
        return false;
    }

    protected boolean hasModelNonDefaultValue(@NonNull Class<? extends Settings<?>> stateClass) throws
            StateUnbindedException {

        SettingsHolderInterface settingsHolder = settingsHolderWeakReference.get();

        if (settingsHolder == null) {
            throw new StateUnbindedException();
        }

        if (settingsHolder instanceof StateHandler) {
            return ((StateHandler) settingsHolder).hasModelNonDefaultValues(stateClass);
        }

        return false;
    }

    public int describeContents() {
        return 0;
    }

    public static class StateUnbindedException extends RuntimeException {
        StateUnbindedException() {
            super("This stateClass model must be attach to a StateHandler before you can call this action");
        }
    }


    /**
     * A set of event listeners.
     *
     * @see CallSet
     */
    private static final class EventCallSet extends CallSet<EventListenerInterface> {
        public void notifyPropertyChanged(String id) {
            // Listeners are called in the set's iteration order on the dispatching thread.
            Iterator<EventListenerInterface> iterator = super.iterator();

            while (iterator.hasNext()) {
                EventListenerInterface stateListener = iterator.next();
                stateListener.onStateChangeEvent(id);
            }
        }
    }
}
