/*
 * Tests how the series list is loaded and shown in SeriesFragment while network access is blocked,
 * so the loader falls back on a cached copy or on the bundled list. load() calls the static loader
 * the way the camera start does and records each callback as a string in results. open() adds a
 * new fragment to the shared activity, grid() measures and lays out its RecyclerView at 720x1280
 * so the cells exist as child views, and names() reads each cell's name text. The tests then check
 * the cell markers and where a tap on a cell leads.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.cysavan.android.gpulumera.NoNetwork;
import com.elvaren.android.engine.base.EngineConfig;
import com.teacorp.foodcam.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The series panel hosted by a plain FragmentActivity; its list is loaded as the camera start does. */
@RunWith(RobolectricTestRunner.class)
public class SeriesFragmentTest {
    /**
     * The list's download address; the cache test writes its file at the cache path AQuery derives
     * from this string.
     */
    private static final String SOURCE = "https://series.example/config/android-2.json";
    /**
     * One "success <fromServer>" or "failure <message>" entry per loader callback, in the order
     * they arrive.
     */
    private final List<String> results = new ArrayList<>();
    private FragmentActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        NoNetwork.install();
        // Runs io-scheduled loading on the calling thread, so load() is finished once the main
        // looper is idle.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Puts AQuery's cache inside this activity's cache folder, where the cache test writes its
        // copy.
        AQUtility.setCacheDir(new File(activity.getCacheDir(), "aquery"));
        // A static screen size set before any fragment is opened; the grid is also laid out at
        // these 720x1280.
        EngineConfig.screenSize = new Point(720, 1280);
        prefs = activity.getSharedPreferences("pictail_pref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void load() {
        SeriesFragment.loadSeries(activity, prefs, new SeriesFragment.SeriesLoadListener() {
            @Override
            public void onSuccess(boolean fromServer) {
                results.add("success " + fromServer);
            }

            @Override
            public void onFailure(String message) {
                results.add("failure " + message);
            }
        });
        // Callbacks posted to the main thread are only delivered once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SeriesFragment open() {
        SeriesFragment fragment = new SeriesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Advances the main looper a second so the fragment's posted and delayed work runs before
        // the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return fragment;
    }

    private static RecyclerView grid(SeriesFragment fragment) {
        RecyclerView grid = fragment.getView().findViewById(R.id.rv_series);
        // Measures and lays out by hand at a fixed size; getChildCount counts only the cell views
        // that have been laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1280);
        return grid;
    }

    private static List<String> names(SeriesFragment fragment) {
        RecyclerView grid = grid(fragment);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void withoutNetworkTheBundledListFillsOneCellPerEntryAndFadeOutRemovesThePanel() {
        load();
        // One callback, a success with fromServer false, because no download is possible.
        assertEquals("[success false]", results.toString());

        SeriesFragment fragment = open();
        assertEquals("[Blue Cam, Green Edit, Orange Video, Purple Collage]", names(fragment).toString());
        // The fourth bundled entry shows the coming-soon marker.
        View comingSoon = grid(fragment).getChildAt(3);
        assertEquals(View.VISIBLE, comingSoon.findViewById(R.id.iv_comingsoon).getVisibility());

        // what the camera's closeSeries() and back run
        fragment.fadeOut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After fadeOut and a second of looper time the fragment is no longer added.
        assertFalse(fragment.isAdded());
    }

    @Test
    public void cachedCopyIsUsedUnlessOlderThanTheStoredVersion() throws Exception {
        File cached = AQUtility.getCacheFile(AQUtility.getCacheDir(activity), SOURCE);
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // A one-entry list with version 2, so the grid shows "Cached" only if this copy is
            // used instead of the bundled four entries.
            out.write(("{\"version\": 2, \"series\": [{\"id\": \"Cached\", \"package\": \"com.example.cached\","
                    + " \"isLaunching\": true, \"leftIcon\": \"\", \"url\": \"\"}]}").getBytes("UTF-8"));
        }
        // A stored version equal to the cached copy's version 2, so the copy counts as current and
        // is loaded.
        prefs.edit().putInt("seriesVersion", 2).apply();
        load();
        assertEquals("[Cached]", names(open()).toString());

        // a newer version announced: the download is tried again, and fails here, so the asset
        prefs.edit().putInt("seriesVersion", 3).apply();
        load();
        assertEquals("[success false, success false]", results.toString());
        // The failed download leaves the bundled list of four entries, not the one cached entry of
        // version 2.
        assertEquals(4, names(open()).size());
    }

    @Test
    public void tapOpensAnInstalledAppOrTheStorePageOfAMissingOne() throws Exception {
        // Blue Cam's package gets an activity with a MAIN/LAUNCHER filter, Orange Video's package
        // has none, and Green Edit's package is not installed at all.
        String installed = "com.example.series.bluecam";
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = installed;
        shadowOf(pm).installPackage(info);
        // installed, but with nothing to launch
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.series.orangevideo";
        shadowOf(pm).installPackage(noLauncher);
        ComponentName main = new ComponentName(installed, installed + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        load();
        RecyclerView grid = grid(open());
        // The download marker is hidden on cell 0 (installed) and shown on cell 1 (not installed).
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.iv_down).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_down).getVisibility());

        grid.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.series.greenedit",
                store.getAction() + " " + store.getData());
        assertFalse(activity.isFinishing());

        grid.getChildAt(2).performClick();
        // An installed app with no launcher activity also gets its store page.
        store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.example.series.orangevideo",
                store.getAction() + " " + store.getData());
        assertFalse(activity.isFinishing());

        grid.getChildAt(0).performClick();
        // A launchable app is started at its launcher activity, and the hosting activity then
        // finishes.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
