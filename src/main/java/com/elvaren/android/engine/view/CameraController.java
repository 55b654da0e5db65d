/*
 * Opens a camera on a background handler thread and, once the helper reports it open, can start
 * the preview, calls onCameraReady and completes a pending OpenCallback. Opening is asynchronous:
 * openCamera posts the open to a lazily created HandlerThread, and the check methods poll isOpened
 * every 100 ms through retryRunnable on the MessageHandler until the camera is open. Each check
 * method does nothing and returns false when EngineConfig.CHECK_CAMERA_STATE is 0. The pending
 * callback, the start flag for polling and the released flag are shared by these paths, and the
 * helper calls synchronize on this instance.
 */
package com.elvaren.android.engine.view;

import android.content.Context;
import android.os.HandlerThread;

import com.elvaren.android.engine.camera.CameraHelper;
import com.elvaren.android.engine.camera.CameraHelperFactory;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

public abstract class CameraController {
	protected CameraHelper cameraHelper;

	/**
	 * When true, each check method returns at once without touching the camera, and the preview
	 * and id checks keep their callback in openCallback for a later check.
	 */
	private boolean busy = false;
	private boolean callbackQueued = false;
	private CameraOpenThread openThread = null;
	private MessageHandler handler;
	/**
	 * The start flag of the last check that found the camera closed, replayed by retryRunnable on
	 * each poll.
	 */
	private boolean startOnOpen = false;
	/**
	 * Set only by cancelRetry and also read on the open thread; once true, postOpen posts nothing
	 * and opens already queued are skipped.
	 */
	private boolean released;

	public CameraController(Context context, int cameraId) {
		initialize(context, cameraId);
	}

	private void initialize(Context context, int cameraId) {
		this.cameraHelper = CameraHelperFactory.create(context);
		this.cameraHelper.setCameraId(cameraId);
		this.handler = new MessageHandler();
	}

	protected abstract void onCameraReady();

	protected abstract void releaseCameraHelper();

	public CameraHelper getCameraHelper() {
		return cameraHelper;
	}

	/**
	 * With destroyCamera the camera is fully released, so checkPreviewState reopens it with the
	 * helper's current id; otherwise only the preview stops and the check finds the camera still
	 * open and restarts it at once.
	 */
	public void restartPreview(OpenCallback callback, boolean destroyCamera) {

		if (this.cameraHelper != null) {

			if (destroyCamera) {
				this.releaseCamera();
			} else {
				this.stopPreview();
			}

			checkPreviewState(true, callback);
		}
	}

	public void reopenCamera(final int cameraId, OpenCallback callback) {
		if (this.cameraHelper != null) {

			this.releaseCamera();

			checkCameraOpenedWithId(true, cameraId, callback);
		}
	}

	/**
	 * The thread is created on first use and reused, so opens run one at a time in posting order;
	 * each call queues another open even while one is pending.
	 */
	public void openCamera(final int cameraId) {

		if (openThread == null) {
			Logger.e("camera make open thread");
			openThread = new CameraOpenThread("");
		}
		synchronized (openThread) {
			Logger.e("camera open request");
			openThread.postOpen(cameraId);
		}

	}

	public boolean isCameraOpened() {
		return this.cameraHelper != null
				&& this.cameraHelper.isOpened();
	}
	
	public void openCameraIfClosed() {
		if (this.cameraHelper != null && false == this.cameraHelper.isOpened()) {
			openCamera(this.cameraHelper.getCameraId());
		}
	}

	/**
	 * Goes through stopPreview first, which subclasses may override, and both steps synchronize on
	 * this so they do not interleave with a check.
	 */
	public void releaseCamera() {
		stopPreview();

		synchronized (this) {
			this.cameraHelper.release();
		}
	}

	public boolean checkCameraOpened() {
		return checkCameraState(true);
	}

