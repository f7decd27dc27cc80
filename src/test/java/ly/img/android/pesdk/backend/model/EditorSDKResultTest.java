/*
 * Checks the result the editor hands back. IntentHelper writes and reads typed intent extras keyed
 * by Kotlin classes. EditorSDKResult.Builder fills an intent, including legacy path extras, that
 * EditorSDKResult reads back. notifyGallery broadcasts a media-scan intent for each URI its flags
 * pick, which is read from the broadcasts Robolectric's shadow application records.
 */
package ly.img.android.pesdk.backend.model;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import ly.img.android.IMGLYProduct;
import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.kotlin_extension.IntentHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorSDKResultTest {

    private static final Uri SOURCE = Uri.parse("file:///sdcard/source.jpg");
    private static final Uri RESULT = Uri.parse("content://media/result/1");

    /**
     * IntentHelper takes Kotlin classes, so Java classes, including primitive ones like int.class,
     * are mapped with getKotlinClass.
     */
    private static KClass<?> k(Class<?> type) {
        return JvmClassMappingKt.getKotlinClass(type);
    }

    /**
     * Writes the value under the key "id" into a fresh intent and reads it back with the same
     * class, so each assertion below checks that one type's write and read agree.
     */
    private static Object roundTrip(Class<?> type, Object value) {
        Intent intent = new Intent();
        IntentHelper.write(intent, "id", k(type), value);
        return IntentHelper.read(intent, "id", k(type));
    }

    @Test
    public void intentHelperReadsBackEveryTypeItWrites() {
        assertEquals(EditorSDKResult.Status.CANCELED, roundTrip(EditorSDKResult.Status.class, EditorSDKResult.Status.CANCELED));
        assertEquals(SOURCE, roundTrip(Uri.class, SOURCE));
        assertEquals(true, roundTrip(boolean.class, true));
        assertEquals((byte) 4, roundTrip(byte.class, (byte) 4));
        assertEquals((short) 5, roundTrip(short.class, (short) 5));
        assertEquals(6L, roundTrip(long.class, 6L));
        assertEquals('c', roundTrip(char.class, 'c'));
        assertEquals(7, roundTrip(int.class, 7));
        assertEquals(8.5, roundTrip(double.class, 8.5));
        assertEquals(9.5f, roundTrip(float.class, 9.5f));
        // A type with no mapping must throw IllegalArgumentException on write, and reading that
        // type must fail the same way; fail() catches the case where nothing is thrown.
        try {
            IntentHelper.write(new Intent(), "id", k(Object.class), new Object());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            IntentHelper.read(new Intent(), "id", k(Object.class));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void builderWritesWhatAReaderGetsBack() {
        TestSupport.dir();
        EditorSDKResult.Builder builder = new EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_STARTED);
        // changeStatus replaces the status given to the constructor, so the reader sees
        // EXPORT_DONE.
        builder.changeStatus(EditorSDKResult.Status.EXPORT_DONE);
        builder.setSourceUri(SOURCE);
        builder.setResultUri(RESULT);
        builder.setSettingsList(new SettingsList());
        builder.setProduct(IMGLYProduct.PESDK);

        EditorSDKResult result = new EditorSDKResult(builder.getIntent());

        assertEquals(EditorSDKResult.Status.EXPORT_DONE, result.getResultStatus());
        assertEquals(SOURCE, result.getSourceUri());
        assertEquals(RESULT, result.getResultUri());
        // The legacy source extra holds the bare file path taken from the file URI, while the
        // result extra holds the whole content URI string.
        assertEquals("/sdcard/source.jpg", builder.getIntent().getStringExtra(EditorSDKResult.LegacySupport.SOURCE_IMAGE_PATH));
        assertEquals(RESULT.toString(), builder.getIntent().getStringExtra(EditorSDKResult.LegacySupport.RESULT_IMAGE_PATH));
        assertNotNull(result.getSettingsList());
        assertEquals(IMGLYProduct.PESDK, result.getProduct());
    }

    /**
     * Builds a finished result with both URIs, calls notifyGallery with the given flags, and
     * returns the data URI of each broadcast in order, checking that every broadcast is a
     * media-scan intent.
     */
    private static List<Uri> scannedFor(int flags) {
        TestSupport.dir();
        EditorSDKResult.Builder builder = new EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE);
        builder.setSourceUri(SOURCE);
        builder.setResultUri(RESULT);
        // Clearing first keeps broadcasts from earlier calls in the same test out of the returned
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        new EditorSDKResult(builder.getIntent()).notifyGallery(flags);

        List<Uri> scanned = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, intent.getAction());
            scanned.add(intent.getData());
        }
        return scanned;
    }

    @Test
    public void notifyGalleryScansTheUrisItsFlagsName() {
        assertEquals(List.of(SOURCE), scannedFor(EditorSDKResult.UPDATE_SOURCE));
        assertEquals(List.of(RESULT), scannedFor(EditorSDKResult.UPDATE_RESULT));
        // With both flags set, the source is scanned before the result.
        assertEquals(List.of(SOURCE, RESULT), scannedFor(EditorSDKResult.UPDATE_SOURCE | EditorSDKResult.UPDATE_RESULT));
    }
}
