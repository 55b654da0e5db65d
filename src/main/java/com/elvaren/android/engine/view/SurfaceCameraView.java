/*
 * Wires CameraController's open and ready flow to a GLTextureAll view, which also acts as the
 * CaptureDelegate that receives the camera helper, ready and preview notifications and picture
 * requests. The camera is opened when a surface becomes available, through either the
 * SurfaceHolder callback or the TextureView listener, unless the view shows a captured image or
 * preview is disabled. It is released when the surface is destroyed, and the view's handler then
 * gets an empty message. Capture calls pass to the delegate and do nothing when none is attached.
 */
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.elvaren.android.engine.camera.CameraHelper;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

public class SurfaceCameraView extends CameraController implements
		SurfaceHolder.Callback {

	private GLTextureAll glView;
	private CaptureDelegate controller;
	protected Activity activity;

	private boolean previewDisabled;

	public SurfaceCameraView(Context context, final GLTextureAll glView, int cameraId) {
		super(context, cameraId);

		// glView must be set before setController, which registers the surface listener on it.
		this.glView = glView;
		setController(this.glView);
	}

	// this is needed for SurfaceView mode
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			if (glView != null && !glView.isCapturedImage() && !previewDisabled)  {
				Logger.e("open camera " + cameraHelper.getCameraId());
				openCamera(cameraHelper.getCameraId());
			}
		} catch (Exception ex) {
			Logger.e("error " + ex.getLocalizedMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.e("width :  " + width + " height : " + height + " isCapturedImage ? " + glView.isCapturedImage());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing goes through the overridden stopPreview, so the delegate is told the preview
		// stopped before the camera is freed.
		releaseCamera();
		Logger.e("release camera " + cameraHelper.getCameraId());
		if(glView != null && glView.getHandler() != null)
			glView.getHandler().sendEmptyMessage(5860);
	}

	// this is needed for TextureView mode
	private void setController(final CaptureDelegate controller) {

		// Detaches any earlier delegate and listener first, so only one delegate holds the helper
		// at a time.
		releaseCameraHelper();

		this.controller = controller;
		this.controller.setCameraHelper(cameraHelper);

		if (glView != null) {
			glView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
						int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					releaseCamera();
					Logger.e("roanewcamera release camera " + cameraHelper.getCameraId());
					if(glView != null && glView.getHandler() != null)
						glView.getHandler().sendEmptyMessage(5860);
					
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface,
						int width, int height) {
					try {
						if (glView != null && !glView.isCapturedImage() && !previewDisabled)  {
							Logger.e("roanewcamera open camera " + cameraHelper.getCameraId());
							openCamera(cameraHelper.getCameraId());
						}
					} catch (Exception ex) {
						Logger.e("error " + ex.getLocalizedMessage());
					}
				}
			});
		}
	}

	@Override
	protected void releaseCameraHelper() {
		if (this.glView != null) {
			this.glView.setSurfaceTextureListener(null);
		}

		if (this.controller != null) {
			this.controller.setCameraHelper(null);
			this.controller = null;
		}
	}

	@Override
	protected void onCameraReady() {
		// Runs from the controller's check methods while they hold the lock on this.
		if (this.controller != null) {
			this.controller.onReady();
		}
	}

	public void startPreview() {
		if (this.controller != null) {
			this.controller.onPreviewRestart();
		}
	}

	@Override
	public void stopPreview() {
		// The camera preview stops under the controller's lock, and only then is the delegate
		// notified; releaseCamera also comes through here.
		super.stopPreview();

		if (this.controller != null) {
			this.controller.onPreviewStop();
		}
	}

	public boolean isPictureTaken() {

		if (glView != null)
			return glView.isCapturing();
		else
			return false;
	}

	public void attachActivity(Activity activity, MessageHandler handler) {
		this.activity = activity;

		if (glView != null) {
			// This handler is the one that gets the message sent when the surface is destroyed.
			glView.setHandler(handler);
		}
	}

	public void takePicture(final BitmapPredicate predicate,
			Camera.PictureCallback callback) {
		takePicture(predicate, false, callback);
	}

	public void takePicture(final BitmapPredicate predicate,
			boolean needRotate, Camera.PictureCallback callback) {
		if (this.controller != null) {
			this.controller.takePicture(predicate, needRotate, callback);
		}
	}

	public void takePictureWithOptions(final BitmapPredicate predicate,
			boolean flip, final int magnification, boolean rotate,
			boolean flipLater) {
		if (this.controller != null) {
			this.controller.takePictureWithOptions(predicate, flip,
					magnification, rotate, flipLater);
		}
	}

	public void setPreviewDisabled(boolean disabled) { 
		// Only affects later surface-available opens; a camera already open stays open.
		previewDisabled = disabled;
		if (glView != null)
			glView.setDisablePreview(disabled);
	}
	
	public boolean isPreviewDisabled() {
		return previewDisabled;
	}

	// [NOTE] for override
	public void onActivitySetting() {

	}

	// [NOTE] for override
	public void onFilePath(String filePath) {

	}
	
	public interface BitmapPredicate {
		boolean compare(final Bitmap previous, final Bitmap current);
	}

	/**
	 * setCameraHelper gets null when the delegate is detached in releaseCameraHelper.
	 */
	public static interface CaptureDelegate {

		void takePicture(final BitmapPredicate predicate, final boolean needRotate,
				final Camera.PictureCallback callback);

		void takePictureWithOptions(final BitmapPredicate predicate,
				boolean flip, final int magnification,
				boolean rotate, boolean flipLater);

		void onPreviewRestart();

		void onPreviewStop();

		void setCameraHelper(final CameraHelper cameraHelper);

		void onReady();
	}
}
