/*
 * Tests the camera filter strip fragment against a catalogue started fresh for each test, with
 * JuneBug 03 liked before the panel opens so the strip has a favourites section. Setup runs Rx io
 * work on the calling thread, sets the static screen sizes, and records every filter change the
 * manager announces, so a test can click a thumbnail found through thumb() and read the last entry
 * of applied and chains. reset() puts the statics back and starts the catalogue over, so no panel
 * or cached file list carries into the next test. One test also hosts FilterTestFragment in an
 * activity that reports a second external files folder.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui.StartPointSeekBar;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.filter.FilterCatalogueTest;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.teacorp.foodcam.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera filter panel: strip, tap to apply, long press to like, strength bar. */
@RunWith(RobolectricTestRunner.class)
public class FilterCameraFragmentTest {

    private SharedFilterManager manager;
    private FilterCameraFragment panel;
    private RecyclerView strip;
    /**
     * Filled by the change listener registered in openPanel(), one entry per onFilterChanged call;
     * a test reads the last entry as the filter applied most recently.
     */
    private final List<FilterVo> applied = new ArrayList<>();
    /**
     * The chain passed with each change, kept in the same order as applied so both lists' last
     * entries belong to the same call.
     */
    private final List<CameraEngineView> chains = new ArrayList<>();

    @Before
    public void openPanel() throws Exception {
        // Makes io-scheduled work run at once on the calling thread, so idling the main looper is
        // enough for the panel's loading to be done before any assert.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Static values that outlive a test; reset() sets them back to null and 0.
        AppState.screenSize = new Point(600, 1000);
        AppState.bottomHeight = 300;
        manager = FilterCatalogueTest.start();
        // With one liked filter the strip holds 6 rows: the favourite, the splitter, then Original
        // and JuneBug 01 to 03; the positions the tests click depend on this.
        manager.addToFavorites(manager.findItem(0, "JuneBug 03"));
        manager.addChangeListener(new FilterManager.FilterChangeListener() {
            @Override public void onUpdated() {}
            @Override public void onFilterChanged(CameraEngineView chain, FilterVo item, boolean bg) {
                chains.add(chain);
                applied.add(item);
            }
        });

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        panel = new FilterCameraFragment();
        panel.setFilterManager(manager);
        // commitNow attaches the fragment synchronously, so after idle() its view exists for the
        // lookup below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        idle();
        strip = (RecyclerView) panel.getView().findViewById(R.id.rv_filter);
    }

    @After
    public void reset() throws Exception {
        RxJavaPlugins.reset();
        AppState.screenSize = null;
        AppState.bottomHeight = 0;
        FilterCatalogueTest.startOver();
        // The developer-panel test sets this static list; clearing it keeps the entry from
        // reaching later tests.
        FilterTestFragment.cachedFiles = null;
    }

    @Test
    public void stripShowsFavouritesSplitterAndFiltersAndTapApplies() {
        // JuneBug 03 (liked), splitter, then Original, JuneBug 01, 02, 03
        assertEquals(6, strip.getAdapter().getItemCount());
        // Row 0 (the liked JuneBug 03) has view type 1 and row 1 (the splitter) view type 5.
        assertEquals(1, strip.getAdapter().getItemViewType(0));
        assertEquals(5, strip.getAdapter().getItemViewType(1));

        // Position 4 is JuneBug 02: 0 favourite, 1 splitter, 2 Original, 3 JuneBug 01, 4 JuneBug
        // 02.
        thumb(4).performClick();
        idle();
        FilterVo jb02 = manager.findItem(0, "JuneBug 02");
        assertSame(jb02, manager.getCurrentItem());
        assertSame(jb02, applied.get(applied.size() - 1));
        assertNotNull(chains.get(chains.size() - 1));
    }

    @Test
    public void longPressLikeSurvivesRestart() throws Exception {
        // A long press likes JuneBug 02, which adds a second favourite row: 6 rows become 7.
        thumb(4).performLongClick();
        idle();
        assertTrue(manager.findItem(0, "JuneBug 02").isSelected());
        assertEquals(7, strip.getAdapter().getItemCount());

        // A second manager started from the same storage must read the like back, and its -2 list
        // must contain the liked filter.
        SharedFilterManager restarted = FilterCatalogueTest.start();
        FilterVo again = restarted.findItem(0, "JuneBug 02");
        assertTrue(again.isSelected());
        assertTrue(restarted.getItems(-2).contains(again));
    }

