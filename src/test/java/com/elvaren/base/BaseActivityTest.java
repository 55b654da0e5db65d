/*
 * Checks BaseActivity's permission flow and first-draw hook through a subclass that logs each
 * callback it gets as a string. checkPermissions either reports ALL_GRANTED without asking or
 * requests only the missing permissions. Results then reach onPermissionsGranted or
 * onPermissionsRetry, split by whether a rationale would be shown. The permission dialog either
 * asks again with the last request code or opens the settings. onFirstDraw fires only once.
 */
package com.elvaren.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teacorp.foodcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Each override appends one line to calls, so a test can assert which hooks ran and in what
     * order; the expected lists match these string formats.
     */
    public static class TestActivity extends BaseActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Gives the window a view hierarchy, and its first draw during setup is what logs
            // firstDraw.
            setContentView(new FrameLayout(this));
        }

        @Override
        protected void onFirstDraw() {
            calls.add("firstDraw");
        }

        @Override
        protected void onPermissionsGranted(int requestCode) {
            calls.add("granted " + requestCode);
        }

        @Override
        protected void onPermissionsRetry(int requestCode, ArrayList<String> retry, ArrayList<String> denied, boolean showRationale) {
            calls.add("retry " + requestCode + " " + retry + " " + denied + " " + showRationale);
        }
    }

    /**
     * With GRANTED_DENIED, CAMERA is granted and RECORD_AUDIO denied, so RECORD_AUDIO is the
     * permission left over.
     */
    private static final String[] CAMERA_AUDIO = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int[] GRANTED_DENIED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};

    @Test
    public void heldPermissionsNeedNoRequestAndMissingOnesAreRequested() {
        // CAMERA is granted before the activity exists, while RECORD_AUDIO stays missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(BaseActivity.PermissionState.ALL_GRANTED,
                activity.checkPermissions(new String[]{Manifest.permission.CAMERA}, 3));
        assertNull(shadow.getLastRequestedPermission());

        assertEquals(BaseActivity.PermissionState.REQUESTED, activity.checkPermissions(CAMERA_AUDIO, 4));
        // Only the missing RECORD_AUDIO is asked for, not the held CAMERA, and the request carries
        // the caller's code 4.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(4, shadow.getLastRequestedPermission().requestCode);
        // Neither check reached onPermissionsGranted or onPermissionsRetry; only the draw during
        // setup logged anything.
        assertEquals(Arrays.asList("firstDraw"), activity.calls);
    }

    @Test
    public void permissionResultGoesToGrantedOrRetry() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Drops the firstDraw logged by setup, so the list holds only permission callbacks.
        activity.calls.clear();

        activity.onRequestPermissionsResult(3, CAMERA_AUDIO, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(4, CAMERA_AUDIO, GRANTED_DENIED);
        // From here a rationale would be shown for RECORD_AUDIO. That moves it from the denied
        // list to the retry list and sets showRationale for request 11, while request 4, handled
        // before, saw none.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(11, CAMERA_AUDIO, GRANTED_DENIED);

        assertEquals(Arrays.asList(
                "granted 3",
                "retry 4 [] [android.permission.RECORD_AUDIO] false",
                "retry 11 [android.permission.RECORD_AUDIO] [] true"), activity.calls);
    }

    @Test
    public void permissionDialogAsksAgainOrOpensTheSettings() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.setPermissionDialogLayout(R.layout.dialog_permission, R.layout.dialog_permission_item);
        // Records request code 4, which the dialog's OK button reuses below.
        activity.checkPermissions(CAMERA_AUDIO, 4);

        activity.showPermissionDialog(new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO)),
                new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA)), true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One item row per permission across both lists: one to retry plus one denied.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.ly_permission_items)).getChildCount());
        dialog.findViewById(R.id.btn_permission_ok).performClick();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

        // With nothing to retry and no rationale, OK opens the app's details page in the system
        // settings instead of requesting.
        activity.showPermissionDialog(new ArrayList<String>(), new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA)), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permission_ok).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void firstDrawIsReportedOnce() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Two layout passes, each drained on the main looper, give a second draw the chance to log
        // again.
        for (int i = 0; i < 2; i++) {
            activity.getWindow().getDecorView().requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList("firstDraw"), activity.calls);
    }
}
