/*
 * Checks the headless export path that SaveSettings starts with saveResult, and the export stack
 * it runs. The export helper starts a save, waits for its callback and returns the source and
 * output URIs. The tests then decode the output to check its size and EXIF, and check the export
 * mode and tracked events afterwards. The last test loads the export stack's operation classes
 * from resources and shows that rendering in video format fails without a video saver.
 */
package ly.img.android.pesdk.backend.operator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import ly.img.android.TestSupport;
import ly.img.android.R;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxOperator;
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation;
import ly.img.android.pesdk.utils.ResourceUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Starts an export and blocks until the result callback has stored both URIs; index 0 is the
     * source and index 1 is the written output. The callback asserts that it runs on the main
     * looper, so a result delivered from a worker thread fails the test.
     */
    private static Uri[] export(SaveSettings saveSettings, ProgressState.OnResultSaveProgress progress) throws Exception {
        AtomicReference<Uri[]> result = new AtomicReference<>();
        saveSettings.saveResult((stateHandler, source, output) -> {
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            result.set(new Uri[]{source, output});
        }, progress);
        // Polling the reference stands in for joining the export, because saveResult returns
        // before the file is written.
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void headlessExportWritesTheSourceAsImage() throws Exception {
        // A 120 by 80 JPEG carrying a known EXIF make lets the test tell whether the export keeps
        // the size and copies the metadata.
        File source = TestSupport.writeImage(120, 80, Bitmap.CompressFormat.JPEG);
        ExifInterface sourceExif = new ExifInterface(source.getPath());
        sourceExif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        sourceExif.saveAttributes();
        SettingsList settingsList = TestSupport.settingsFor(source);
        TestSupport.Events events = new TestSupport.Events();
        settingsList.setEventTracker(events);
        SaveSettings saveSettings = settingsList.get(SaveSettings.class);
        // Starts at -1 so that the later check that it is at least 0 proves the progress listener
        // was called at least once.
        float[] progress = {-1};

        Uri[] result = export(saveSettings, percent -> progress[0] = percent);

        assertEquals(Uri.fromFile(source), result[0]);
        Bitmap output = BitmapFactory.decodeFile(result[1].getPath());
        assertEquals(120, output.getWidth());
        assertEquals(80, output.getHeight());
        assertEquals("Maker", new ExifInterface(result[1].getPath()).getAttribute(ExifInterface.TAG_MAKE));
        assertTrue(progress[0] >= 0);
        // Export mode must be off again once the result has arrived.
        assertFalse(saveSettings.isInExportMode());
        assertTrue(events.events.contains(ProgressState.Event.EXPORT_START));
        assertTrue(events.events.contains(ProgressState.Event.EXPORT_FINISH));
        assertTrue(events.events.contains(SaveSettings.Event.EXPORT_DONE));
        // The watermark layer of the export stack asks for a redraw once its art is loaded.
        assertTrue(events.events.contains(EditorShowState.Event.PREVIEW_DIRTY));
    }

    @Test
    public void nativeEncoderWritesChunkedJpegWithUprightExif() throws Exception {
        // EXIF orientation 6 marks an image stored rotated by 90 degrees, so a 200 by 150 source
        // should come out upright as 150 by 200 with orientation reset to 1.
        File source = TestSupport.writeImage(200, 150, Bitmap.CompressFormat.JPEG);
        ExifInterface sourceExif = new ExifInterface(source.getPath());
        sourceExif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        sourceExif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        sourceExif.saveAttributes();
        SaveSettings saveSettings = TestSupport.settingsFor(source).get(SaveSettings.class);
        saveSettings.setJpegQuality(90, true);

        Uri[] result = export(saveSettings, null);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header size and skips decoding the pixels, which is enough to check that
        // width and height were swapped.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result[1].getPath(), options);
        assertEquals(150, options.outWidth);
        assertEquals(200, options.outHeight);
        ExifInterface exif = new ExifInterface(result[1].getPath());
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        // The make tag must survive even though the orientation tag was rewritten.
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void smallImageIsCompressedInOneChunkThroughTheDeprecatedSaveOfAHandler() throws Exception {
        File source = TestSupport.writeImage(40, 30, Bitmap.CompressFormat.JPEG);
        // Goes through a StateHandler and the older saveImage entry rather than saveResult, with a
        // 40 by 30 image small enough to be compressed in one chunk.
        StateHandler stateHandler = new StateHandler(TestSupport.settingsFor(source));
        SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
        saveSettings.setJpegQuality(90, true);
        AtomicReference<Uri> output = new AtomicReference<>();

        saveSettings.saveImage((handler, sourceUri, outputUri) -> output.set(outputUri));
        TestSupport.waitFor(() -> output.get() != null);

        Bitmap bitmap = BitmapFactory.decodeFile(output.get().getPath());
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    @Test
    public void exportStackIsLoadedFromNestedArraysAndHasNoVideoSaver() throws Exception {
        TestSupport.dir();
        // The nested resource arrays must flatten to exactly these three classes, in this order:
        // load, then watermark, then save.
        assertArrayEquals(new Class[]{RoxLoadOperation.class, RoxWatermarkOperation.class, RoxSaveOperation.class},
            ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, RoxOperation.class));
        try {
            // The same entries checked against Settings as their required type must raise a
            // RuntimeException.
            ResourceUtils.recursiveClassArrayLoad(R.array.imgly_operator_export_stack, Settings.class);
            fail();
        } catch (RuntimeException expected) {
        }

        StateHandler stateHandler = new StateHandler(TestSupport.settingsFor(TestSupport.writeImage(40, 30, Bitmap.CompressFormat.PNG)));
        SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
        // Switching to video format makes the export stack need a video saver, and this stack has
        // none.
        saveSettings.setExportFormat(SaveSettings.FORMAT.VIDEO);
        RoxOperator operator = new RoxOperator(stateHandler, true);
        operator.setExportOperations(saveSettings.getExportOperatorClasses());
        try {
            // Rendering, rather than building the operator or setting its operations, is the step
            // expected to throw.
            operator.render(false);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("no video saver"));
        }
    }
}
