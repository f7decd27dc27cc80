package ly.img.android;

import android.content.Context;
import android.content.res.Resources;

/**
 * Holds the application context of the hosting app; the app calls {@link #init(Context)} once.
 */
public class IMGLY {
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so no Activity is held.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResource() {
        return appContext.getResources();
    }
}
