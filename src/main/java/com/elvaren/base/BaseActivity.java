package com.elvaren.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.elvaren.base.ui.RippleClickListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

/**
 * Base of the maker's activities:
 * <ul>
 * <li>runtime permissions: {@link #checkPermissions(String[], int)} asks for the missing ones;
 * the answer comes back as {@link #onPermissionsGranted(int)} or
 * {@link #onPermissionsRetry(int, ArrayList, ArrayList, boolean)}, and
 * {@link #showPermissionDialog(ArrayList, ArrayList, boolean)} explains them again;</li>
 * <li>{@link #onFirstDraw()} once, after the first layout of the window;</li>
 * <li>{@link #onRotationChanged(int, int, int, float, boolean)} when the device is turned to
 * another quarter and has stayed there for {@link #orientationDelayMs};</li>
 * <li>clicks and ripple clicks go to {@link #onClickView(View)};</li>
 * <li>back goes through {@link #isBackLocked()}: locked while back is disabled, unless a subclass
 * decides otherwise;</li>
 * <li>{@link #onPlayServicesReady()} or {@link #onPlayServicesMissing()} after the Play services
 * check in onCreate; {@link #keepScreenOn()} on every resume.</li>
 * </ul>
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, RippleClickListener {

    public enum PermissionState {
        /** Every permission is held; nothing was asked. */
        ALL_GRANTED,
        /** The missing permissions were asked for; the answer comes to the permission callbacks. */
        REQUESTED
    }

    int permissionDialogLayoutId;
    int permissionItemLayoutId;

    /** How long a new device orientation must last before onRotationChanged reports it. */
    protected long orientationDelayMs = 0L;

    private boolean backEnabled = true;
    private boolean firstDrawDone = false;
    private int lastPermissionRequestCode = -1;
    private PermissionDialog permissionDialog;

    /**
     * Posts to the main looper, so onRotationChanged runs on the UI thread and may touch views.
     */
    private final Handler rotationHandler = new Handler(Looper.getMainLooper());
    private OrientationEventListener orientationListener;
    private int currentRotation = 0;
    private int indicatorRotation = 0;
    private int pendingRotation = 0;

    private final Runnable rotationReport = new Runnable() {
        @Override
        public void run() {
            // The device returned to the reported quarter before the delay ran out, so there is
            // nothing to report.
            if (pendingRotation == currentRotation) return;
            int prevRotation = currentRotation;
            int prevIndicatorRotation = indicatorRotation;
            // Views turn against the device; the shortest way from where they stand.
            int target = (360 - pendingRotation) % 360;
            // The result lies in -180..179, and the +540 keeps Java's negative remainder out.
            // Example: indicator 360, target 90 gives ((-270 % 360) + 540) % 360 - 180 = 90, so
            // the next indicator is 450. A half turn of +180 comes out as -180.
            int delta = ((target - indicatorRotation) % 360 + 540) % 360 - 180;
            currentRotation = pendingRotation;
            // Not wrapped to 0..359, so consecutive animations keep taking the short way.
            indicatorRotation = prevIndicatorRotation + delta;
            onRotationChanged(prevRotation, prevIndicatorRotation, currentRotation, indicatorRotation, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here but enabled only in onResume, and only when the sensor can detect
        // orientation.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reported when the device lies flat; the last quarter is kept.
                if (orientation == ORIENTATION_UNKNOWN) return;
                // Rounds to the nearest quarter: 44 gives 0, 45 gives 90, 314 gives 270, and 315
                // gives 360, which wraps to 0.
                int rotation = ((orientation + 45) / 90 * 90) % 360;
                if (rotation != pendingRotation) {
                    pendingRotation = rotation;
                    // Each new quarter restarts the wait, so only a quarter held for
                    // orientationDelayMs is reported. With a delay of 0 the report still runs on a
                    // later loop pass, not inside this callback.
                    rotationHandler.removeCallbacks(rotationReport);
                    rotationHandler.postDelayed(rotationReport, orientationDelayMs);
                }
            }
        };

        // Runs inside super.onCreate, so a subclass gets these callbacks before the code it places
        // after that call.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            onPlayServicesReady();
        } else {
            onPlayServicesMissing();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first layout, and firstDrawDone guards repeats, so onFirstDraw
                // runs once per activity instance.
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (!firstDrawDone) {
                    firstDrawDone = true;
                    onFirstDraw();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenOn();
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) orientationListener.disable();
        // Drops a report still waiting, so onRotationChanged is not called while paused.
        rotationHandler.removeCallbacks(rotationReport);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window.
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
        super.onDestroy();
    }

    /** Called once, after the first layout of the window. */
    protected void onFirstDraw() {
    }

    /** Called on every resume; a subclass that keeps the screen on calls applyKeepScreenOn here. */
    protected void keepScreenOn() {
    }

    protected void applyKeepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The device was turned from prevRotation to currentRotation (degrees, 0/90/180/270). The
     * indicator rotations are the view rotations that keep the content upright (they keep counting
     * past 360 so an animation takes the short way).
     */
    protected void onRotationChanged(int prevRotation, int prevIndicatorRotation, int currentRotation,
                                     float indicatorRotation, boolean animate) {
    }

    protected void onPlayServicesReady() {
    }

    protected void onPlayServicesMissing() {
    }

    // ---- clicks

    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    @Override
    public void onClickRipple(View view) {
        onClickView(view);
    }

    public void onClickView(View v) {
    }

    // ---- back

    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    /** True when a back press must not leave the activity. */
    public boolean isBackLocked() {
        return !backEnabled;
    }

    @Override
    public void onBackPressed() {
        // goBack also passes through here, so the lock holds for app-made back presses too.
        if (isBackLocked()) return;
        super.onBackPressed();
    }

    /** A back press made by the app. */
    public void goBack() {
        onBackPressed();
    }

    // ---- permissions

    public void setPermissionDialogLayout(int dialogLayoutId, int itemLayoutId) {
        permissionDialogLayoutId = dialogLayoutId;
        permissionItemLayoutId = itemLayoutId;
    }

    protected Typeface getDialogTypeface() {
        return Typeface.DEFAULT;
    }

    public boolean hasPermissions(String[] permissions) {
        // An empty array holds everything and gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * ALL_GRANTED when every permission is held. Otherwise the missing ones are requested under
     * requestCode and REQUESTED is returned; the result comes to onPermissionsGranted or
     * onPermissionsRetry.
     */
    public PermissionState checkPermissions(String[] permissions, int requestCode) {
        // Only the missing permissions are requested. An empty array gives ALL_GRANTED and starts
        // no request.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return PermissionState.ALL_GRANTED;
        }
        // Remembered so the OK button of showPermissionDialog asks again under the same code.
        lastPermissionRequestCode = requestCode;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
        return PermissionState.REQUESTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) {
            // cancelled, as when another request overlapped it: the user refused nothing
            return;
        }
        // The code of the latest answer becomes the one showPermissionDialog reuses.
        lastPermissionRequestCode = requestCode;

        ArrayList<String> retry = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing entry in grantResults counts as refused.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
            // Once a permission has been refused, false here means the system will not show the
            // request again, so only the settings can grant it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                retry.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        if (retry.isEmpty() && denied.isEmpty()) {
            onPermissionsGranted(requestCode);
        } else {
            // showRationale is true exactly when at least one permission can be asked again.
            onPermissionsRetry(requestCode, retry, denied, !retry.isEmpty());
        }
    }

    /** Every permission asked for under requestCode was granted. */
    protected void onPermissionsGranted(int requestCode) {
    }

    /**
     * Some permissions were refused: retry can be asked for again, denied only in the system
     * settings (never ask again); showRationale tells whether asking again is possible.
     */
    protected void onPermissionsRetry(int requestCode, ArrayList<String> retry, ArrayList<String> denied,
                                      boolean showRationale) {
    }

    /**
     * Lists the refused permissions. OK asks again for the ones that can be asked again, or, when
     * none can, opens the app's system settings; cancel closes the dialog.
     */
    public void showPermissionDialog(final ArrayList<String> retry, ArrayList<String> denied, final boolean showRationale) {
        // Only one dialog is kept; a new call replaces the one showing.
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();

        ArrayList<String> all = new ArrayList<>(retry);
        all.addAll(denied);
        // Taken now, so a later request does not change the code that OK reuses.
        final int requestCode = lastPermissionRequestCode;
        permissionDialog = new PermissionDialog(this, all.toArray(new String[all.size()]), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                // Asking again goes through checkPermissions, so permissions granted since then
                // are skipped.
                if (showRationale && !retry.isEmpty()) {
                    checkPermissions(retry.toArray(new String[retry.size()]), requestCode);
                } else {
                    // Reached when nothing can be asked again; the user has to grant the
                    // permissions in the app's system settings.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setTypeface(getDialogTypeface());
        permissionDialog.show();
    }
}
