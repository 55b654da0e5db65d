/*
 * Robolectric tests of ActivityCameraInternal's filters. Horizontal swipes over layout_touch step
 * through the filter catalogue with wrap-around, each giving the preview a new CameraEngineView
 * chain. The chain's SkinToneFilter follows the beauty bar, and the chosen filter is back after a
 * restart. The first-use guide advances through its steps as the user swipes. The swipeToNewChain
 * helper waits until the preview's shader object changes, and skinPass reads the chain's private
 * filters list by reflection.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.base.StorageTest;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.guide.GuideFragment;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.filter.SkinToneFilter;
import com.elvaren.android.filter.FilterCatalogueTest;
import com.teacorp.foodcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Filters on the camera screen: swipes on the preview, the beauty passes, the restore, the guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraFiltersTest {

    @Before
    public void device() throws Exception {
        CameraScreenTest.setUpDevice();
    }

    /** A quick fling across the preview. */
    private static void swipe(ActivityCameraInternal activity, float dx, float dy) {
        View touch = activity.findViewById(R.id.layout_touch);
        // The gesture is centred on (360, 640): with dx 400 it runs from x 160 to 560. Four moves
        // at fifths of the distance and an up after 100 ms make it a quick fling.
        float x = 360 - dx / 2, y = 640 - dy / 2;
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Swipes and waits for the new chain to reach the preview. */
    private static CameraEngineView swipeToNewChain(final ActivityCameraInternal activity, float dx) throws Exception {
        // Keeps the current chain, so the wait below ends only when a different, non-null chain
        // has replaced it.
        final CameraEngineView before = activity.previewView.getShader();
        swipe(activity, dx, 0);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.previewView.getShader() != null && activity.previewView.getShader() != before;
            }
        });
        return activity.previewView.getShader();
    }

    @SuppressWarnings("unchecked")
    private static SkinToneFilter skinPass(CameraEngineView chain) throws Exception {
        // Reads the private "filters" list and returns the first SkinToneFilter in it, or null
        // when the chain has none.
        Field field = CameraEngineView.class.getDeclaredField("filters");
        field.setAccessible(true);
        for (Filter filter : (List<Filter>) field.get(chain)) {
            if (filter instanceof SkinToneFilter) return (SkinToneFilter) filter;
        }
        return null;
    }

    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Both events fall at the view's vertical middle; only x changes the bar position.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void swipeSwitchesWithWrapFlashesTheNameCarriesBeautyAndIsRestored() throws Exception {
        ActivityController<ActivityCameraInternal> controller = Robolectric.buildActivity(ActivityCameraInternal.class);
        ActivityCameraInternal activity = CameraScreenTest.open(controller);
        TextView label = (TextView) activity.findViewById(R.id.tv_filter_label);

        // JuneBug 01 -> Original -> (wrap) JuneBug 03, each a new chain for the preview
        swipeToNewChain(activity, 400);
        assertEquals("Original", label.getText().toString());
        CameraEngineView chain = swipeToNewChain(activity, 400);
        assertEquals("JB03", label.getText().toString());

        // the chain carries the beauty passes, which follow the beauty bar
        SkinToneFilter skin = skinPass(chain);
        assertNotNull(skin);
        View beauty = activity.findViewById(R.id.sb_beauty);
        activity.findViewById(R.id.btn_beauty).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // A tap near the right end of the bar turns the skin pass on, and a tap at x 0 turns it
        // off again, on the same filter object.
        tap(beauty, beauty.getWidth() * 0.9f);
        assertTrue(skin.isSkinEnabled());
        tap(beauty, 0); // the bar's zero, "OFF"
        assertFalse(skin.isSkinEnabled());

        // the next start (a new process: new catalogue) comes back with JuneBug 03
        controller.pause();
        FilterCatalogueTest.startOver();
        ActivityCameraInternal again = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        controller.stop();
        // The restored item is compared by its id, which differs from the short label shown on
        // screen.
        assertEquals("JuneBug 03", SharedFilterManager.getInstance(again).getCurrentItem().getId());
        // The new screen builds its own chain instead of reusing the old one.
        assertNotSame(chain, again.previewView.getShader());
    }

    /** The guide starts when the user grants the camera, the first use. */
    @Test
    public void guideStepsSwitchFilterThenShowFilterAndTheScreenFollows() throws Exception {
        final ActivityCameraInternal activity = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        // Delivered directly as a granted camera permission result, this starts the guide at its
        // switch-filter step.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(GuideFragment.CameraEvent.CAMERA_SWITCH_FILTER, activity.guideFragment.getEvent());
        assertTrue(activity.guideFragment.isVisible() && activity.isGuideShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle lays it out, the guide's view spans the preview's width.
        assertEquals(activity.previewView.getWidth(), activity.guideFragment.getView().getWidth());
        assertTrue(shown(activity, R.string.guide_switch_filter));

        // the swipe answers the step and the filter moves forward; the show-filter step follows
        swipeToNewChain(activity, -400);
        assertEquals("JB02", ((TextView) activity.findViewById(R.id.tv_filter_label)).getText().toString());
        assertEquals(GuideFragment.CameraEvent.CAMERA_SHOW_FILTER, activity.guideFragment.getEvent());
        assertTrue(activity.guideFragment.isVisible() && activity.isGuideShowing());
        assertTrue(shown(activity, R.string.guide_show_filter));

        // a swipe up answers it and opens the filter panel
        swipe(activity, 0, -400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isGuideShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.ly_fragment_guide_camera).getVisibility());
        assertTrue(activity.isFilterFragmentVisible());
    }

    private static boolean shown(ActivityCameraInternal activity, int text) {
        // Looks for a view showing the given string inside the guide's view; the result is false
        // when no such view exists or it is not shown.
        View line = StorageTest.findText(activity.guideFragment.getView(), activity.getString(text));
        return line != null && line.isShown();
    }
}
