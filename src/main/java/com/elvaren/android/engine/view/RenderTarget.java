/*
 * Contract for an offscreen render target that exposes its texture id, size, camera helper,
 * texture coordinates and release, with a callback that receives the attached target.
 */
package com.elvaren.android.engine.view;

import com.elvaren.android.engine.camera.CameraHelper;

public interface RenderTarget {

	public int getTextureId();
	public void setSize( int width, int height );
	public void setCameraHelper(CameraHelper cameraHelper);
	public void setCallback(Callback callback );
	public void setTextureCoords( float[] newCoords );
	public void releaseTarget();
	
	// CALLBACKS
	public interface Callback 
	{
		public void onAttached(RenderTarget target);
	}
}
