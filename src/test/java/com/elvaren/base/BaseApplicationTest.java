/*
 * Follows BaseApplication's foreground tracking through one activity's lifecycle.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cysavan.android.gpulumera.base.GpuApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void applicationStartsAndFollowsForegroundAndBackground() {
        // The test application is GpuApplication, which the cast below relies on being a
        // BaseApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GpuApplication);
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        // No activity has started yet, so the status begins as BACKGROUND.
        assertEquals(BaseApplication.AppStatus.BACKGROUND, app.getStatus());

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(BaseApplication.AppStatus.FOREGROUND, app.getStatus());

        screen.pause().stop();
        assertEquals(BaseApplication.AppStatus.BACKGROUND, app.getStatus());

        // Coming back after a stop reports RETURNED_TO_FOREGROUND rather than FOREGROUND, so a
        // first start and a return can be told apart.
        screen.restart().start().resume();
        assertEquals(BaseApplication.AppStatus.RETURNED_TO_FOREGROUND, app.getStatus());
    }
}
