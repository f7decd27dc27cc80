/*
 * Shared helpers for the Robolectric tests. Most of them go through dir(), which starts the SDK
 * against the Robolectric application before any state is touched. They write solid-colour source
 * images to the app cache, build settings lists for those images, and pump the main looper while
 * waiting on work from other threads. Events records each state event name a settings list
 * dispatches, and ProbeLayer is a GL layer that only counts its glSetup calls.
 */
package ly.img.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.img.android.pesdk.backend.layer.base.GlLayer;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.EventTracker;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.models.Requested;
import ly.img.android.pesdk.utils.ThreadUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the app's init, source images and waiting for work of other threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Calls PESDK.init on every call, so any helper that needs the SDK ready calls this first; it
     * returns the app cache folder as the place for test files.
     */
    public static File dir() {
        PESDK.init(RuntimeEnvironment.getApplication());
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    public static File writeImage(int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 140, 200));
        // The name holds the size and format, so images of different sizes do not overwrite each
        // other, while the same size and format reuse one file. For example, 640x480 JPEG gives
        // source_640x480.jpeg.
        File file = new File(dir(), "source_" + width + "x" + height + "." + format.name().toLowerCase());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only to lossy formats such as JPEG.
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /**
     * A settings list as an app makes it: the source and the export folder and prefix set.
     */
    public static SettingsList settingsFor(File source) {
        // Starts the SDK before the settings list is made.
        dir();
        SettingsList settingsList = new SettingsList();
        settingsList.get(LoadSettings.class).setSource(Uri.fromFile(source));
        settingsList.get(SaveSettings.class).setExportDir(new File(dir(), "out").getAbsolutePath()).setExportPrefix("out_");
        return settingsList;
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall time with an AssertionError, so a hung test fails
        // instead of blocking.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the main looper runs the tasks other threads posted to it; the short sleep
            // lets those threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static class Events extends EventTracker {
        public final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onStateChangeEvent(String event) {
            events.add(event);
        }
    }

    public static Requested request(float width, float height) {
        return new Requested(MultiRect.obtain(0f, 0f, width, height), Transformation.obtain(), 1f);
    }

    /**
     * Drops every GL render hold a former test left.
     */
    public static void releaseAllGlHolds() {
        // saveReleaseGlRender returns early at zero holds, so extra calls do nothing; ten calls
        // clear up to ten leftover holds.
        for (int i = 0; i < 10; i++) {
            ThreadUtils.saveReleaseGlRender();
        }
    }

    /**
     * A layer that counts its GL setups.
     */
    public static class ProbeLayer extends GlLayer {
        public int setups = 0;

        public ProbeLayer(StateHandler stateHandler) {
            super(stateHandler);
        }

        @Override
        public boolean glSetup() {
            // Counts each setup and reports success, so tests can see when the base class runs
            // setup again.
            setups++;
            return true;
        }

        @Override
        protected void onDrawLayer(Requested requested) {
        }

        @Override
        public boolean isRelativeToCrop() {
            return false;
        }

        @Override
        public void setImageRect(Rect rect) {
        }
    }
}
