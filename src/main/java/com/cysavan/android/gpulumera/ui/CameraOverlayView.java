/*
 * Forwards two callbacks from the camera surface view to the hosting activity, but only when that
 * activity is a CameraBaseActivity. Preview start calls applyCameraParameters, and an open failure
 * passes the file path to onCameraFailed.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.cysavan.android.gpulumera.camera.CameraBaseActivity;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.elvaren.base.util.log.Logger;

public class CameraOverlayView extends SurfaceCameraView {
	
	public CameraOverlayView(Context context, GLTextureAll glView, int size) {
		super(context, glView, size);
	}
	
	@Override
	public void onStartPreview() {
		Logger.log("onActivitySetting " + (activity!=null));
		if(activity != null && activity instanceof CameraBaseActivity) {
			((CameraBaseActivity) activity).applyCameraParameters();
		}
	}
	
	@Override
	public void onOpenError(String filePath) {
		if(activity != null && activity instanceof CameraBaseActivity) {
			((CameraBaseActivity) activity).onCameraFailed(filePath);
		}
	}
}
