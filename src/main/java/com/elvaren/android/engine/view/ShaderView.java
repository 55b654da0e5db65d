/*
 * Contract for a view showing a bitmap through a CameraEngineView shader: set an image with or
 * without rotation and flips, read or replace the shader, and the init, destroy and recycle
 * lifecycle calls.
 */
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;

import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.base.util.MessageHandler;

/**
 * Interface for Shader rendering
 * 
 * 
 */
public interface ShaderView {

	public void setImageWithShader(Bitmap image, CameraEngineView shader);

	public void setImageFull(final Bitmap image, final MessageHandler handler, final CameraEngineView shader, final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical);

	public CameraEngineView getShader();
	public void setShader(CameraEngineView shader);
	
	public void init();
	public void destroy();
	public void recycle();

}
