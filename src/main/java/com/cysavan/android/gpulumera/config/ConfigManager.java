/*
 * Process-wide holder whose first construction records in AppState whether the locale's country is
 * KR and whether the installed package is debuggable, then configures the Universal Image Loader
 * singleton. Firebase Remote Config is set up separately and lazily by initRemoteConfig. That
 * method reads AppState.debugMode, so the constructor must have run first, and getRemoteConfig
 * returns null until it is called. releaseImageLoader tears the image loader down again.
 */
package com.cysavan.android.gpulumera.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cysavan.android.gpulumera.filter.AppState;
import com.elvaren.base.util.log.Logger;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teacorp.foodcam.R;

public class ConfigManager {

    private static ConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;
    private Context context;

    /**
     * Creates the single instance on the first call, and later calls ignore their context
     * argument. Storing the application context keeps the singleton from holding the caller's
     * activity.
     */
    public static ConfigManager getInstance(Context context) {
        if(instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    public ConfigManager(Context context) {
        this.context = context;

        if(this.context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("KR")) {
            AppState.isKoreanLocale = true;

        } else {
            AppState.isKoreanLocale = false;
        }

        try {
            // Reads FLAG_DEBUGGABLE from the installed package's flags. If the package lookup
            // fails, the app is treated as a release build.
            boolean isDebug = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo
                    .FLAG_DEBUGGABLE) != 0;

            if(isDebug) {
                AppState.debugMode = true;
            } else {
                AppState.debugMode = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppState.debugMode = false;
        }

        initCore();
    }

    public void initCore() {
        initImageLoader(context);
    }

    public void initImageLoader(Context context) {
        //선결 설정
        try {
            // Loader threads run two steps below normal priority, and bitmaps sit in a weakly
            // referenced memory cache that can be reclaimed under memory pressure. An init failure
            // is only printed.
            ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .memoryCache(new WeakMemoryCache())
                    .build();

            ImageLoader.getInstance().init(imageLoaderConfiguration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initRemoteConfig() {
        Logger.e("serverdata init " + AppState.debugMode);

        // Only the first call configures Remote Config, with developer mode following the
        // debuggable flag and defaults taken from remote_config_default. Exceptions are ignored,
        // which can leave the instance assigned without defaults or settings.
        if(remoteConfig == null) {
            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(AppState.debugMode)
                        .build();

                remoteConfig.setDefaults(R.xml.remote_config_default);
                remoteConfig.setConfigSettings(configSettings);
            } catch (Exception e) {
            }
        }

    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void releaseImageLoader() {
        // Clears cached bitmaps before destroying, and does nothing if the loader was never
        // initialized.
        if(ImageLoader.getInstance() != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().destroy();
        }
    }

}
