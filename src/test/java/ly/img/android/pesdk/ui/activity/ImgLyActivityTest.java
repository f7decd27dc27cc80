/*
 * Drives ImgLyActivity through Robolectric to check how it reads its settings, hands out themed
 * contexts and inflaters, routes activity results, and ties the preview, GL holds and export to
 * its lifecycle. Each test starts the activity from an intent built by the editor helper, which
 * carries the settings list for an 80 by 60 PNG made in setUp. Later tests walk the controller
 * through create, start, resume, pause, stop and destroy in a fixed order, and check the state
 * between these steps.
 */
package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.HttpResponseCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.views.EditorPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImgLyActivityTest {

    private SettingsList settingsList;
    private File source;

    @Before
    public void setUp() throws Exception {
        source = TestSupport.writeImage(80, 60, Bitmap.CompressFormat.PNG);
        settingsList = TestSupport.settingsFor(source);
        TestSupport.releaseAllGlHolds();
    }

    /**
     * Returns the controller without creating the activity, so each test picks which lifecycle
     * steps to run.
     */
    private ActivityController<ImgLyActivity> editor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgLyActivity.class);
        return Robolectric.buildActivity(ImgLyActivity.class,
            ImgLyIntent.create(intent, ImgLyActivity.class).setSettingsList(settingsList).intent);
    }

    @Test
    public void editorReadsItsSettingsFromTheIntent() {
        ImgLyActivity activity = editor().create().get();

        // The load source must be the file written in setUp, which shows the settings list came
        // through the intent.
        assertEquals(Uri.fromFile(source), activity.getStateHandler().getStateModel(LoadSettings.class).getSource());
        assertNotNull(activity.getConfig());
        assertNotNull(HttpResponseCache.getInstalled());

        // Creating the activity without an intent succeeds; the failure only appears when the
        // state handler is first asked for.
        ImgLyActivity withoutSettings = Robolectric.buildActivity(ImgLyActivity.class).create().get();
        try {
            withoutSettings.getStateHandler();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Editor Started without Intent"));
        }
    }

    @Test
    public void styledInflatersAndContextsComeOnlyFromEditorContexts() {
        ImgLyActivity activity = editor().create().get();
        // Setting the activity theme must also change the theme that ImageSource reports.
        activity.setTheme(android.R.style.Theme_Material);

        assertEquals(android.R.style.Theme_Material, ImageSource.getTheme());
        // A theme of 0 yields the activity's own inflater rather than a new one.
        assertSame(activity.getInflater(), ImgLyActivity.getStyledInflater(activity, 0));
        ImgLyActivity.ImgLyContextThemeWrapper styled = ImgLyActivity.createStyledContext(activity, android.R.style.Theme_Black);
        // A styled context made from the activity shares its state handler and, until a new theme
        // is applied, its inflater.
        assertSame(activity.getStateHandler(), styled.getStateHandler());
        assertSame(activity.getInflater(), ImgLyActivity.getInflater(styled));
        // Asking for an inflater with an explicit theme yields a new instance.
        assertNotSame(activity.getInflater(), ImgLyActivity.createStyledInflater(styled, android.R.style.Theme_Black));
        try {
            // Only editor contexts can be styled; the plain application context is refused with an
            // IllegalArgumentException.
            ImgLyActivity.getStyledContext(RuntimeEnvironment.getApplication());
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Context needs to be an ImgLyContext", expected.getMessage());
        }
    }

    @Test
    public void activityResultsReachTheirCallbackOnce() {
        ImgLyActivity activity = editor().create().get();
        AtomicReference<Integer> result = new AtomicReference<>();
        // This callback fails the test if it is ever reached, so only the pick request's callback
        // may receive the result.
        activity.getActivityResult(new Intent(Intent.ACTION_VIEW), (resultCode, data) -> fail());
        activity.getActivityResult(new Intent(Intent.ACTION_PICK), (resultCode, data) -> result.set(resultCode));

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The pick request, made second, carries request code 1, and the result is delivered
        // against that intent.
        assertEquals(1, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());

        assertEquals(Integer.valueOf(Activity.RESULT_OK), result.get());
    }

    @Test
    public void previewAndGlRenderFollowTheActivityLifecycle() {
        ActivityController<ImgLyActivity> controller = editor().create().start();
        ImgLyActivity activity = controller.get();
        // A plain EditorPreview is set as content so that resuming can register it as the current
        // preview display.
        EditorPreview preview = new EditorPreview(activity);
        activity.setContentView(preview);
        EditorShowState showState = activity.getStateHandler().getStateModel(EditorShowState.class);
        TestSupport.ProbeLayer layer = new TestSupport.ProbeLayer(activity.getStateHandler());
        // Drawing once before resume sets the probe layer up, so the false check after resume
        // shows that its setup was reset.
        layer.glDrawLayer(TestSupport.request(80, 60));

        controller.resume().visible();
        assertSame(preview, showState.getCurrentPreviewDisplay());
        assertSame(preview, activity.getEditorPreview());
        // The hold taken on resume made a new GL context.
        assertFalse(layer.isSetupDone());
        layer.glDrawLayer(TestSupport.request(80, 60));

        controller.pause().stop();
        // Stopping dropped the last hold, which released the context.
        assertFalse(layer.isSetupDone());

        // Running the lifecycle again after finish must end with the preview display cleared on
        // destroy.
        controller.start().resume();
        activity.finish();
        controller.pause().stop().destroy();
        assertNull(showState.getCurrentPreviewDisplay());
    }

    @Test
    public void exportThroughThePreviewIsHeldWhilePausedAndEndsWithTheCallback() throws Exception {
        // The activity is resumed and then paused before the export starts, so the export begins
        // while no preview is active.
        ActivityController<ImgLyActivity> controller = editor().create().start().resume().visible();
        ImgLyActivity activity = controller.get();
        activity.setContentView(new EditorPreview(activity));
        controller.pause();
        SaveSettings saveSettings = activity.getStateHandler().getStateModel(SaveSettings.class);
        AtomicReference<Uri> output = new AtomicReference<>();

        saveSettings.saveResult((stateHandler, sourceUri, outputUri) -> output.set(outputUri));
        // The sleep gives the export time to run; it should still be waiting, because the activity
        // is paused.
        Thread.sleep(200);
        assertTrue(saveSettings.isInExportMode());

        // Resuming releases the held export, which then finishes and calls back with a non-empty
        // output file.
        controller.resume();
        TestSupport.waitFor(() -> output.get() != null);
        assertTrue(new File(output.get().getPath()).length() > 0);
        assertFalse(saveSettings.isInExportMode());
    }
}