	/**
	 * Any queued retry is removed first, so at most one poll is pending. Example: camera closed,
	 * start true: startOnOpen becomes true and a retry runs 100 ms later; it repeats until
	 * isOpened is true, then starts the preview, calls onCameraReady and completes openCallback,
	 * clearing it so it fires once.
	 */
	public boolean checkCameraState(boolean start) {
		
		if ( EngineConfig.CHECK_CAMERA_STATE != 0 ) {
			if ( handler != null )
				handler.removeCallbacks(retryRunnable);
			callbackQueued = false;

			synchronized (this) {
				if (busy) {
					callbackQueued = true;
					return true;
				}

				Logger.e("comm check opend camera : "
						+ this.cameraHelper.isOpened() + " "
						+ this.cameraHelper.getCameraId());

				if (this.cameraHelper.isOpened()) {
					if (start)
						onStartPreview();
					onCameraReady();
					if (openCallback != null) {
						openCallback.onComplete();
						openCallback = null;
					}
				} else {
					this.startOnOpen = start;
					if ( handler != null ) {
						handler.removeCallbacks(retryRunnable);
						handler.postDelayed(retryRunnable, 100);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * When the camera is closed, the open is only posted, so this usually stores the callback and
	 * hands over to checkCameraState's polling; the lock on this is reentrant, so that nested call
	 * does not block.
	 */
	public boolean checkPreviewState(boolean start, OpenCallback callback) {
		if ( EngineConfig.CHECK_CAMERA_STATE != 0 ) {
			callbackQueued = false;

			synchronized (this) {
				if (busy) {
					this.openCallback = callback;
					callbackQueued = true;
					return true;
				}

				Logger.e("check opend camera : " + this.cameraHelper.isOpened() + " " + this.cameraHelper.getCameraId());

				if (!this.cameraHelper.isOpened()) {
					// openCamera only posts the open, so the second isOpened check may still be
					// false right after it. The checks of checkCameraState then wait for the open
					// and complete the callback once the camera is ready.
					openCamera(this.cameraHelper.getCameraId());
				}

				if (this.cameraHelper.isOpened()) {
					if (start)
						onStartPreview();
					onCameraReady();
				} else {
					this.openCallback = callback;
					return checkCameraState(start);
				}

				if (callback != null) {
					callback.onComplete();
				}

				return true;
			}
		}

		return false;
	}

	public boolean checkCameraOpenedWithId(boolean start, int cameraId,	OpenCallback callback) {
		if ( EngineConfig.CHECK_CAMERA_STATE != 0 ) {
			callbackQueued = false;

			synchronized (this) {
				if (busy) {
					this.openCallback = callback;
					callbackQueued = true;
					return true;
				}

				Logger.e("check opend camera : " + this.cameraHelper.isOpened() + " " + this.cameraHelper.getCameraId());

				if (!this.cameraHelper.isOpened()) {
					this.openCamera(cameraId);
				}

				if (this.cameraHelper.isOpened()) {
					if (start)
						onStartPreview();
					onCameraReady();
				} else {
					this.openCallback = callback;
					return checkCameraState(start);
				}

				if (callback != null) {
					callback.onComplete();
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Calls onCameraReady again only when the camera is already open; it neither starts the
	 * preview nor completes a callback.
	 */
	public boolean refreshPreview() {
		synchronized (this) {
			if (EngineConfig.CHECK_CAMERA_STATE != 0
					&& this.cameraHelper.isOpened()) {
				Logger.e("check opend camera : " + this.cameraHelper.isOpened() + " " + this.cameraHelper.getCameraId());
				onCameraReady();

				return true;
			}
		}
		return false;
	}

	// [NOTE] for override
	public void onStartPreview() {

	}

	// [NOTE] for override
	public void onOpenError(String msg) {

	}

	public void stopPreview() {

		synchronized (this) {
			this.cameraHelper.stopPreview();

			Logger.e("stopPreview ");
		}
	}

	private OpenCallback openCallback;

	public interface OpenCallback {
		public void onComplete();
		
	}

	/**
	 * start runs in the constructor so getLooper returns the running thread's looper for
	 * threadHandler.
	 */
	private class CameraOpenThread extends HandlerThread {

		private MessageHandler threadHandler = null;

		public CameraOpenThread(String threadName) {
			super(threadName);
			start();
			threadHandler = new MessageHandler(getLooper());

		}

		void signalDone() {
			synchronized (this) {
				notify();
			}
		}

		/**
		 * released is checked when posting and again when the job runs, so a cancelRetry in
		 * between skips the open; a failed open reports the exception text to onOpenError.
		 */
		public void postOpen(final int cameraId) {
			
			if ( !released ) {
				threadHandler.post(new Runnable() {
					public void run() {
						if ( !released ) {
							try {
								Logger.e("thread open start " + cameraId);
								cameraHelper.open(cameraId);
								Logger.e("thread open end " + cameraId);
							} catch (Exception e) {
								Logger.e("thread open error : " + e.toString());
								interrupt();
								onOpenError(e.toString());
							}
							signalDone();
						}
					}
				});				
			}
		}
	};

	/**
	 * Exceptions are swallowed, so a check that throws before reposting ends the polling.
	 */
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Logger.e("comm check retry startpreview");
				checkCameraState(startOnOpen);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Stops polling; released is never reset in this class, so later openCamera calls open
	 * nothing.
	 */
	public void cancelRetry() {
		if ( handler != null )
			handler.removeCallbacks(retryRunnable);
		
		released = true;
	}
}
