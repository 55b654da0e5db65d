/*
 * Base activity that prepares shared app state on creation, fetches remote configuration and
 * caches its values in the "pictail_pref" preferences, and keeps watch over the chosen image save
 * location. Each time it resumes it registers a receiver for media removal and re-checks the
 * stored save path against internal and external storage availability. The storageCheckRunning
 * flag keeps this to one storage warning dialog at a time. A new folder is chosen through the
 * document-tree picker (request code 2488, handled in onActivityResult) on Lollipop and later, or
 * through FolderPickerDialog callbacks below KitKat. Subclasses react through the hooks
 * onRemoteConfigLoaded, onSavePathSet and onSavePathChanged, and share one fading toast view.
 */
package com.cysavan.android.gpulumera.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.elvaren.android.engine.filter.FilterManager;
import com.elvaren.android.engine.state.EngineState;
import com.elvaren.base.BaseActivity;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.base.analytics.Analytics;
import com.elvaren.base.util.AppFonts;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.RippleClickListener;
import com.cysavan.android.gpulumera.config.ConfigManager;
import com.cysavan.android.gpulumera.config.PathUtils;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.filter.FontHolder;
import com.cysavan.android.gpulumera.filter.ScreenLayout;
import com.cysavan.android.gpulumera.ui.CustomDialog;
import com.cysavan.android.gpulumera.ui.picker.FolderPickerDialog;
import com.cysavan.android.gpulumera.ui.picker.PickerOptions;
import com.cysavan.android.gpulumera.ui.picker.StorageAccessHelper;
import com.teacorp.foodcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Acts as the FolderPickerDialog listener, so the older-release folder picker reports its choice,
 * cancel or close back through the callbacks near the end of this class.
 */
