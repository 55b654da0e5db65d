package com.elvaren.android.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavan.android.gpulumera.config.BeautyFilterManager;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.filter.cache.CategoryManager.MoveResult;
import com.elvaren.android.filter.manager.FilterManager;
import com.elvaren.android.filter.model.FilterVo;
import com.teacorp.foodcam.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The filter catalogue: the camera's (SharedFilterManager over asset filter.json) and the library's own. */
@RunWith(RobolectricTestRunner.class)
public class FilterCatalogueTest {

    /**
     * Io and computation work runs on the calling thread here, so catalogue loading finishes
     * inside getInstance and no test has to wait for it.
     */
    @Before
    public void runWorkersInline() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void reset() throws Exception {
        // Scheduler handlers set in a test must not reach the next one. The singletons are dropped
        // so each test reads the assets again.
        RxJavaPlugins.reset();
        startOver();
    }

    /** A new manager over the same prefs, as after an app restart. */
    public static SharedFilterManager start() throws Exception {
        // The old singletons are dropped first, or getInstance would return the manager of the
        // previous run.
        startOver();
        SharedFilterManager manager = SharedFilterManager.getInstance(RuntimeEnvironment.getApplication());
        // Work posted to the main thread while loading runs here, before the manager is handed
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** The filter catalogue singletons go, as with the process at the app's end. */
    public static void startOver() throws Exception {
        // Both static fields are cleared by reflection by name. Renaming either one makes this
        // throw NoSuchFieldException.
        for (Field field : new Field[] {BeautyFilterManager.class.getDeclaredField("instance2"),
                FilterManager.class.getDeclaredField("instance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void cameraCatalogue() throws Exception {
        SharedFilterManager manager = start();
        List<FilterVo> all = manager.getItems(0);
        assertEquals(4, all.size());
        assertEquals("JB01", all.get(1).getName());
        assertSame(all.get(1), manager.getCurrentItem());

        final List<CameraEngineView> chains = new ArrayList<>();
        manager.addChangeListener(new FilterManager.FilterChangeListener() {
            @Override public void onUpdated() {}
            @Override public void onFilterChanged(CameraEngineView filter, FilterVo item, boolean bg) {
                chains.add(filter);
            }
        });

        // This is the last filter of category 0, so the next step has to leave the category.
        FilterVo last = all.get(3);
        manager.addToFavorites(last);
        manager.select(last);
        // past the end of category 0 lands in favourites (-2), which comes first and so wraps
        assertEquals(MoveResult.MoveCategory, manager.switchToNextFilter(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-2), manager.getCurrentKey());
        assertSame(last, manager.getCurrentItem());
        assertEquals(1, chains.size());
        assertNotNull(chains.get(0));

        manager.applyIntensity(43, true);
        manager.persist();
        // the camera stores the last filter of a category in the app's prefs file
        RuntimeEnvironment.getApplication().getSharedPreferences(EngineConfig.PREFS_NAME, 0).edit()
                .putString("lastBeautyFilterNameClassic", "JuneBug 02").commit();

        // Restart: the favourite, the selection and the prefs entry written above must all survive
        // into a new manager.
        manager = start();
        FilterVo again = manager.findItem(0, "JuneBug 03");
        assertTrue(again.isSelected());
        assertSame(again, manager.getItems(-2).get(0));
        assertEquals(50, again.getStrength());
        // After the restart, the current item is the one named in the prefs entry written above,
        // not the selected favourite.
        assertEquals("JuneBug 02", manager.getCurrentItem().getId());
    }

    /** The library's own catalogue (asset filter_beauty_new.json): four categories after favourites. */
    @Test
    public void previousWrapsPastEmptyFavourites() {
        FilterManager manager = FilterManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // defaults: category 1 (selfie) and its last filter
        assertEquals("BarbiePink", manager.getCurrentItem().getId());
        // For this filter, getIndex holds the thumbnail drawable id.
        assertEquals(R.drawable.u_filter_thumb_neon, manager.findItem(2, "Neon").getIndex());

        // Stepping back from the first filter of category 3 changes category and lands on Neon in
        // category 2.
        manager.setCurrentKey(3);
        manager.select(manager.getItems(3).get(0));
        assertEquals(MoveResult.MoveCategory, manager.switchToPreviousFilter(false));
        assertEquals(Integer.valueOf(2), manager.getCurrentKey());
        assertEquals("Neon", manager.getCurrentItem().getId());

        // a catalogue holding only its empty favourites has nothing to step back to
        FilterManager empty = new FilterManager(RuntimeEnvironment.getApplication()) {
            @Override protected void setupItems() {}
        };
        empty.setCurrentKey(-2);
        // The result is Failed, not MoveCategory: with no other category there is nowhere to wrap
        // to.
        assertEquals(MoveResult.Failed, empty.movePrevious());
    }

    /** A screen that asks before the assets are read gets the saved defaults once they are. */
    @Test
    public void defaultsWaitForTheAssets() {
        // The TestScheduler holds io work until triggerActions, so the callback is registered
        // while the assets are still unread.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        final int[] ready = {0};
        FilterManager manager = FilterManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setReadyCallback(() -> ready[0]++);
        // The held io work runs here. The main looper is then idled so that work posted back to it
        // runs too.
        io.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        // The callback fires exactly once, even though it was set before loading ended.
        assertEquals(1, ready[0]);
        assertEquals("BarbiePink", manager.getCurrentItem().getId());
    }

    /** A shader set by URL is what a saved entry brings back. */
    @Test
    public void shaderSurvivesSaveAndRestore() throws Exception {
        FilterVo filter = new FilterVo();
        filter.setId("Neon");
        filter.setShader("https://example.com/neon.glsl");
        // Round trip through JSON. The check reads the raw JSON again, so it tests the "shader"
        // key written by toJson, not just the getter.
        FilterVo restored = new FilterVo().fromJson(filter.toJson());
        assertEquals("https://example.com/neon.glsl", new JSONObject(restored.toJson()).getString("shader"));
    }
}
