package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teacorp.foodcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Starts the remote-config fetch as ActivityCameraInternal does after its permission result. */
    public static class ConfigActivity extends StorageRemoteConfigActivity {
        void fetchConfig() {
            disableOrientation();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void startFirebaseProvider() {
        // Robolectric leaves the manifest's providers uncreated; the system creates them at start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void restoreDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_default);
    }

    @Test
    public void recommendUpdateShowsForHigherVersionUntilDontShowAgain() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.fetchConfig();
        assertEquals(0, activity.getSharedPreferences("pictail_pref", 0).getInt("forceUpdateVer", -1));
        Dialog before = ShadowDialog.getLatestDialog();

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promoteUpdateVer", 5));
        activity.fetchConfig();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_dont_show_again).performClick();
        dialog.findViewById(R.id.btn_nega).performClick();
        assertFalse(dialog.isShowing());

        activity.fetchConfig();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A later version asks again.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promoteUpdateVer", 6));
        activity.fetchConfig();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
