package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A parcelable state that knows whether its values differ from those it was created with.
 */
public abstract class Settings<E extends Enum> extends StateObservable<E> implements Parcelable {
    private byte[] initState = null;

    public Settings() {
        super();
    }

    protected Settings(Parcel in) {
        super(in);
    }

    /**
     * Keeps the parcel bytes of the current values as the initial state.
     */
    public void saveInitState() {
        // Until this runs, hasNonDefaults returns false. Calling it again moves the baseline to
        // the current values.
        initState = currentState();
    }

    /**
     * @return true if the current values differ from the saved initial state (false without one)
     */
    public boolean hasNonDefaults() {
        // Compares the marshalled bytes, so any field writeToParcel writes counts as a change.
        return initState != null && !Arrays.equals(initState, currentState());
    }

    private byte[] currentState() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            // Recycled in finally, so the parcel is given back even when writeToParcel throws.
            parcel.recycle();
        }
    }
}
