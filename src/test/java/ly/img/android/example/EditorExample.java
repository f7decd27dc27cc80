/*
 * Plays the host app end to end under Robolectric. It makes a settings list pointing at a source
 * image and an export folder, starts ImgLyActivity for a result through an ImgLyIntent, and builds
 * the editor activity that was started. It then replaces the save-result handler with one that
 * stores an EditorSDKResult. The test pumps the main looper until that result is set, then prints
 * the status, the source and the exported file's pixel size.
 */
package ly.img.android.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.PESDK;
import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.ui.activity.ImgLyIntent;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part, with Robolectric as the host: launches the editor on an image and exports it.
 * Run it with {@code mvn -B -q test -Dtest=EditorExample -Dexample.source=photo.jpg}.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorExample {

    @Test
    public void run() throws Exception {
        PESDK.init(RuntimeEnvironment.getApplication());
        String given = System.getProperty("example.source");
        // With no example.source property, a 640x480 JPEG is written to the cache; a given path is
        // made absolute so Uri.fromFile gets a full path.
        File source = given != null ? new File(given).getAbsoluteFile() : TestSupport.writeImage(640, 480, Bitmap.CompressFormat.JPEG);

        SettingsList settingsList = new SettingsList();
        settingsList.get(LoadSettings.class).setSource(Uri.fromFile(source));
        // Exports land in target/example-output, relative to the working folder, and are named
        // with the edited_ prefix.
        settingsList.get(SaveSettings.class).setExportDir(new File("target/example-output").getAbsolutePath()).setExportPrefix("edited_");

        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        ImgLyIntent.create(new Intent(app, ImgLyActivity.class), ImgLyActivity.class)
            .setSettingsList(settingsList)
            .startActivityForResult(app, 1);
        // Robolectric records started activities instead of launching them, so the intent recorded
        // on the host's shadow is taken and built into a running editor.
        ImgLyActivity editor = Robolectric.buildActivity(ImgLyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        AtomicReference<EditorSDKResult> result = new AtomicReference<>();
        // The callback builds a result with EXPORT_DONE and both URIs and sets it in an
        // AtomicReference, so the waiting test thread sees the value.
        editor.getStateHandler().getStateModel(SaveSettings.class).saveResult((stateHandler, sourceUri, outputUri) -> {
            EditorSDKResult.Builder builder = new EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE);
            builder.setSourceUri(sourceUri);
            builder.setResultUri(outputUri);
            result.set(new EditorSDKResult(builder.getIntent()));
        });
        TestSupport.waitFor(() -> result.get() != null);

        String output = result.get().getResultUri().getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output, bounds);
        System.out.println("status: " + result.get().getResultStatus());
        System.out.println("source: " + result.get().getSourceUri());
        System.out.println("output: " + output + " (" + bounds.outWidth + " x " + bounds.outHeight + ")");
    }
}
