/*
 * Drives the settings panel in Robolectric and checks what each row click leaves in the AppState
 * statics and in the preferences file named by AppState.PREFS_NAME. open() adds the fragment,
 * idles the main looper and lays out its RecyclerView so the rows exist as child views; row() lays
 * the list out again and finds a child by its title. setUp clears the AppState values the checks
 * read, because statics outlive a single test method, and makes AsyncTask work run inline so that
 * work is finished when a click returns. The checks cover the row count, quality, toggles, save
 * folder, geo-tag permission and provider handling, EXIF coordinates and the intents of the button
 * rows.
 */
package com.cysavan.android.gpulumera.camera.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.util.LocationService;
import com.teacorp.foodcam.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings panel hosted by a plain FragmentActivity (the camera screen is not needed for it). */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    /**
     * Built again for every test in setUp; its preferences file is the one the assertions read.
     */
    private FragmentActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread, so work handed to one finishes before the
        // click returns; tearDown resets the executor so this does not carry into other test
        // classes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = activity.getSharedPreferences(AppState.PREFS_NAME, Context.MODE_PRIVATE);
        // These statics are shared by every test in the JVM, so they are cleared here; otherwise
        // the value a toggle click produces would depend on which test ran before.
        AppState.isConShot = AppState.isRecording = AppState.soundEnabled = AppState.locationEnabled = false;
        // NORMAL is the starting point, so choosing MEDIUM later is a real change that has to be
        // stored and announced.
        AppState.qualityLevel = AppState.Quality.NORMAL;
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * commitNow attaches the fragment synchronously; idling one second of virtual time runs
     * whatever it posts or delays, and the layout call gives the list its first children before
     * callers search them.
     */
    private SettingFragment open() {
        SettingFragment fragment = new SettingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout(fragment);
        return fragment;
    }

    /**
     * A RecyclerView creates child views only for rows that fit its laid-out height, so it gets an
     * exact 720 by 4000 box; rows far down the list are then bound without any scrolling.
     */
    private static RecyclerView layout(SettingFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.lv_navigation);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list;
    }

    /** The row whose title (or header text) is the given string resource. */
    private View row(SettingFragment fragment, int title) {
        // Lays the list out before each search, so the children reflect any adapter change made by
        // an earlier click.
        RecyclerView list = layout(fragment);
        String text = activity.getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView titleView = child.findViewById(R.id.tv_title);
            // Matches by prefix, so a title with text appended after the resource string still
            // counts, and the first matching child wins; rows without a tv_title view are skipped.
            if (titleView != null && titleView.getText().toString().startsWith(text)) return child;
        }
        // An AssertionError reports the missing title instead of a NullPointerException at the
        // later performClick.
        throw new AssertionError("no row " + text);
    }

    @Test
    public void panelShowsTheRowsOfSettingXmlAndCloses() {
        SettingFragment fragment = open();
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
        RecyclerView list = layout(fragment);
        // 4 headers, 3 quality choices, 2 folder choices, 6 toggles, 4 buttons, the copyright footer
        assertEquals(20, list.getAdapter().getItemCount());
        assertNotNull(row(fragment, R.string.setting_geo_tag));

        // The close button removes the fragment; the idle lets the removal run before isAdded is
        // checked.
        fragment.getView().findViewById(R.id.btn_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fragment.isAdded());
    }

    @Test
    public void qualityChoiceSetsTheCaptureQualityAndAsksForANewPictureSize() {
        SettingFragment fragment = open();
        final List<String> changes = new ArrayList<>();
        // Records each change notification, so the assertion below can require exactly one per
        // quality click.
        fragment.setChangeListener(() -> changes.add("changed"));

        row(fragment, R.string.setting_pic_quality_medium).performClick();

        assertEquals(AppState.Quality.MEDIUM, AppState.qualityLevel);
        // MEDIUM is stored as 1 under "isPicQuality"; the default of -1 tells a missing key apart
        // from a stored 0.
        assertEquals(1, prefs.getInt("isPicQuality", -1));
        assertEquals(1, changes.size());
    }

    @Test
    public void togglesAreStoredUnderTheKeysTheCameraReads() {
        SettingFragment fragment = open();
        row(fragment, R.string.setting_con_shot).performClick();
        assertTrue(AppState.isConShot);
        assertTrue(prefs.getBoolean("isConShot", false));
        // continuous shot turns auto save on, and that is stored too
        assertTrue(AppState.isRecording);
        assertTrue(prefs.getBoolean("isAutoSave", false));

        // This row is backed by AppState.soundEnabled and stored as "isSaveOrig", so both the
        // static and the key are checked.
        row(fragment, R.string.setting_save_orig).performClick();
        assertTrue(AppState.soundEnabled);
        assertTrue(prefs.getBoolean("isSaveOrig", false));

        // the save folder the activity stored is the one the next panel shows as chosen
        fragment.setImageSavePath("/sdcard/Pictures/Mine");
        assertEquals("/sdcard/Pictures/Mine", AppState.galleryPath);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        View custom = row(open(), R.string.setting_save_path_custom);
        assertEquals("/sdcard/Pictures/Mine", ((TextView) custom.findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void geoTagAsksForPermissionThenFollowsTheLocationProvider() {
        SettingFragment fragment = open();
        final List<String> requests = new ArrayList<>();
        // Stands in for the system permission request and records the first permission with its
        // request code; the same code, 9, is passed to onPermissionResult below.
        fragment.setPermissionCallback((permissions, code) -> requests.add(permissions[0] + " " + code));
        row(fragment, R.string.setting_geo_tag).performClick();
        assertEquals("[" + Manifest.permission.ACCESS_COARSE_LOCATION + " 9]", requests.toString());
        assertFalse(AppState.locationEnabled);

        // The grant goes into the shadow application first, so a permission check made during the
        // next click sees it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        fragment.onPermissionResult(9, true);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // provider off: the location settings check runs through Play services (absent here)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        row(fragment, R.string.setting_geo_tag).performClick();
        // The idle runs anything the settings check posted, and location must still be off
        // afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppState.locationEnabled);

        // With the network provider enabled, the click turns location on at once and stores
        // "isGeoTag".
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        row(fragment, R.string.setting_geo_tag).performClick();
        assertTrue(AppState.locationEnabled);
        assertTrue(prefs.getBoolean("isGeoTag", false));
    }

    /** A location tag in EXIF form: whole degrees, minutes and thousandths of seconds, read back as degrees. */
    @Test
    public void geoTagCoordinateIsWrittenAsExifRationalsAndReadBack() {
        // Worked example: 37.504305 degrees gives 37 whole degrees; 0.504305 × 60 = 30.2583
        // minutes gives 30; 0.2583 × 60 = 15.498 seconds, kept as 15498/1000. Each part is an EXIF
        // rational numerator/denominator.
        String tag = LocationService.convertTagGPSFormat(37.504305);
        assertEquals("37/1,30/1,15498/1000", tag);
        // Reading back gives 37 + 30/60 + 15.498/3600 = 37.504305; the 1e-5 tolerance covers float
        // rounding at this size.
        assertEquals(37.504305f, LocationService.convertToDegree(tag), 1e-5f);
    }

    @Test
    public void buttonRowsStartMailStoreShareAndPrivacy() {
        SettingFragment fragment = open();
        int[] rows = {R.string.setting_feedback, R.string.setting_rate, R.string.setting_share, R.string.setting_privacy};
        List<String> started = new ArrayList<>();
        for (int title : rows) {
            row(fragment, title).performClick();
            // getNextStartedActivity takes started intents in order, so each click's intent is
            // consumed before the next row is clicked.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // A chooser wraps the real intent; unwrapping its EXTRA_INTENT lets rows with and
            // without a chooser be compared in the same way.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // A view intent carries a data URI and a send intent a MIME type, so whichever is
            // present is recorded.
            started.add(intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getType()));
        }
        // Same order as the rows: feedback mail as message/rfc822, rating through a market URI
        // with this package name, sharing as plain text, and the privacy page as a view intent.
        assertEquals("[" + Intent.ACTION_SEND + " message/rfc822, "
                + Intent.ACTION_VIEW + " market://details?id=" + activity.getPackageName() + ", "
                + Intent.ACTION_SEND + " text/plain, "
                + Intent.ACTION_VIEW + " https://app.example/privacy-policy]", started.toString());
    }
}
