package com.cysavan.android.gpulumera.ui2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.teacorp.foodcam.R;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmpFepProbeTest {
    @Test
    public void opens() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        AppState.screenSize = new Point(600, 1000);
        AppState.bottomHeight = 300;
        SharedFilterManager m = SharedFilterManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FilterEditFragment f = new FilterEditFragment();
        f.setFilterManager(m);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        m.beginPreview(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tv_filter_label).getVisibility());
        f.animateRotation(90, 0);
        f.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.isAdded());
    }
}