public class StorageRemoteConfigActivity extends BaseActivity implements View.OnClickListener
        , FolderPickerDialog.Listener, RippleClickListener
{
    /**
     * Opened in onCreate and null before it, which is why every read below is guarded by a null
     * check.
     */
    protected SharedPreferences prefs;
    /**
     * A single editor created once in onCreate and reused for every write; some writes use
     * commit() so the value is on disk before the next step reads it, others use apply().
     */
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Looked up again on each setContentView; stays null when the layout has no tv_toast view, and
     * then both toast methods do nothing.
     */
    protected TextView toastView;

    /**
     * The storage warning currently on screen; each show*Dialog method replaces it, and
     * checkSavePath dismisses it before a new check.
     */
    private CustomDialog storageDialog;
    /**
     * Set when the older-release folder picker is opened; the picker callbacks and onDestroy
     * dismiss it.
     */
    private FolderPickerDialog folderPickerDialog;
    /**
     * True from the moment checkSavePath starts a check until the check finds storage usable or
     * the warning it showed is dismissed; while true, checkSavePath returns at once, so repeated
     * resumes cannot stack dialogs.
     */
    private boolean storageCheckRunning = false;
    /**
     * Set only at the end of applyRemoteConfig, after the fetched values have been committed to
     * preferences.
     */
    protected boolean configLoaded = false;

    /*
     * SharedPreference
     * forceUpdateVer: 강제 업데이트 최소 버전
     * isShowRecommandUpdate: 추천업데이트 다시보지 않기 여부
     * isLastMinimumVersion: 마지막으로 다시보지 않기 체크한 최소 버전
     * isPicQualityFromFirebase: remoteConfig로부터 받은 quality 설정값
     * seriesVersion: 시리즈 다운로드 강제 업데이트 버전
     * squareVignette: 1:1 비율 배경 비네트 값
     * normalVignette: 기타 비율 배경 비네트 값
     * squareLight: 1:1 비율 브라이트니스 값
     * normalLight: 기타 비율 브라이트니스 값
     * isInterstitialAd: 인터스티셜 광고 사용 여부
     * isInterstitialAdKr: 인터스티셜 광고 사용 여부 (한국 유저)
     * */

    private int promoteUpdateVer = -1;
    /**
     * Mirrors the "don't show again" checkbox in the update dialog; read only when that dialog's
     * negative button is pressed.
     */
    private boolean dontShowAgainChecked = false;

    /**
     * A new receiver is created on every registration; receiverRegistered keeps register and
     * unregister paired, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private BroadcastReceiver mediaReceiver = null;
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The steps after super.onCreate run in a fixed order: remote config and analytics first,
        // then fonts and preferences, then filters and layout sizes.
        super.onCreate(savedInstanceState);

        // Only initialises the remote config; the fetch itself starts when a subclass calls
        // fetchRemoteConfig.
        ConfigManager.getInstance(getApplicationContext()).initRemoteConfig();
        Analytics.getInstance(getApplicationContext()).init();

        // Clears the engine's preload flags so images and textures are loaded again for this
        // activity.
        EngineState.isImagePreloaded = false;
        EngineState.isTexturePreloaded = false;

        Logger.setDebug(AppState.debugMode);

        // 폰트 홀더 초기화. 프로그램 실행 시 사용할 폰트를 준비한다.
        FontHolder.init(this);
        setBackEnabled(false);

        // The preference file name must be set before getSharedPreferences reads it on the next
        // line.
        AppState.PREFS_NAME = "pictail_pref";

        // 프리퍼런스를 생성한다.
        prefs = getSharedPreferences(AppState.PREFS_NAME, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // 필터 manager를 미리 로드해 놓는다.
        FilterManager.getInstance().preloadFilters(this);

        // updateLayouts
        // 디바이스 사이즈 계산하여 layout 사이즈 조절
        ScreenLayout.getInstance(this).updateLayoutSizes(R.dimen.bottom_top,
                R.dimen.bottom_minimum_padding, R.drawable.camera_btn_shutter,
                R.dimen.di_btn_camera_circle_size);

        // Supplies the layouts the base class uses for its permission dialog and for each item in
        // it.
        setPermissionDialogLayout(R.layout.dialog_permission, R.layout.dialog_permission_item);

    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The toast lookup runs after every layout change, so a subclass layout that contains
        // tv_toast picks up the app font and, on screens that need it, the adjusted toast style.
        super.setContentView(layoutResID);

        toastView = (TextView) findViewById(R.id.tv_toast);
        if (toastView != null) {
            toastView.setTypeface(FontHolder.typeface);
            if (ScreenLayout.getInstance(this).shouldAdjustLayout()) {
                ScreenLayout.getInstance(this).applyToastStyle(toastView);
            }
        }

    }



    @Override
    protected void onResume()
    {
        super.onResume();

        // Logs the concrete subclass name so the log shows which screen came to the front.
        Logger.e("remember " + getLocalClassName());

        // Runs on every resume, so a storage change made while the app was in the background is
        // caught as soon as the user returns.
        resumeStorageWatch();
    }

    @Override
    protected void onPause()
    {
        Logger.e("remember " + getLocalClassName());

        // Unregistering before super.onPause keeps the media receiver alive only while the
        // activity is in the foreground, matching the registration in onResume.
        unregisterMediaReceiver();
        super.onPause();
    }

    @Override
    public void finish()
    {
        Logger.e("button false finish");
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // The picker fragment is dismissed and dropped before the activity is torn down, so no
        // later callback reaches it through this activity.
        if (folderPickerDialog != null && !folderPickerDialog.isDetached()) {
            folderPickerDialog.dismiss();
            folderPickerDialog = null;
        }

        super.onDestroy();

    }


    /**
     * Fetch with a cache expiration of 1800 seconds (30 minutes), so a value fetched more recently
     * than that is reused instead of hitting the server.
     */
    protected void fetchRemoteConfig()
    {
        // 서버 데이터 가져오기
        Logger.e("serverdata request!!!");
        final FirebaseRemoteConfig remoteConfig = ConfigManager.getInstance(this)
                .getRemoteConfig();

        // The listener is bound to this activity, so the task API drops it when the activity stops
        // and applyRemoteConfig does not run on a stopped screen.
        remoteConfig.fetch(1800).addOnCompleteListener(StorageRemoteConfigActivity.this
                , new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                // Fetched values are activated only when the fetch succeeded, yet
                // applyRemoteConfig runs either way, so after a failure it reads the values that
                // were already active or the defaults.
                boolean activated = false;
                if (task.isSuccessful()) {
                    activated = remoteConfig.activateFetched();
                }
                Logger.e("serverdata start " + task.isSuccessful() + " " + activated);
                applyRemoteConfig(remoteConfig);
            }
        });
    }

    /**
     * Each key is read in its own try block, so a key that fails to read keeps its -1 or false
     * default without stopping the other reads; all results are then written in one commit and the
     * subclass hook runs last.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig remoteConfig)
    {
        // long 타입
        int forceUpdateVer = -1;
        int seriesVersion = -1;
        int squareVignette = -1;
        int normalVignette = -1;
        int squareLight = -1;
        int normalLight = -1;

        // boolean 타입
        boolean isInterstitialAd = false;
        boolean isInterstitialAdKr = false;

        try {
            // On failure AppState.picQuality keeps whatever value it already held, and that value
            // is still saved below as isPicQualityFromFirebase.
            AppState.picQuality = (int) remoteConfig.getLong("picQuality");
        } catch (Exception e) {}

        try {
            // Kept in a field, not a local, because the update dialog's negative button stores it
            // as the last version the user opted out of.
            promoteUpdateVer = (int) remoteConfig.getLong("promoteUpdateVer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            forceUpdateVer = (int) remoteConfig.getLong("forceUpdateVer");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Example: installed versionCode 40 and promoteUpdateVer 42 means a prompt in release
            // builds; if promoteUpdateVer could not be read it stays -1 on first use, and no
            // versionCode is below that, so no prompt appears.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            if ((packageInfo.versionCode < promoteUpdateVer) && !AppState.debugMode) {
                if (prefs != null) {
                    // The opt-out is true by default, so users who never ticked "don't show again"
                    // are always prompted.
                    boolean showRecommend = prefs.getBoolean("isShowRecommandUpdate", true);

                    if (!showRecommend) {
                        // An opt-out counts only for the version it was recorded with: with
                        // isLastMinimumVersion 41 and promoteUpdateVer 42, 41 < 42 and the prompt
                        // is shown again.
                        if (prefs.getInt("isLastMinimumVersion", 0) < promoteUpdateVer) {
                            showRecommend = true;
                        }
                    }

                    if (showRecommend) {
                        showUpdateDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            seriesVersion = (int) remoteConfig.getLong("seriesVersion");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            squareVignette = (int) remoteConfig.getLong("squareVignette");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            normalVignette = (int) remoteConfig.getLong("normalVignette");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            squareLight = (int) remoteConfig.getLong("squareLight");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            normalLight = (int) remoteConfig.getLong("normalLight");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            isInterstitialAd = remoteConfig.getBoolean("isInterstitialAd");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            isInterstitialAdKr = remoteConfig.getBoolean("isInterstitialAdKr");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // commit() writes synchronously, so subclasses reading these keys in onRemoteConfigLoaded
        // see the new values.
        if (prefsEditor != null) {
            prefsEditor.putInt("forceUpdateVer", forceUpdateVer);
            prefsEditor.putInt("isPicQualityFromFirebase", AppState.picQuality);
            prefsEditor.putInt("seriesVersion", seriesVersion);
            prefsEditor.putInt("squareVignette", squareVignette);
            prefsEditor.putInt("normalVignette", normalVignette);
            prefsEditor.putInt("squareLight", squareLight);
            prefsEditor.putInt("normalLight", normalLight);
            prefsEditor.putBoolean("isInterstitialAd", isInterstitialAd);
            prefsEditor.putBoolean("isInterstitialAdKr", isInterstitialAdKr);
            prefsEditor.commit();
        }

        Logger.e("serverdata end ");

        configLoaded = true;

        // Hook for subclasses; it runs on every completed fetch, successful or not, after the
        // values above have been saved.
        onRemoteConfigLoaded();
    }

    // remote config 적용 후 호출된다. 하위 Activity에서 overriding할 수 있습니다.
    protected void onRemoteConfigLoaded()
    {
    }

    // 업데이트 권장 팝업 표시
    private void showUpdateDialog()
    {
        // The dialog subclass adds a "don't show again" checkbox and resizes itself; the listener
        // decides what each button stores.
        CustomDialog customDialog = new CustomDialog(this, getString(R.string.plz_update)
                , new CustomDialog.CustomDialogListener()
        {
            @Override
            public void onPositive(com.elvaren.base.ui.CustomDialog dialog)
            {
                // Opens the app's own store page, built from the package name.
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);

            }

            @Override
            public void onNegative(com.elvaren.base.ui.CustomDialog dialog)
            {
                // The opt-out and the version it applies to are saved only when the checkbox is
                // ticked; otherwise the negative button just closes the dialog.
                if (prefsEditor != null && dontShowAgainChecked) {
                    prefsEditor.putBoolean("isShowRecommandUpdate", false);
                    prefsEditor.putInt("isLastMinimumVersion", promoteUpdateVer);
                    prefsEditor.apply();
                }

                dialog.dismiss();
            }
        })
        {
            @Override
            protected void initViews()
            {
                super.initViews();

                rootLayout = (ConstraintLayout) findViewById(R.id.ly_dialog_root);
                dialogLayout = (ConstraintLayout) findViewById(R.id.ly_dialog);

                // Pads the bottom of the dialog by the navigation bar height so the content is not
                // hidden behind the soft keys.
                ScreenScaler.setHeight(AppState.navBarHeight, rootLayout.findViewById(R.id.dummy_softkey));

                View dontShowAgainButton = dialogLayout.findViewById(R.id.btn_dont_show_again);
                final ImageView dontShowAgainIcon = (ImageView) dialogLayout.findViewById(R.id.iv_dont_show_again);
                // Both drawables are fetched once and kept in final locals, because the click
                // handler below compares the icon by object identity against these exact
                // instances.
                final Drawable uncheckedIcon = getResources().getDrawable(R.drawable.pic_ic_cb);
                final Drawable checkedIcon = getResources().getDrawable(R.drawable.pic_ic_cb_sel);

                // Only the checked icon is tinted, which is how the two states look different.
                checkedIcon.setColorFilter(0xffd2dd3c, PorterDuff.Mode.SRC_ATOP);

                dontShowAgainIcon.setImageDrawable(uncheckedIcon);

                dontShowAgainButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (dontShowAgainIcon != null) {
                            // Identity comparison toggles between the two kept instances; an icon
                            // matching neither leaves both the image and dontShowAgainChecked
                            // unchanged.
                            if (dontShowAgainIcon.getDrawable() == uncheckedIcon) {
                                dontShowAgainIcon.setImageDrawable(checkedIcon);
                                dontShowAgainChecked = true;
                            } else if (dontShowAgainIcon.getDrawable() == checkedIcon) {
                                dontShowAgainIcon.setImageDrawable(uncheckedIcon);
                                dontShowAgainChecked = false;
                            }
                        }
                    }
                });

                if (titleView != null) {
                    ScreenLayout.getInstance(getContext())
                            .applyFont(FontHolder.typeface, R.dimen.custom_dialog_user_input_title_text_size, new
                                    TextView[]{titleView});
                }
            }

            @Override
            protected void resizeViews()
            {
                TextView dontShowAgainText = (TextView) dialogView.findViewById(R.id.tv_dont_show_again);

                if (scaleHelper != null) {
                    scaleHelper.applyFont(AppFonts.defaultFont, R.dimen.custom_dialog_rate_btn_again_text_size, new TextView[]{dontShowAgainText});
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dontShowAgainText.getLayoutParams();
                    // Left margin of the checkbox label is 5 units, scaled to the screen by
                    // scaleHelper.
                    params.leftMargin = scaleHelper.scale(5);
                    dontShowAgainText.setLayoutParams(params);
                }

                if (dialogLayout != null) {

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialogLayout.getLayoutParams();
                    // The dialog height is a quarter of the screen height, for example 1920 px
                    // tall gives 480 px.
                    params.height = (int) (AppState.screenSize.y / 4f);

                    dialogLayout.setLayoutParams(params);
                }

            }
        };

        // The custom style and the custom_dialog_update layout must be set before show() so the
        // overridden initViews and resizeViews find their views.
        customDialog.setStyle(CustomDialog.DialogType.CUSTOM)
                .setStyleName(CustomDialog.DialogStyle.CUSTOM.toString())
                .setLayout(R.layout.custom_dialog_update);

        customDialog.show();
    }

    private void resumeStorageWatch()
    {
        // The flag guards against a second registration if onResume runs again without onPause
        // having unregistered.
        if (!receiverRegistered) {
            registerMediaReceiver();
        }

        // checkSavePath returns at once while an earlier check or its dialog is still active.
        checkSavePath();
    }

    public void pickSavePath()
    {
        // Results come back through onActivityResult with code 2488 on Lollipop and later, or
        // through onPathSelected and the picker callbacks on older releases; on KitKat neither
        // picker opens and no callback fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 저장 경로 선택 요청 (결과는 onActivityResult에서 2488로 받는다)
            StorageAccessHelper.getInstance(this).openDocumentTree(2488);
        } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            PickerOptions options =
                    PickerOptions.builder().setTitle("Foodie")
                            .setShowHidden(false).setDirectoryOnly(true).build();
            folderPickerDialog = FolderPickerDialog.newInstance(options,this);
            folderPickerDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Decides whether the saved location still has usable storage: a path on internal storage
     * needs internal availability and a path on external storage needs external availability; when
     * that fails, the other storage decides which warning is shown, and if both fail the
     * clear-storage warning is shown.
     */
    @SuppressLint("NewApi")
    private void checkSavePath()
    {
        // An empty saved path means no custom location has been set, so the method ends without
        // touching storageCheckRunning.
        if (!storageCheckRunning) {
            String confPath = "";
            if (prefs != null)
                confPath = prefs.getString("imageSavePath", "");

            // Any earlier warning is closed first so the result of this check replaces it.
            if (storageDialog != null && storageDialog.isShowing()) {
                storageDialog.dismiss();
                storageDialog = null;
            }

            if (!confPath.isEmpty()) {
                Uri targetUri = Uri.parse(confPath);

                // Set before any dialog opens; each branch either clears it directly when storage
                // is usable or leaves it to the dialog's dismiss listener.
                storageCheckRunning = true;
                Logger.e("taro check storage " + targetUri);

                boolean internalIsAvailable = PathUtils.isInternalStorageAvailable();
                boolean externalIsAvailable = PathUtils.isExternalStorageAvailable(this);

                Logger.e("taro check storage2 " + internalIsAvailable + " " + externalIsAvailable + " " + PathUtils.isDocumentUri(targetUri));

                if (PathUtils.isDocumentUri(targetUri)) {
                    // The volume id is the part of the document id before the first colon, for
                    // example "primary:Pictures" gives "primary"; "primary" is treated as internal
                    // storage and any other id as external.
                    String volumeId = DocumentsContract.getDocumentId(targetUri).split(":")[0];
                    Logger.e("taro check storage3 " + volumeId);

                    if ("primary".equalsIgnoreCase(volumeId)) {
                        // Internal target that is full: if external storage is usable, suggest
                        // moving there, otherwise ask the user to free space.
                        if (!internalIsAvailable) {
                            if (externalIsAvailable) {
                                Logger.e("taro check storage4 ");
                                showNoSpaceDialog();
                            } else {
                                Logger.e("taro check storage4-1 ");
                                showClearStorageDialog();
                            }
                        } else {
                            storageCheckRunning = false;
                        }
                    } else {
                        // External target that is not usable: if internal storage is usable, offer
                        // the path switch, otherwise ask the user to free space.
                        if (!externalIsAvailable) {
                            if (internalIsAvailable) {
                                Logger.e("taro check storage5 ");
                                showMoveToExternalDialog();
                            } else {
                                Logger.e("taro check storage6 ");
                                showClearStorageDialog();
                            }
                        } else {
                            storageCheckRunning = false;
                        }
                    }
                } else
                {
                    // A plain file path counts as external only when it contains the external
                    // storage root path; a null or empty root sends every plain path to the
                    // internal branch.
                    String externalPath = PathUtils.getExternalStoragePath(this);

                    if (externalPath != null && !externalPath.isEmpty() && confPath.contains(externalPath)) {
                        if (!externalIsAvailable) {
                            if (internalIsAvailable) {
                                Logger.e("taro check storage7 ");
                                showMoveToExternalDialog();
                            } else {
                                Logger.e("taro check storage8 ");
                                showClearStorageDialog();
                            }
                        } else {
                            storageCheckRunning = false;
                        }
                    } else {
                        if (!internalIsAvailable) {
                            if (externalIsAvailable) {
                                Logger.e("taro check storage9 ");
                                showNoSpaceDialog();
                            } else {
                                Logger.e("taro check storage10 ");
                                showClearStorageDialog();
                            }
                        } else {
                            storageCheckRunning = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Warning for a full internal location; its positive button opens the same folder picker as
     * pickSavePath, and dismissing it in any way ends the current storage check.
     */
    private void showNoSpaceDialog()
    {
        // showNoSpace dialog
        storageDialog = new CustomDialog(this,
                "", "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요."
                , new CustomDialog.CustomDialogListener() {
            @Override
            public void onPositive(com.elvaren.base.ui.CustomDialog dialog)
            {
                // Same picker choice as pickSavePath; the result comes back through onActivityResult
                // with code 2488 or through onPathSelected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    StorageAccessHelper.getInstance(StorageRemoteConfigActivity.this).openDocumentTree(2488);
                } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    PickerOptions options =
                            PickerOptions.builder().setTitle("Foodie")
                                    .setShowHidden(false).setDirectoryOnly(true).build();
                    folderPickerDialog = FolderPickerDialog.newInstance(options,StorageRemoteConfigActivity.this);
                    folderPickerDialog.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onNegative(com.elvaren.base.ui.CustomDialog dialog)
            {
                // Dismissing triggers the listener below, which releases storageCheckRunning.
                storageDialog.dismiss();
            }
        });

        // The dismiss listener is the one place that clears the flag once a dialog is shown, so
        // closing by a button, by back or by touching outside all allow the next check.
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                storageCheckRunning = false;
            }
        });

        storageDialog.show();

    }


    /**
     * Warning for an external location that is no longer usable; its positive button switches the
     * save path to the last non-internal path the user picked, stored as recentSavePath in
     * onActivityResult, or to photoDirectory if none was stored.
     */
    private void showMoveToExternalDialog()
    {
        storageDialog = new CustomDialog(this, "", getString(R.string.move_to_external_alert)
                , new CustomDialog.CustomDialogListener()
        {
            @Override
            public void onPositive(com.elvaren.base.ui.CustomDialog dialog)
            {
                if (prefs != null) {
                    AppState.galleryPath = prefs.getString("recentSavePath"
                            , AppState.photoDirectory);
                    if (prefsEditor != null) {
                        prefsEditor.putString("imageSavePath", AppState.galleryPath);
                        // commit() makes the new path durable before onSavePathSet lets the
                        // subclass act on it.
                        prefsEditor.commit();
                    }

                    onSavePathSet(AppState.galleryPath);
                }

                storageDialog.dismiss();
            }

            @Override
            public void onNegative(com.elvaren.base.ui.CustomDialog dialog)
            {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                storageCheckRunning = false;
            }
        });

        storageDialog.show();
    }

    /**
     * Asks the user to free space; both buttons only close it, and closing ends the current
     * storage check.
     */
    private void showClearStorageDialog()
    {
        storageDialog = new CustomDialog(this, "", getString(R.string.clear_storage_alert)
                , new CustomDialog.CustomDialogListener()
        {
            @Override
            public void onPositive(com.elvaren.base.ui.CustomDialog dialog)
            {
                storageDialog.dismiss();
            }

            @Override
            public void onNegative(com.elvaren.base.ui.CustomDialog dialog)
            {
                storageDialog.dismiss();
            }
        });

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                storageCheckRunning = false;
            }
        });

        storageDialog.show();
    }

    /**
     * Tests a location by actually writing to it: a content URI gets a ".check" document created
     * and deleted through the document-file helper, and a plain path gets a ".check" file opened
     * for writing and deleted; any exception means not writable.
     */
    private boolean isPathWritable(String path)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (path.contains("content://")) {

                try {
                    // 현재 디렉토리가 권한이 있는 지 확인
                    DocumentFile df = StorageAccessHelper.getInstance(this).getDocumentFile(path);

                    // ".check" 파일을 쓸 수 있는 디렉토리
                    DocumentFile chk = StorageAccessHelper.getInstance(StorageRemoteConfigActivity.this)
                            .createFile(df, ".check", "text/plain");

                    // 테스트 성공시 ".check" 파일 삭제
                    chk.delete();

                } catch (Exception e) {
                    Logger.e("SAFileWriter e: " + e.getLocalizedMessage());
                    return false;
                }
            } else {
                OutputStream out = null;
                try {
                    File f = new File(path, ".check" + ".txt");
                    // Opening the stream creates the file, so reaching the next line proves the
                    // directory accepts new files.
                    out = new FileOutputStream(f);
                    f.delete();
                } catch (Exception e) {
                    Logger.e("miles path exception : " + e.toString());
                    return false;
                } finally {
                    // The stream is closed in finally so the probe does not leave an open file
                    // handle, whether or not the write succeeded.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // 안드로이드 Kitkat 버전 지원안함
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // KitKat is reported as not writable without any test.
                return false;
            }

            OutputStream out = null;
            try {
                File f = new File(path, ".check");
                out = new FileOutputStream(f);

                // 성공시 파일 삭제
                f.delete();
            } catch (Exception e) {
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return true;
    }

    /**
     * On removal, bad removal or ejection of media, a custom save path is reset to the default
     * photo directory and subclasses are told through onSavePathChanged; a path that is empty or
     * already the default is left alone.
     */
    private void registerMediaReceiver()
    {
        mediaReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // 기본 저장경로가 아닌 경우에만 수행
                if ((action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT))) {
                    if (prefs != null) {
                        String curPath = prefs.getString("imageSavePath", "");

                        // Compared ignoring case, so a saved path equal to photoDirectory in any
                        // case counts as already default and nothing is reset.
                        if (!curPath.isEmpty() && !curPath.equalsIgnoreCase(AppState.photoDirectory)) {
                            AppState.galleryPath = AppState.photoDirectory;
                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", AppState.photoDirectory);
                                // AppState.galleryPath is updated at once, so apply() writing in
                                // the background is enough before the hook runs.
                                prefsEditor.apply();
                            }

                            onSavePathChanged();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI for the mount point, so without the "file" data scheme
        // the filter would never match them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterMediaReceiver()
    {
        // Guarded by the flag because unregisterReceiver throws for a receiver that is not
        // registered.
        if (receiverRegistered) {
            unregisterReceiver(mediaReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Hook called after a media removal has reset the save path to the default directory.
     */
    protected void onSavePathChanged()
    {
        // Activity에 따라 overriding할 수 있습니다.
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2488 is the one passed to openDocumentTree in pickSavePath and in the
        // no-space dialog, so only results from those folder pickers are handled here; any other
        // request code falls through untouched.
        if (requestCode == 2488) {
            // A successful pick runs the full path: take permission, resolve the tree, test it,
            // then save it or show an error toast.
            if (resultCode == RESULT_OK) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  // only targeting above KitKat...
                {
                    Logger.e("taro 1");

                    try {
                        Uri uri = data.getData();
                        // Persisting the permission keeps access to the chosen tree across
                        // restarts; takeFlags keeps only the read and write bits from the result
                        // intent, and a failure here is only logged so the rest still runs.
                        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    } catch (Exception e) {
                        Logger.e("miles e : " + e.getLocalizedMessage());
                    }

                    // A null tree URI ends handling silently, with no toast and no new check.
                    Uri pathUri = StorageAccessHelper.getInstance(StorageRemoteConfigActivity.this)
                            .getTreeUri(requestCode, resultCode, data);

                    if (pathUri != null) {

                        if (PathUtils.isDocumentUri(pathUri)) {
                            // For the primary volume the content URI is converted to a file path,
                            // so it is tested and saved as a plain path; other volumes keep the
                            // content URI string, which isPathWritable tests through the document
                            // API.
                            String volumeId = DocumentsContract.getDocumentId(pathUri).split(":")[0];
                            String pathStr = PathUtils.getPathFromUri(this, pathUri);
                            String realPath = pathUri.toString();

                            if ("primary".equalsIgnoreCase(volumeId)) {
                                realPath = pathStr;
                            }

                            // Only a location that passes the write probe becomes the save path; a
                            // failed probe keeps the old path and shows an error toast for 700 ms.
                            if (isPathWritable(realPath)) {
                                Logger.e("taro 8 " + pathStr + " / " + realPath);
                                AppState.galleryPath = realPath;
                                if (prefsEditor != null) {
                                    prefsEditor.putString("imageSavePath", realPath);
                                    prefsEditor.commit();
                                }

                                // recentSavePath is updated only for non-internal paths, and the
                                // move-to-external dialog falls back to it.
                                if (!PathUtils.isInternalPath(this, realPath)) {
                                    if (prefsEditor != null) {
                                        prefsEditor.putString("recentSavePath", realPath);
                                        prefsEditor.commit();
                                    }
                                }

                                onSavePathSet(realPath);

                            } else {
                                // 변경 실패 토스트
                                showToast(getString(R.string.setting_unsupported_path), 700, false);
                            }

                            // Re-validates storage for the newly saved path; it does nothing if a
                            // storage check is still running.
                            checkSavePath();
                        } else {
                            // 변경 실패 토스트
                            showToast(getString(R.string.setting_unsupported_path), 700, false);
                        }
                    }
                }

            } else    // Gallery 접근 거부 또는 Path Picking 거부 시 저장경로 Gallery Path로 변경
            {
                // On a cancelled or refused pick, a custom path already saved is kept; otherwise
                // galleryPath falls back to photoDirectory, and the subclass hears the outcome in
                // both cases.
                boolean useDefaultPath = true;
                if (prefs != null) {
                    String curPath = prefs.getString("imageSavePath", "");

                    if (!curPath.isEmpty() && !curPath.equalsIgnoreCase(AppState.photoDirectory)) {
                        useDefaultPath = false;
                    }
                }

                if (useDefaultPath) {
                    AppState.galleryPath = AppState.photoDirectory;
                }

                onSavePathSet(AppState.galleryPath);
            }
        }

    }


    /**
     * Older-release picker result: the chosen path becomes the save path straight away, without
     * the write probe used in onActivityResult.
     */
    @Override
    public void onPathSelected(@NonNull String path)
    {
        if (path != null) {
            AppState.galleryPath = path;

            folderPickerDialog.dismiss();
            if (prefsEditor != null) {
                prefsEditor.putString("imageSavePath", path);
                prefsEditor.apply();
            }

            onSavePathSet(AppState.galleryPath);
        }
    }

    /**
     * Cancel and close both report null to onSavePathSet, which tells the subclass that no folder
     * was chosen.
     */
    @Override
    public void onPickerCancel()
    {
        folderPickerDialog.dismiss();
        onSavePathSet(null);
    }

    @Override
    public void onPickerClose()
    {
        folderPickerDialog.dismiss();
        onSavePathSet(null);
    }

    @Override
    public void onPickerOpened()
    {
        // Do nothing.
    }


    @Override
    protected Typeface getDialogTypeface()
    {
        // Dialogs built by the base class use the same typeface as the rest of the app.
        return FontHolder.typeface;
    }


    /**
     * Hook called with the path that is now in use, or with null when the older-release picker is
     * cancelled or closed.
     */
    public void onSavePathSet(String path)
    {
        // Activity에 따라 overriding할 수 있습니다.
    }

    /**
     * Chooses the background color: a message uses translucent yellow-green and anything else
     * translucent red; alpha 0xcc is 204/255, about 80% opacity. Any exception from showing the
     * toast is swallowed.
     */
    public void showToast(String message, int delay, boolean isMessage)
    {
        if (toastView != null) {
            int toastColor = (isMessage) ? 0xccd2dd3c : 0xccff2222;

            if (toastColor != -1) {
                try {
                    showToastWithColor(message, delay, toastColor);
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Fades in over 400 ms, then after delay ms fades out over 500 ms and sets the view to GONE;
     * for example delay 700 keeps the toast fully shown for 700 ms, and a negative delay leaves it
     * on screen.
     */
    public void showToastWithColor(String message, final int delay, @ColorInt int color)
    {
        if (toastView != null) {
            try {
                toastView.setText(message);
                toastView.setBackgroundColor(color);

                // When the toast is already visible, only its text and color change and no new
                // fade-out is scheduled, so the fade-out already pending from the earlier call
                // still hides it.
                if (toastView.getVisibility() != View.VISIBLE) {
                    AnimationBuilder.with(AnimationType.FadeIn)
                            .duration(400).listener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            // Made visible at the start of the fade-in so the fade is seen instead
                            // of a view that appears only when the animation ends.
                            toastView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            if (delay >= 0) {
                                AnimationBuilder.with(AnimationType.FadeOut).duration(500).delay(delay).listener
                                        (new Animator.AnimatorListener()
                                {
                                    @Override
                                    public void onAnimationStart(Animator animator)
                                    {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator)
                                    {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator)
                                    {
                                        // The null check guards the view again in case it has been
                                        // cleared by the time the delayed fade-out ends.
                                        if (toastView != null) {
                                            toastView.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator)
                                    {
                                    }
                                }).start(toastView);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                        }
                    }).start(toastView);
                }
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

}
