/*
 * Runs the camera screen's video mode through a whole recording: start, pause, resume and save,
 * then a second clip that is started and cancelled. Setup reuses CameraScreenTest's device,
 * reports an ARM ABI and sets up a real-time microphone; tearDown puts back the ABI list and
 * clears the audio source, since both are process-wide. click() idles 700 ms after each press,
 * frames() keeps the preview rendering in real time, and each wait in the test feeds frames while
 * it polls. A second test drives VideoShutterView directly to check which presses count as clicks.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.android.engine.video.RecordingTest;
import com.teacorp.foodcam.R;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Video mode on the camera screen: record, pause, resume and save; record and cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class VideoRecordTest {
    /**
     * Read before device() replaces the static field, so tearDown() can restore it for later tests
     * in the same process.
     */
    private final String[] abis = Build.SUPPORTED_ABIS;

    @Before
    public void device() throws Exception {
        CameraScreenTest.setUpDevice();
        // recording is offered on ARM devices only
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        // Gives the recorder a microphone source for this test; tearDown() clears it through
        // ShadowAudioRecord.
        RecordingTest.realTimeMicrophone();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        ShadowAudioRecord.clearSource();
    }

    private static void click(ActivityCameraInternal activity, int id) {
        activity.findViewById(id).performClick();
        // 700 ms of main-looper time lets the work a press posts, such as mode and state changes,
        // finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Camera frames for a while, as the preview's SurfaceTexture would announce them. */
    private static void frames(ActivityCameraInternal activity, long millis) throws InterruptedException {
        // Uses the wall clock because the rendering threads run in real time; each round requests
        // a frame, sleeps 50 ms and advances the main looper by the same 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            activity.previewView.requestRender();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void startRecording(final ActivityCameraInternal activity) throws Exception {
        click(activity, R.id.btn_video_shot);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Frames keep coming while the wait polls, so the preview keeps rendering until
                // recording has started.
                frames(activity, 50);
                return activity.previewView.isRecording();
            }
        });
        assertTrue(activity.findViewById(R.id.tv_recording_infinite).isShown());
    }

    @Test
    public void recordPauseResumeSaveThenRecordAndCancel() throws Exception {
        final ActivityCameraInternal activity = CameraScreenTest.open(Robolectric.buildActivity(ActivityCameraInternal.class));
        // Switches the screen from photo to video mode, which shows the video shutter.
        click(activity, R.id.btn_mode_switcher);
        assertTrue(activity.findViewById(R.id.btn_video_shot).isShown());
        frames(activity, 200);

        startRecording(activity);
        final TextView timer = (TextView) activity.findViewById(R.id.tv_recording_infinite);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                frames(activity, 50);
                // Waits until the timer reads one second, so the clip has recorded frames before
                // it is paused.
                return "00:00:01".equals(timer.getText().toString());
            }
        });
        // The second press on the same shutter pauses the recording and the third press resumes
        // it.
        click(activity, R.id.btn_video_shot);
        assertTrue(activity.previewView.isPaused());
        frames(activity, 300);
        click(activity, R.id.btn_video_shot);
        assertFalse(activity.previewView.isPaused());
        frames(activity, 500);

        // Saving is confirmed by the toast text, which the wait polls while still feeding frames.
        click(activity, R.id.btn_video_save);
        final TextView toast = (TextView) activity.findViewById(R.id.tv_toast);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                frames(activity, 50);
                return activity.getString(R.string.video_saved).equals(toast.getText().toString());
            }
        });
        Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        assertTrue(row.moveToFirst());
        // The row's DATA column gives the saved clip's path.
        File clip = new File(row.getString(0));
        row.close();
        // from Android 10 on MediaStore names the row's file, in the clip's folder Movies/Foodie
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + "/Foodie"), clip.getParentFile());
        assertTrue(clip.getName().endsWith(".mp4"));
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(clip));
        // The clip is parsed as MP4 and must hold at least one video frame.
        assertTrue(demuxer.getVideoTrack().getMeta().getTotalFrames() > 0);
        assertFalse(activity.previewView.isRecording());
        assertFalse(timer.isShown());

        // ready for the next clip, which is thrown away
        startRecording(activity);
        frames(activity, 300);
        // Cancelling must stop recording and leave the Movies/Foodie folder, which the first save
        // created, empty again.
        click(activity, R.id.btn_video_cancel);
        final File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Foodie");
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                frames(activity, 50);
                return !activity.previewView.isRecording() && movies.list().length == 0;
            }
        });
        assertFalse(timer.isShown());
    }

    @Test
    public void aVetoedOrRepeatedPressDoesNotClickTheShutter() {
        VideoShutterView shutter = new VideoShutterView(RuntimeEnvironment.getApplication(), null);
        final boolean[] ready = {false};
        final int[] clicks = {0};
        // The veto listener reports ready[0], so each press is allowed or refused by the loop's
        // current value.
        shutter.setOnVideoShutterListener(() -> ready[0]);
        shutter.setOnClickListener(v -> clicks[0]++);
        // not ready, then ready, then again within 300 ms: only the middle press clicks (the
        // accepted press's time is put a minute on, so no stall of a loaded machine ends the window)
        for (boolean r : new boolean[]{false, true, true}) {
            ready[0] = r;
            // Once one press has clicked, its touch time is moved a minute ahead, so the third
            // press surely falls inside the repeat window.
            if (clicks[0] == 1) ReflectionHelpers.setField(shutter, "lastTouchTime", System.currentTimeMillis() + 60000);
            long t = SystemClock.uptimeMillis();
            shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shutter.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Of the three presses, only the second one clicks: the first is vetoed and the third
        // comes too soon.
        assertEquals(1, clicks[0]);
    }
}
