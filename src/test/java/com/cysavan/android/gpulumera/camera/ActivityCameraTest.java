/*
 * Robolectric tests that drive ActivityCamera through its launch routes. A "market" extra hands
 * off to an installed app's launcher or to a store page. A stored forceUpdateVer stops the launch
 * at an update dialog. A first run opens the editor on a bundled sample before routing to
 * ActivityCameraInternal. The nested ConfigActivity checks the recommend-update prompt against
 * overridden remote config defaults. The "pictail_pref" preferences carry state between the
 * launches inside one test, and the shared remote config defaults are put back after each test.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.NoNetwork;
import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui2.EditFragment;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teacorp.foodcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Collections;

/** The launcher's routes, and the remote config's recommend-update prompt. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    /** Starts the remote-config fetch as ActivityCameraInternal does after its permission result. */
    public static class ConfigActivity extends StorageRemoteConfigActivity {
        /**
         * Idles the main looper after starting the fetch, so work the fetch posted there runs
         * before the caller asserts on dialogs or preferences.
         */
        void fetchConfig() {
            fetchRemoteConfig();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void startFirebaseProvider() {
        NoNetwork.install();
        // Robolectric leaves the manifest's providers uncreated; the system creates them at start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void restoreDefaults() {
        // FirebaseRemoteConfig.getInstance() is shared across tests, and the recommend-update test
        // replaces its defaults with a one-key map, so the XML defaults are reinstated here.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_default);
    }

    private ActivityCamera launch(Intent intent) {
        // setup() runs create, start and resume; the idle then runs posted work such as the
        // routing startActivity or the update dialog. A null intent stands for a plain launcher
        // start.
        ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent marketIntent(String pkg) {
        // An explicit intent to ActivityCamera whose "market" extra names the package to hand off
        // to.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class).putExtra("market", pkg);
    }

    private static void storeInt(String key, int value) {
        // commit() writes synchronously, so the value is already in the file the activity reads
        // when the next launch starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictail_pref", 0).edit().putInt(key, value).commit();
    }

    @Test
    public void marketExtraOpensAnInstalledAppOrItsStorePage() {
        // Registers a package whose activity has a MAIN/LAUNCHER filter, so a launch intent for it
        // resolves.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        pm.installPackage(info);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        ActivityCamera activity = launch(marketIntent("com.example.other"));
        // Installed and launchable: the started intent targets that package and the launcher
        // finishes itself.
        assertEquals("com.example.other", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());

        activity = launch(marketIntent("com.example.missing"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.missing"), store.getData());
        assertTrue(activity.isFinishing());

        // installed, but with nothing to launch: its store page too
        info = new PackageInfo();
        info.packageName = "com.example.service";
        pm.installPackage(info);
        activity = launch(marketIntent("com.example.service"));
        assertEquals(Uri.parse("market://details?id=com.example.service"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateSendsToTheStore() {
        // With forceUpdateVer stored as 99, the launch stops at the plz_update dialog and the
        // activity stays unfinished until a button is pressed.
        storeInt("forceUpdateVer", 99);
        ActivityCamera activity = launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.plz_update), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertFalse(activity.isFinishing());

        // The positive button opens the store page for this app's own package and then finishes.
        dialog.findViewById(R.id.btn_posi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunShowsTheFilterExperienceOnceThenTheCamera() throws Exception {
        // On a first launch with empty preferences, ly_fragment holds an EditFragment and the
        // sample is written to files/drawable/sample.jpeg. AppState.lastImageUri points at that
        // file, and isCameraFirst becomes false, so the next launch skips this path.
        ActivityCamera activity = launch(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.ly_fragment) instanceof EditFragment);
        File sample = new File(activity.getFilesDir(), "drawable/sample.jpeg");
        assertTrue(sample.length() > 0);
        assertEquals(Uri.fromFile(sample), AppState.lastImageUri);
        assertFalse(activity.getSharedPreferences("pictail_pref", 0).getBoolean("isCameraFirst", true));

        // Once the editor has the sample loaded (its label shows), leaving it opens the camera.
        View label = activity.findViewById(R.id.tv_filter_experience);
        // Real sleeps give work off the main looper time to progress, and each idle then runs what
        // it posted. 200 rounds of 10 ms cap the wait near two seconds, and the assert below fails
        // if the label never shows.
        for (int i = 0; i < 200 && label.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, label.getVisibility());
        activity.findViewById(R.id.btn_edit_cancel).performClick();
        assertEquals(ActivityCameraInternal.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The second start goes straight to the camera screen.
        activity = launch(null);
        assertEquals(ActivityCameraInternal.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendUpdateShowsForHigherVersionUntilDontShowAgain() {
        // Built on its own, so the config fetch is tested without ActivityCamera's routing.
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        activity.fetchConfig();
        // With the XML defaults, the fetch saves forceUpdateVer as 0. The -1 fallback tells
        // "written as 0" apart from "never written".
        assertEquals(0, activity.getSharedPreferences("pictail_pref", 0).getInt("forceUpdateVer", -1));
        // Whatever dialog was last shown, possibly none, so that assertNotSame below detects a
        // newly created prompt.
        Dialog before = ShadowDialog.getLatestDialog();

        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promoteUpdateVer", 5));
        activity.fetchConfig();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());

        // Ticking "don't show again" and then pressing the negative button dismisses the prompt.
        // The same version must then not create another dialog, which assertSame checks after the
        // next fetch.
        dialog.findViewById(R.id.btn_dont_show_again).performClick();
        dialog.findViewById(R.id.btn_nega).performClick();
        assertFalse(dialog.isShowing());

        activity.fetchConfig();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // A later version asks again.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("promoteUpdateVer", 6));
        activity.fetchConfig();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
