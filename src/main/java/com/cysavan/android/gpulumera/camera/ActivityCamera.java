/*
 * Decides at launch where to send the user, and every branch ends by finishing this activity or by
 * showing something that later finishes it. A "market" extra opens another package, or its store
 * page. A stored "forceUpdateVer" higher than the installed version code shows an update dialog.
 * Otherwise, on first use or on a retry flagged by the caller, a filter demo runs: a bundled
 * sample image is written to app storage, both AppState URIs point at it, and an EditFragment is
 * hosted whose back action opens ActivityCameraInternal or returns a result. Back presses go to
 * that fragment while it is visible.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.base.util.log.Logger;
import com.elvaren.base.util.ScreenScaler;
import com.cysavan.android.gpulumera.base.StorageRemoteConfigActivity;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.ui.CustomDialog;
import com.cysavan.android.gpulumera.ui2.EditFragment;
import com.teacorp.foodcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityCamera extends StorageRemoteConfigActivity {
    /**
     * Set while the demo is hosted and nulled by its back action; isBackLocked checks it to decide
     * who handles back presses.
     */
    private EditFragment filterFragment;
    /**
     * Read from the "isFilterExRetry" extra. When true, the demo runs even after first use, and
     * its back action sets a result instead of opening the camera.
     */
    private boolean retryFromFilterEx = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = null;
        if (getIntent() != null)
            packageName = getIntent().getStringExtra("market");

        // -1 means the read failed, and the update check below needs both values. A missing
        // "forceUpdateVer" entry reads as 0, so it never exceeds a non-negative version code.
        int appVersion = -1;
        int forceVersion = -1;

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // prefs is assigned here and read again by the default branch below.
            prefs = getSharedPreferences(AppState.PREFS_NAME, 0);
            forceVersion = prefs.getInt("forceUpdateVer", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A "market" extra takes precedence over every other branch: the named package is opened
        // if installed and launchable, otherwise its store page if a store is there, and this
        // activity finishes either way.
        if (packageName != null) {
            // Both checks are needed because an installed package may have no launcher entry, and
            // getLaunchIntentForPackage then returns null.
            if (isPackageInstalled(packageName, getPackageManager()) && getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
                finish();
            } else {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.setData(Uri.parse("market://details?id=" + packageName));
                // A device with no store app throws ActivityNotFoundException; it is swallowed so
                // the activity still finishes.
                try {
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException noStore) {
                }
                finish();
            }
        } else if (appVersion != -1 && forceVersion != -1 && forceVersion > appVersion) {
            // Both buttons dismiss the dialog and finish the activity; the positive one first
            // opens this app's own store page.
            final CustomDialog dialog = new CustomDialog(this, getString(R.string.plz_update), new com.elvaren.base.ui.CustomDialog.CustomDialogListener() {
                @Override
                public void onPositive(com.elvaren.base.ui.CustomDialog dialog) {
                    dialog.dismiss();
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(storeIntent);
                    finish();
                }

                @Override
                public void onNegative(com.elvaren.base.ui.CustomDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            }) {
                @Override
                protected void initViews() {
                    super.initViews();
                    rootLayout = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                    dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);
                    ScreenScaler.setHeight(AppState.navBarHeight, rootLayout.findViewById(R.id.dummy_softkey));
                }

                @Override
                protected void resizeViews() {
                    super.resizeViews();
                    if (titleView != null)
                        ScreenLayout.getInstance(getContext()).applyFont(FontHolder.typeface,
                                R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{titleView});

                    if (dialogLayout != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();
                        // The dialog box is a quarter of the screen height, e.g. a 1920 px tall
                        // screen gives 480 px.
                        lp.height = (int) (AppState.screenSize.y / 4f);
                        dialogLayout.setLayoutParams(lp);
                    }
                }
            };

            // Any dismissal finishes the activity, including the dismiss calls made by the button
            // handlers, so no empty activity stays behind the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setStyle(com.elvaren.base.ui.CustomDialog.DialogType.CUSTOM)
                    .setStyleName(CustomDialog.DialogStyle.CUSTOM.toString())
                    .setLayout(R.layout.custom_dialog_normal)
            ;
            dialog.show();
        } else {
            if (getIntent() != null) {
                retryFromFilterEx = getIntent().getBooleanExtra("isFilterExRetry", false);
            }

            // The demo runs once, because "isCameraFirst" defaults to true and is cleared after
            // the fragment is committed; later launches go straight to the camera unless a retry
            // is requested.
            if (prefs.getBoolean("isCameraFirst", true) || retryFromFilterEx) {
                // check dir
                File cacheFolder = new File(getFilesDir().getAbsolutePath() + "/drawable");
                if (!cacheFolder.exists())
                    cacheFolder.mkdirs();

                File tmpImage = new File(cacheFolder.getPath(), "sample.jpeg");

                if (tmpImage.exists()) {
                    if ("sub9".equals("sub2") || "sub9".equals("sub4")) {
                        if (prefs.getBoolean("isFilterExCache", true)) {
                            prefsEditor.putBoolean("isFilterExCache", false).apply();
                            tmpImage.delete();
                            Logger.e("robin cache : " + tmpImage.exists());
                        }
                    }
                }

                // The bundled drawable is decoded and written only when no sample exists yet. It
                // is written in PNG format, which ignores the quality argument.
                if (!tmpImage.exists()) {
                    Bitmap sampleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_experience);
                    saveBitmap(cacheFolder, "sample.jpeg", sampleBitmap, Bitmap.CompressFormat.PNG, 100);
                }

                setContentView(R.layout.layout_filter_experience);
                filterFragment = new EditFragment();
                // The arguments select the demo mode of EditFragment and must be set before the
                // transaction below attaches the fragment.
                Bundle b = new Bundle();
                b.putString("navFunction", "filter_experience");
                b.putBoolean("isFirstUse", true);
                filterFragment.setArguments(b);

                // Both shared URIs point at the sample file, so code reading either AppState field
                // sees the demo image.
                AppState.lastVideoUri = Uri.fromFile(tmpImage);
                AppState.lastImageUri = AppState.lastVideoUri;
                filterFragment.loadImageUri(AppState.lastVideoUri);

                // Frees the fragment's edit and GPU resources and nulls the field, which makes
                // isBackLocked fall back to the base class. It then opens the internal camera, or
                // for a retry sets result code 1989 for the caller, and finishes in both cases.
                filterFragment.setBackAction(new Runnable() {
                    @Override
                    public void run() {
                        if (filterFragment != null) {
                            filterFragment.releaseEdit();
                            filterFragment.releaseGpuView();
                            filterFragment = null;
                        }
                        if (!retryFromFilterEx) {
                            startActivity(new Intent(ActivityCamera.this, ActivityCameraInternal.class));
                        } else {
                            setResult(1989);
                        }
                        finish();
                    }
                });

                RelativeLayout layout = (RelativeLayout) findViewById(R.id.ly_fragment);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // A bottom margin equal to ScreenScaler's bottom offset keeps the fragment clear
                // of that area.
                lp.setMargins(0, 0, 0, ScreenScaler.getInstance(this).getBottomOffset());
                findViewById(R.id.ly_fragment).setLayoutParams(lp);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.ly_fragment, filterFragment, "fragment_edit");
                // commitAllowingStateLoss lets the transaction run even after the activity state
                // has been saved, at the cost of that change not being restored.
                ft.commitAllowingStateLoss();
                // When prefsEditor is null, the flag stays true and the demo shows again on the
                // next launch.
                if (prefsEditor != null)
                    prefsEditor.putBoolean("isCameraFirst", false).apply();
            } else {
                // Not a first run: open the camera directly and drop this activity from the back
                // stack.
                Intent i = new Intent(this, ActivityCameraInternal.class);
                startActivity(i);
                finish();
            }
        }
    }


    @Override
    public boolean isBackLocked() {
        if (filterFragment != null && filterFragment.isVisible()) {
            return filterFragment.handleBack();
        } else {
            return super.isBackLocked();
        }
    }

    /**
     * Writes the bitmap to folder/fileName, replacing any existing file. It returns true unless
     * opening, writing or closing the stream throws IOException, which is logged.
     */
    public boolean saveBitmap(File folder, String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File file = new File(folder, fileName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(format, quality, fOut);
            fOut.close();
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            return false;
        } finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * A package counts as installed when getPackageInfo finds its name. NameNotFoundException maps
     * to false, and null arguments return false without a lookup.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        if (packageManager == null || packagename == null)
            return false;

        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
