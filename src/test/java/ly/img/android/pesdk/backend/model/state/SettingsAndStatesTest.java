/*
 * Checks the settings list, the state handler bound to it and the models they share: lookup by
 * Java and Kotlin class, and parcelling of a list and of a single model. It also covers event
 * dispatch to the tracker and to per-model callbacks, product checks, frozen models and tracking
 * of non-default values. Last come ProgressState's de-duplicated events and main-thread progress,
 * and the arithmetic of LevelProgress. Each test gets a fresh list whose tracker records every
 * dispatched event name.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.LevelProgress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndStatesTest {

    private SettingsList settingsList;
    private TestSupport.Events tracker;

    @Before
    public void setUp() {
        TestSupport.dir();
        settingsList = new SettingsList();
        tracker = new TestSupport.Events();
        settingsList.setEventTracker(tracker);
    }

    /**
     * Writes a parcelable and reads it back from position 0 with the given creator, recycling the
     * parcel even when the read throws. The creator may be of another type, which the
     * misaligned-parcel test relies on.
     */
    private static <T> T parcelled(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        try {
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void settingsListKeepsItsModelsAndSurvivesAParcel() {
        SaveSettings saveSettings = settingsList.get(SaveSettings.class);
        // Java and Kotlin class lookups return the same instance, and the config is the
        // AssetConfig model itself.
        assertSame(saveSettings, settingsList.get(JvmClassMappingKt.getKotlinClass(SaveSettings.class)));
        assertSame(settingsList.getConfig(), settingsList.getSettingsModel(AssetConfig.class));
        saveSettings.setJpegQuality(42);

        SettingsList read = parcelled(settingsList, SettingsList.CREATOR);

        // The read list holds new model instances that carry the same values and product.
        assertNotSame(saveSettings, read.get(SaveSettings.class));
        assertEquals(42, read.get(SaveSettings.class).getJpegQuality());
        assertEquals(IMGLYProduct.PESDK, read.getProduct());
        // The tracker is not parcelled: a handler of the read list does not reach it.
        new StateHandler(read).getStateModel(ProgressState.class).notifyExportStart();
        assertTrue(tracker.events.isEmpty());
    }

    @Test
    public void settingsListThatCannotBeDumpedKeepsTheParcelAligned() {
        // Moving the JVM temp folder away means the list cannot be dumped while it is written; the
        // rename back in finally restores the folder even if the write throws.
        settingsList.get(SaveSettings.class).setJpegQuality(42);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        File away = new File(tmp.getPath() + ".away");
        assertTrue(tmp.renameTo(away));
        Parcel parcel = Parcel.obtain();
        try {
            settingsList.writeToParcel(parcel, 0);
        } finally {
            assertTrue(away.renameTo(tmp));
        }
        // An int written after the list checks that the reader stops exactly where the writer did.
        // It must read back as 7, and the read list falls back to the default JPEG quality of 80
        // instead of 42.
        parcel.writeInt(7);
        parcel.setDataPosition(0);

        SettingsList read = SettingsList.CREATOR.createFromParcel(parcel);

        assertEquals(7, parcel.readInt());
        assertEquals(80, read.get(SaveSettings.class).getJpegQuality());
        parcel.recycle();
    }

    @Test
    public void eventsReachTheHandlerListenersAndTheCallbacks() {
        SaveSettings saveSettings = settingsList.get(SaveSettings.class);
        saveSettings.setJpegQuality(50);
        // Before any StateHandler is made on the list, setting a value sends no event.
        assertTrue("a plain settings list dispatches nothing", tracker.events.isEmpty());

        StateHandler stateHandler = new StateHandler(settingsList);
        List<String> callbacks = new ArrayList<>();
        EventListenerInterface callback = callbacks::add;
        saveSettings.addCallback(callback);
        // Only the set made while the callback was registered reaches it; the tracker sees both
        // sets made after the handler was bound.
        saveSettings.setJpegQuality(60);
        saveSettings.removeCallback(callback);
        saveSettings.setJpegQuality(70);

        // The handler returns the very model the list made, so both share one state.
        assertSame(saveSettings, stateHandler.getStateModel(SaveSettings.class));
        assertEquals(List.of(SaveSettings.Event.JPEG_QUALITY), callbacks);
        assertEquals(List.of(SaveSettings.Event.JPEG_QUALITY, SaveSettings.Event.JPEG_QUALITY), tracker.events);
    }

    @Test
    public void stateOfAnotherProductCannotBeBound() {
        try {
            // Binding the list with the product UNKNOWN throws, with a message starting "Mixed
            // Settings".
            new StateHandler(IMGLYProduct.UNKNOWN, settingsList);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Mixed Settings"));
        }
    }

    @Test
    public void frozenStateTakesNoCallbacks() {
        LoadSettings frozen = new LoadSettings() {
            @Override
            public boolean isFrozen() {
                return true;
            }
        };
        // A frozen model accepts addCallback without error, but the callback must never fire, and
        // removeCallback on it throws.
        frozen.addCallback(event -> fail());
        try {
            frozen.removeCallback(event -> fail());
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void nonDefaultValuesAreTheChangesSinceTheModelWasMade() {
        StateHandler stateHandler = new StateHandler(settingsList);
        // A model can also be named by its class name string, and no model has changed right after
        // the handler is made.
        assertFalse(stateHandler.hasModelNonDefaultValues("ly.img.android.pesdk.backend.model.state.FilterSettings"));
        assertFalse(stateHandler.hasModelNonDefaultValues(TransformSettings.class));

        // Setting the aspect makes TransformSettings report non-default values, while
        // LayerListSettings stays at its defaults.
        stateHandler.getStateModel(TransformSettings.class).setAspectConfig(new TransformSettings.AspectConfig(1, 1));

        assertTrue(stateHandler.hasModelNonDefaultValues(TransformSettings.class));
        assertFalse(stateHandler.hasModelNonDefaultValues(LayerListSettings.class));
    }

    @Test
    public void progressStateSendsEachChangeOnceAndProgressOnTheMainThread() throws Exception {
        ProgressState progressState = new StateHandler(settingsList).getStateModel(ProgressState.class);
        // Repeating the same busy state, or repeating export start or finish, sends one event
        // each, as the expected list shows: busy, idle, start, progress, finish.
        progressState.setPreviewBusy(true);
        progressState.setPreviewBusy(true);
        progressState.setPreviewBusy(false);
        progressState.notifyExportStart();
        progressState.notifyExportStart();
        float[] reported = {-1};
        progressState.setOnResultSaveProgressCallback(percent -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            reported[0] = percent;
        });
        // Progress is set from a worker thread, and the callback asserts that it runs on the main
        // looper, so the test pumps the looper until the callback stores a value.
        Thread worker = new Thread(() -> progressState.setExportProgress(0, 4, 2));
        worker.start();
        worker.join();
        TestSupport.waitFor(() -> reported[0] >= 0);
        progressState.notifyExportFinish();
        progressState.notifyExportFinish();

        // The arguments 0, 4, 2 report 0.5, that is step 2 of 4 at level 0, and after finish the
        // progress reads 0.
        assertEquals(0.5f, reported[0], 1e-6);
        assertEquals(List.of(ProgressState.Event.PREVIEW_BUSY, ProgressState.Event.PREVIEW_IDLE,
            ProgressState.Event.EXPORT_START, ProgressState.Event.EXPORT_PROGRESS, ProgressState.Event.EXPORT_FINISH),
            tracker.events);
        assertEquals(0f, progressState.getExportProgress(), 0);
    }

    @Test
    public void levelProgressRefinesTheStepOfTheLevelAbove() {
        LevelProgress progress = new LevelProgress();
        // Level 0 at step 1 of 4 starts at 0.25, with steps 0.25 wide; level 1 at step 1 of 2 adds
        // half a step: 0.25 + 0.5 × 0.25 = 0.375.
        progress.setLevelProgress(0, 4, 1);
        progress.setLevelProgress(1, 2, 1);
        assertEquals(0.375f, progress.getProgressF(), 1e-6);
        // Moving level 0 to step 3 of 4 gives exactly 0.75, so the finer level no longer adds to
        // it.
        progress.setLevelProgress(0, 4, 3);
        assertEquals(0.75f, progress.getProgressF(), 1e-6);
        progress.reset();
        assertEquals(0f, progress.getProgressF(), 0);
    }

    @Test
    public void misalignedParcelFailsLoudly() {
        try {
            // Reading a LoadSettings parcel with the SaveSettings creator must throw instead of
            // returning a model filled with the wrong data.
            parcelled(settingsList.get(LoadSettings.class), SaveSettings.CREATOR);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
