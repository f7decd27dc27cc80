/*
 * Checks SaveSettings on a settings list made as an app would make it: a 40x30 PNG source in the
 * cache, and the export folder out with the prefix out_. The tests cover how the output path and
 * the export format are picked, how a delete-protected source changes the save policy, and when an
 * export is needed. They also check that a parcel round trip keeps the values.
 */
package ly.img.android.pesdk.backend.model.state;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SaveSettingsTest {

    private File source;
    private SettingsList settingsList;
    private SaveSettings saveSettings;

    @Before
    public void setUp() throws Exception {
        // The source is a real PNG, so the AUTO format test can tell the content type apart from a
        // misleading file name.
        source = TestSupport.writeImage(40, 30, Bitmap.CompressFormat.PNG);
        settingsList = TestSupport.settingsFor(source);
        saveSettings = settingsList.get(SaveSettings.class);
    }

    @Test
    public void outputPathIsFolderPrefixAndTimeOrTheGivenFileWithTheFormatsExtension() {
        String generated = saveSettings.generateOutputFilePath();
        // Without an explicit path, the name is the out folder, the out_ prefix, digits and .jpg;
        // a second call must return the same path.
        assertTrue(generated.matches(".*/out/out_\\d+\\.jpg"));
        assertEquals(generated, saveSettings.generateOutputFilePath());

        File explicit = new File(TestSupport.dir(), "new/photo.jpeg");
        // An explicit path keeps its folder and base name, but its extension follows the export
        // format: new/photo.jpeg with PNG becomes new/photo.png, and the folder new is created.
        saveSettings.setOutputFilePath(explicit.getPath());
        saveSettings.setExportFormat(SaveSettings.FORMAT.PNG);
        assertEquals(new File(explicit.getParentFile(), "photo.png").getPath(), saveSettings.generateOutputFilePath());
        assertTrue(explicit.getParentFile().isDirectory());

        // A frozen instance has no output path, so generating one throws with a message starting
        // "Frozen settings has no output file path".
        SaveSettings frozen = new SaveSettings() {
            @Override
            public boolean isFrozen() {
                return true;
            }
        };
        try {
            frozen.generateOutputFilePath();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Frozen settings has no output file path"));
        }
    }

    @Test
    public void explicitFormatIsKeptAndAutoFollowsTheSourcesRealFormat() {
        File pngNamedJpg = new File(TestSupport.dir(), "really_a_png.jpg");
        // Renaming the PNG to a .jpg name makes the extension disagree with the content.
        assertTrue(source.renameTo(pngNamedJpg));
        settingsList.get(LoadSettings.class).setSource(Uri.fromFile(pngNamedJpg));
        StateHandler stateHandler = new StateHandler(settingsList);

        // An explicit JPEG comes back as it was set; with AUTO, the model bound through the
        // handler reports PNG, the format of the content rather than of the name.
        saveSettings.setExportFormat(SaveSettings.FORMAT.JPEG);
        assertEquals(SaveSettings.FORMAT.JPEG, saveSettings.determinedExportFormat());
        saveSettings.setExportFormat(SaveSettings.FORMAT.AUTO);
        assertEquals(SaveSettings.FORMAT.PNG, stateHandler.getStateModel(SaveSettings.class).determinedExportFormat());
    }

    @Test
    public void deleteProtectedSourceTurnsReturningPoliciesIntoKeepingOnes() {
        // With a delete-protected source, each RETURN policy is swapped for its KEEP_SOURCE
        // counterpart, while the render-nothing policy stays as set.
        settingsList.get(LoadSettings.class).setDeleteProtectedSource(true);

        saveSettings.setSavePolicy(SaveSettings.SavePolicy.RETURN_ALWAYS_ONLY_OUTPUT);
        assertEquals(SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT, saveSettings.getSavePolicy());
        saveSettings.setSavePolicy(SaveSettings.SavePolicy.RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY);
        assertEquals(SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY, saveSettings.getSavePolicy());
        saveSettings.setSavePolicy(SaveSettings.SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST);
        assertEquals(SaveSettings.SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST, saveSettings.getSavePolicy());
    }

    @Test
    public void exportIsNecessaryByPolicyAndByChanges() {
        StateHandler stateHandler = new StateHandler(settingsList);
        // With no edits, an export is needed exactly for the policies whose names contain ALWAYS;
        // the policy name is the assert message, so a failure shows which policy broke.
        for (SaveSettings.SavePolicy policy : SaveSettings.SavePolicy.values()) {
            saveSettings.setSavePolicy(policy);
            boolean always = policy.name().contains("ALWAYS");
            assertEquals(policy.name(), always, saveSettings.isExportNecessary());
        }

        // Changing the aspect through the handler counts as an edit, so the IF_NECESSARY policy
        // now needs an export, while the render-nothing policy still does not.
        stateHandler.getStateModel(TransformSettings.class).setAspectConfig(new TransformSettings.AspectConfig(4, 3));

        saveSettings.setSavePolicy(SaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY);
        assertTrue(saveSettings.isExportNecessary());
        saveSettings.setSavePolicy(SaveSettings.SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST);
        assertFalse(saveSettings.isExportNecessary());
    }

    @Test
    public void parcelRoundTripKeepsTheValues() {
        // The true flag reads back as isAlwaysUseImgLyEncoder, and the render-nothing policy shows
        // up after the read as isExportNecessary returning false.
        saveSettings.setJpegQuality(33, true).setSavePolicy(SaveSettings.SavePolicy.RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST);
        saveSettings.setExportFormat(SaveSettings.FORMAT.PNG).setExportPrefix("p_");
        Parcel parcel = Parcel.obtain();
        saveSettings.writeToParcel(parcel, 0);
        // The position goes back to 0 so that createFromParcel reads from the start of what was
        // written.
        parcel.setDataPosition(0);

        SaveSettings read = SaveSettings.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(33, read.getJpegQuality());
        assertTrue(read.isAlwaysUseImgLyEncoder());
        assertEquals(SaveSettings.FORMAT.PNG, read.getExportFormat());
        assertFalse(read.isExportNecessary());
        // The exif mode is never set here, yet after the read it must not be null.
        assertTrue(read.getExifMode() != null);
    }
}
