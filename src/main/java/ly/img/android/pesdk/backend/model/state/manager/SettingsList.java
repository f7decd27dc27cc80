/*
 * Keeps one state object per class key, creates each one on first lookup, binds it to this list
 * and, for Settings, records its initial state. An event handler class is looked up by name once,
 * when the class is loaded, and a new instance receives every list built by the product
 * constructor. To pass through a Parcel, the product is written directly and the Settings entries
 * are marshalled into a separate Parcel. Those bytes go into a temporary file, and only the File
 * is sent. The Parcel constructor reads that file back, binds every item, and only then saves
 * their initial states.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

public class SettingsList implements Parcelable, SettingsHolderInterface {
    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel source) {
            return new SettingsList(source);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
    /**
     * Resolved during static initialization, so a failed lookup throws from class loading and
     * makes SettingsList unusable.
     */
    public static final Class<? extends EventHandlerInterface> EVENT_PROCESSOR_CLASS =
            getEventProcessorClass();
    private final IMGLYProduct product;
    protected Map<Class<? extends StateObservable>, StateObservable> settingsList;

    private static Class<? extends EventHandlerInterface> getEventProcessorClass() {
        String[] packageNames = {
                PESDK.getAppResource().getString(R.string.imgly_pesdk_module_package),
                PESDK.getAppContext().getPackageName()};

        // The module package from resources is tried before the app package, and the first class
        // that loads wins; each miss is only logged.
        for (String pName : packageNames) {
            final String classPath = pName + ".IMGLYEvents";
            try {
                return (Class<? extends EventHandlerInterface>) Class.forName(classPath);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        throw new RuntimeException("Could not find class \"" + packageNames[0] + ".PESDKEvents\" \n" +
                "Please add \"proguardFiles getDefaultProguardFile('proguard-android.txt'), 'proguard-rules.pro'\" to " +
                "your build config and try again.\n" +
                "If this is not working add \"-keep " + packageNames[0] + ".PESDKEvents\" to your " +
                "proguard rules"
        );

    }


    /**
     * Create a Settings list
     *
     * @deprecated Please use {@code new PhotoEditorSettingsList()} instead.
     */
    @kotlin.Deprecated(message = "Please use `new PhotoEditorSettingsList()` instead.")
    @Deprecated()
    public SettingsList() {
        this(IMGLYProduct.PESDK);
    }

    /**
     * Create a Settings list with defined product so only classes can added which are compatible with the product.
     *
     * @param product the model must match to the product type.
     */
    protected SettingsList(IMGLYProduct product) {
        this.product = product;

        // A ConcurrentHashMap rejects null keys and values, so every stored entry has both.
        settingsList = new ConcurrentHashMap<Class<? extends StateObservable>, StateObservable>();

        try {
            // The handler is built reflectively with a null StateHandler and given this list.
            // Reflection failures are only logged, so the list still exists without a handler.
            EventHandlerInterface eventHandler = EVENT_PROCESSOR_CLASS
                    .getConstructor(StateHandler.class)
                    .newInstance((StateHandler) null);
            eventHandler.init(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The given map is used as is: its items are not bound here and no event handler is created.
     */
    protected SettingsList(IMGLYProduct product,
                           HashMap<Class<? extends StateObservable>, StateObservable> settingsList) {
        this.product = product;
        this.settingsList = settingsList;
    }

    protected SettingsList(Parcel source) {
        product = (IMGLYProduct) source.readSerializable();


        // This scratch Parcel is recycled after the try on both the success path and the
        // IOException path.
        Parcel in = Parcel.obtain();

        FileInputStream inputStream = null;

        try {
            // A null File means the writer failed to store the bytes, and this is handled like a
            // missing file.
            File settingsFile = (File) source.readSerializable();
            if (settingsFile == null) {
                throw new FileNotFoundException("The settings list was not written");
            }
            inputStream = new FileInputStream(settingsFile);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            // The file is copied in 16384-byte chunks until read returns -1.
            byte[] data = new byte[16384];

            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();

            byte[] settingsListBytes = buffer.toByteArray();
            in.unmarshall(settingsListBytes, 0, settingsListBytes.length);


            // After unmarshall the data position sits at the end of the data, so it must be reset
            // before reading the count.
            in.setDataPosition(0);
            final int size = in.readInt();
            Map<Class<? extends StateObservable>, StateObservable> unpackedSettings =
                    new HashMap<Class<? extends StateObservable>, StateObservable>(size);
            for (int i = 0; i < size; i++) {
                final Class<? extends StateObservable> key =
                        (Class<? extends StateObservable>) in.readSerializable();

                if (key != null) {
                    // Each value is read with its key's class loader, so the Settings subclass can
                    // be found.
                    Settings value = in.readParcelable(key.getClassLoader());
                    unpackedSettings.put(key, value);
                }
            }

            settingsList = new HashMap<Class<? extends StateObservable>, StateObservable>
                    (unpackedSettings);

            // Every item is bound before any initial state is saved, so a Settings that looks up
            // another model during binding finds the restored instance.
            for (StateObservable item : unpackedSettings.values()) {
                item.onBind(this);
            }
            for (StateObservable item : unpackedSettings.values()) {
                if (item instanceof Settings) {
                    ((Settings) item).saveInitState();
                }
            }


            inputStream.close();
        } catch (IOException e) {
            // On any IOException, including a missing file, the list starts empty and later
            // lookups create fresh default models.
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    // Nothing
                }
            }
            settingsList = new HashMap<Class<? extends StateObservable>, StateObservable>();

        }

        in.recycle();
    }

    @WorkerThread
    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    public SettingsList setEventTracker(EventTracker eventTracker) {
        // The tracker is stored under its runtime class, so a second tracker of the same class
        // replaces the first.
        settingsList.put(eventTracker.getClass(), eventTracker);
        eventTracker.onBind(this);

        return this;
    }

    public AssetConfig getConfig() {
        return getSettingsModel(AssetConfig.class);
    }

    public synchronized <StateClass extends Settings> StateClass get(Class<StateClass> StateClass) {
        return getSettingsModel(StateClass);
    }

    public synchronized <StateClass extends Settings> StateClass get(final KClass<StateClass> StateClassKClass) {
        // The Kotlin class is converted to its Java class and then follows the same lookup as the
        // Class overload.
        Class<StateClass> StateClass = JvmClassMappingKt.getJavaClass(StateClassKClass);
        return getSettingsModel(StateClass);
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return product.hasFeature(feature);
    }

    @Override
    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> StateClass) {
        return getStateModel(StateClass);
    }

    /**
     * Returns a setting by a given class
     */
    @NonNull
    public synchronized <StateClass extends StateObservable> StateClass getStateModel(Class<StateClass> StateClass) {
        // The requested class is translated into the class to instantiate and, separately, the key
        // to store it under, so the map key can differ from the requested class.
        Class<? extends StateClass> modelClass = StateHandler.translateClass(StateClass);
        Class<? extends StateObservable> keyClass = StateHandler.translateToClassKey(StateClass);

        if (StateClass == null) {
            return null;
        }
        // On a hit the existing instance is returned, and nothing is rebound or reset.
        StateClass settings = (StateClass) settingsList.get(keyClass);
        if (settings == null) {
            try {
                try {
                    // getConstructor throws NoSuchMethodException instead of returning null, so
                    // the catch branch is what reports a missing public no-argument constructor.
                    if (StateClass.getConstructor() == null) {
                        throw new RuntimeException("StateClass: \"" + modelClass + "\" has no default constructor");
                    }
                } catch (Exception ignored) {
                    throw new RuntimeException("StateClass: \"" + modelClass + "\" has no default constructor");
                }
                settings = modelClass.newInstance();
                // The new instance is stored before onBind, so a lookup of the same key made
                // during binding returns it instead of building another.
                settingsList.put(keyClass, settings);
                settings.onBind(this);
                if (settings instanceof Settings) {
                    ((Settings) settings).saveInitState();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building or binding is logged and rethrown as a
                // RuntimeException, so callers never get null for a missing model.
                throw new RuntimeException("For details of this error see the log output before");
            }
        }
        return settings;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, final int flags) {
        // Only the product travels in the destination Parcel itself; the models travel through the
        // file written below.
        dest.writeSerializable(product);

        Parcel parcel = Parcel.obtain();
        // The count written is the full map size, taken before entries are filtered.
        parcel.writeInt(settingsList.size());
        for (Map.Entry<Class<? extends StateObservable>, StateObservable> entry : settingsList.entrySet()) {
            // Only Settings values with non-null keys are written, so StateObservable entries that
            // are not Settings, such as a tracker, are left out.
            if (entry.getValue() instanceof Settings && entry.getKey() != null) {
                parcel.writeSerializable(entry.getKey());
                parcel.writeParcelable((Settings) entry.getValue(), flags);
            }
        }

        // marshall flattens the scratch Parcel to bytes so they can be stored in a file.
        byte[] settingsListBytes = parcel.marshall();

        File settingsFile = null;
        try {
            // The file is deleted only on process exit; if writing fails, a null file handle is
            // written and the reader starts with an empty list.
            settingsFile = File.createTempFile("settingsFile", "dump");
            settingsFile.deleteOnExit();

            // The finally block closes the stream even if the write fails, and the IOException is
            // still caught below.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(settingsFile));
            try {
                out.write(settingsListBytes);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            settingsFile = null;
        }
        // File is Serializable, so only its path crosses the Parcel; the reader must still be able
        // to reach that temporary file.
        dest.writeSerializable(settingsFile);

        // The scratch Parcel is recycled only after its bytes have been copied out by marshall.
        parcel.recycle();
    }
}
