package com.cysavan.android.gpulumera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.google.firebase.provider.FirebaseInitProvider;
import com.teacorp.foodcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (not part of the test run): opens the launcher activity as the
 * system would on a device with a rear camera, follows the screens it starts as a user would
 * (leaving the first-run filter experience) up to the camera screen, prints what is on screen and
 * saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlayServices.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // w360dp at xhdpi (density 2) is 720 × 1280 px, the size used for the surface and the
        // screenshot. ScreenScaler's ratio is 720 / (360 × 2) = 1.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The device: a rear camera, Play services, permissions the user granted before and the
        // normal ones held from install; the camera is granted when the camera screen asks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(app).grantPermissions(CameraScreenTest.INSTALL_PERMISSIONS);
        CameraScreenTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Firebase is set up before the first activity starts, as the system does through this
        // provider at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Installed before launch, so downloads started by the first screen go nowhere.
        NoNetwork.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the activity visible. The idle runs what
        // those steps posted.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        // The first start shows the filter experience; the user leaves it with its cancel button.
        View leave = activity.findViewById(R.id.btn_edit_cancel);
        // The cancel button shows only on a first run. Otherwise there is nothing to leave.
        if (leave != null && leave.isShown()) {
            System.out.println("  (the user presses cancel)");
            leave.performClick();
            ShadowLooper.idleMainLooper();
        }
        // The launcher routes on with startActivity: the system starts what it asked for.
        Intent next;
        // Each started screen is built in turn until none is started. An intent without a
        // component ends the walk.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Activity: " + activity.getClass().getName());
        }
        // The window hands its SurfaceTexture to the preview, then the camera's frames arrive.
        View preview = activity.findViewById(R.id.surfaceView);
        if (preview instanceof TextureView) {
            ((TextureView) preview).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
            View cover = activity.findViewById(R.id.iv_black);
            // Waits up to 300 × 10 ms = 3 s of real time while the black cover shows. The sleep
            // lets the camera's threads run, and the idle moves the main looper's clock.
            for (int i = 0; i < 300 && cover != null && cover.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            // Half a second more for the first frames to arrive.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The camera is asked for only when its permission is missing. The grant goes through the
        // activity's own result handler, as the system would deliver it.
        if (asked != null && Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA)) {
            System.out.println("  (the user allows the camera)");
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.CAMERA},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        print(root);

        // Measured and laid out to the screen size so the draw fills the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the native graphics mode set on the class.
        root.draw(new Canvas(shot));
        // The path is relative to the working directory. The target folder must exist or
        // FileOutputStream throws.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // Gone and invisible views are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because a Button is a TextView.
        if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view.hasOnClickListeners() && view.getId() != View.NO_ID) {
            System.out.println("  control: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
