/*
 * Application class that starts Crashlytics crash reporting through Fabric after the base
 * application is created. At attach, create, low memory, trim, terminate and configuration change,
 * it writes the same error-level log entry, each time after the superclass handler has run.
 */
package com.cysavan.android.gpulumera.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.BaseApplication;
import com.elvaren.base.util.log.Logger;

import io.fabric.sdk.android.Fabric;

public class GpuApplication extends BaseApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Logger.e("apple ");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		Logger.e("apple ");
	}

	/**
	 * Adds nothing to the setup for any activity.
	 */
	@Override
	protected void onSetupActivity(BaseApplication.ActivitySetup setup, Activity activity) {
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.e("apple ");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Logger.e("apple ");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Logger.e("apple ");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 설정 값 (랜드스케이스 ~ 퍼트레잇 등..
		Logger.e("apple ");
	}
}
