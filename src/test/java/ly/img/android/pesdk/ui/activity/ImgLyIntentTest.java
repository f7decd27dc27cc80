/*
 * Checks how ImgLyIntent starts the editor from an activity, a platform fragment or a support
 * fragment, with a request code or a broadcast name. It also checks how runtime permission
 * requests gate that start. HostActivity forwards permission results to PermissionRequest and
 * records whether the grant or the denial callback fired. The answer helper then answers the
 * system permission request on its behalf. The last test writes an intent with its settings to a
 * Parcel and reads it back.
 */
package ly.img.android.pesdk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ly.img.android.TestSupport;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.ui.utils.PermissionRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImgLyIntentTest {

    /**
     * The single permission that the permission tests request and answer.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * The app's activity: it forwards permission results and hears their outcome.
     */
    public static class HostActivity extends Activity implements PermissionRequest.Response {
        /**
         * Null until a permission callback runs; afterwards it is "granted" or "denied".
         */
        String outcome = null;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Hands the result to PermissionRequest, which decides whether to call
            // permissionGranted or permissionDenied.
            PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void permissionGranted() {
            outcome = "granted";
        }

        @Override
        public void permissionDenied() {
            outcome = "denied";
        }
    }

    private SettingsList settingsList;
    private HostActivity host;

    @Before
    public void setUp() {
        TestSupport.dir();
        settingsList = new SettingsList();
        // setup() takes the host through its whole startup lifecycle, so it can start activities
        // and request permissions.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private ImgLyIntent editorIntent() {
        // Builds a fresh editor intent for each call, all sharing this test's settings list.
        return ImgLyIntent.create(new Intent(host, ImgLyActivity.class), ImgLyActivity.class).setSettingsList(settingsList);
    }

    /**
     * Checks that exactly the camera permission was requested, then feeds the result back as the
     * system would, using the request's own code.
     */
    private void answerPermissionRequest(Activity activity, int grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system's permission dialog is the only activity started so far.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(CAMERA[0], request.requestedPermissions[0]);
        // The grant value decides the outcome: PERMISSION_GRANTED leads to permissionGranted,
        // anything else to the denial path.
        activity.onRequestPermissionsResult(request.requestCode, CAMERA, new int[]{grant});
    }

    @Test
    public void twoArgumentStartLaunchesTheEditorForResult() {
        // Without a permission array, the editor starts at once with request code 7.
        editorIntent().startActivityForResult(host, 7);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(ImgLyActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void missingPermissionIsRequestedAndTheEditorStartsOnlyAfterTheGrant() {
        editorIntent().startActivityForResult(host, 3, CAMERA);

        answerPermissionRequest(host, PackageManager.PERMISSION_GRANTED);

        assertEquals("granted", host.outcome);
        // The editor is started only after the grant is answered, and it keeps request code 3.
        assertEquals(3, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void deniedPermissionReachesTheResponseAndStartsNothing() {
        editorIntent().startActivityForBroadcast(host, "done", CAMERA);

        answerPermissionRequest(host, PackageManager.PERMISSION_DENIED);

        assertEquals("denied", host.outcome);
        // A denial leaves nothing else started after the permission dialog.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void fragmentsStartTheEditorThroughTheirHost() {
        Fragment fragment = new Fragment();
        host.getFragmentManager().beginTransaction().add(fragment, "app").commitNow();
        // An empty permission array skips the request, and the platform fragment starts the editor
        // through its host activity.
        editorIntent().startActivityForResult(fragment, 5, new String[0]);
        assertEquals(ImgLyActivity.class.getName(),
            shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

        FragmentActivity supportHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        android.support.v4.app.Fragment supportFragment = new android.support.v4.app.Fragment();
        // The support transaction is committed and then run with executePendingTransactions, so
        // the fragment is attached before it starts the editor.
        supportHost.getSupportFragmentManager().beginTransaction().add(supportFragment, "support").commit();
        supportHost.getSupportFragmentManager().executePendingTransactions();
        editorIntent().startActivityForResult(supportFragment, 6, new String[0]);
        assertEquals(ImgLyActivity.class.getName(),
            shadowOf(supportHost).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void broadcastNameAndDefaultPermissionReachTheEditor() {
        editorIntent().startActivityForBroadcast(host, "ly.img.RESULT", new String[0]);
        Intent started = shadowOf(host).getNextStartedActivity();

        // Creates the editor from the intent the host started, to read the values it carried.
        ImgLyActivity editor = Robolectric.buildActivity(ImgLyActivity.class, started).create().get();

        assertEquals("ly.img.RESULT", editor.getImgLyIntent().getBroadcastName());
        // No permission name was given, so the editor reports this default broadcast permission.
        assertEquals("ly.img.sdk.RECEIVE_RESULT_PERMISSION", editor.getImgLyIntent().getBroadcastPermissionName());
    }

    @Test
    public void parcelRoundTripKeepsTheIntentAndItsSettings() {
        // Changes one setting from its default so the round trip can show that settings are
        // carried along.
        settingsList.get(LoadSettings.class).setDeleteProtectedSource(true);
        Parcel parcel = Parcel.obtain();
        editorIntent().writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);

        ImgLyIntent read = ImgLyIntent.CREATOR.createFromParcel(parcel);

        assertEquals(ImgLyActivity.class, read.activityClass);
        assertTrue(read.internal_getSettingsList().get(LoadSettings.class).isDeleteProtectedSource());
        // Returns the parcel to the platform pool once the read is done.
        parcel.recycle();
    }
}