    @Test
    public void strengthBarSetsAndSavesTheFilterStrength() {
        // Position 5 is JuneBug 03 in the full list, so the bar is bound to that filter.
        thumb(5).performClick();
        idle();
        View bar = panel.getView().findViewById(R.id.sb_filter_strength);
        // A tap at the bar's horizontal middle, which the asserts below expect to give a strength
        // of 50.
        float x = bar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));

        FilterVo jb03 = manager.findItem(0, "JuneBug 03");
        assertEquals(50, jb03.getStrength());
        // The strength is also stored in the engine's preferences under "beauty_0_" plus the
        // filter name; the -1 default tells a missing key apart from a stored value.
        assertEquals(50, RuntimeEnvironment.getApplication().getSharedPreferences(EngineConfig.PREFS_NAME, 0)
                .getInt("beauty_0_JuneBug 03", -1));

        // the bar follows the tapped filter
        thumb(3).performClick();
        // Tapping JuneBug 01 moves the bar to that filter's own strength, and the next line proves
        // that this differs from 50; tapping JuneBug 03 again brings back its saved 50.
        assertEquals(manager.findItem(0, "JuneBug 01").getStrength(), ((StartPointSeekBar) bar).getProgress());
        assertNotEquals(50, ((StartPointSeekBar) bar).getProgress());
        thumb(5).performClick();
        assertEquals(50, ((StartPointSeekBar) bar).getProgress());
    }

    /** A device with a memory card: the app's folder on it is the second external files folder. */
    public static class WithCard extends FragmentActivity {
        /**
         * Reports the app's usual folder first and a memory card path second, so any code that
         * asks for the external files folders sees two volumes.
         */
        @Override
        public File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File("/storage/1234-5678/Android/data/" + getPackageName() + "/files")};
        }
    }

    /** The developer panel shares the current filter's cached image from the app's cache, a memory card being in. */
    @Test
    public void developerPanelSharesTheCachedImageOfTheCurrentFilter() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(WithCard.class).setup().get();
        File image = new File(activity.getCacheDir(), "filterTest/shot.jpg");
        // Both calls must create something new, so the assert also proves the cache folder and the
        // image did not exist before.
        assertTrue(image.getParentFile().mkdirs() && image.createNewFile());
        FilterTestFragment.CachedFile cached = new FilterTestFragment.CachedFile();
        // The entry's key is the current filter's id, which is how the share button finds the
        // image to hand on.
        cached.key = manager.getCurrentItem().getId();
        cached.path = image.getPath();
        FilterTestFragment.cachedFiles = new ArrayList<>(Collections.singletonList(cached));
        FilterTestFragment tests = new FilterTestFragment();
        tests.setFilterTestManager(manager);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tests).commitNow();

        tests.getView().findViewById(R.id.btn_filtertest2_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The shared stream must be the FileProvider content URI under the package name plus
        // ".provider", which it can only be for a file in the cache, not the card.
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", image),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Scrolls first and idles so the row gets laid out; findViewHolderForAdapterPosition gives
     * null for a row that has no view.
     */
    private View thumb(int position) {
        strip.scrollToPosition(position);
        idle();
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.img_filter);
    }

    /**
     * Runs all tasks queued on the main looper, such as clicks and adapter updates posted by the
     * panel.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondLikeIsAnnouncedAtItsRowAboveTheSplitter() {
        // A one-element array lets the anonymous observer write the result that the test reads
        // after the long press.
        final int[] insertedAt = {-1};
        strip.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int start, int count) {
                insertedAt[0] = start;
            }
        });
        // The new favourite JuneBug 02 is inserted at row 1, after JuneBug 03, which pushes the
        // splitter down to row 2.
        thumb(4).performLongClick();
        // JuneBug 03, then JuneBug 02 at row 1, then the splitter
        assertEquals(1, insertedAt[0]);
    }
}
