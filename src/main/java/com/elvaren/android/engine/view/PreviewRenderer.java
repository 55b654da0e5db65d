/*
 * Draws one bitmap, uploaded as a GL texture, through a CameraEngineView filter onto a
 * GLSurfaceView, scaled to fill the view and cropped, with optional rotation and flips.
 * setImageBitmap replaces the texture, and updateTextureCoords rebuilds the vertex and texture
 * buffers whenever the image size, view size or rotation changes. Filter setup waits for the next
 * onDrawFrame after a new surface, where the GL context is current. GLES20 calls act on the
 * context current on the calling thread, so setImageBitmap and releaseTextures need that context
 * too.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.base.util.AppCleaner;
import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {

	// Sample vertex coordinates
	private final float vertexCoords[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f,
			1.0f, 1.0f, 1.0f };

	/**
	 * Both stay 0 until the first image; then the scale is infinite, the rounded sizes are 0 and
	 * the quad shrinks to a point, while hasImage keeps anything from being drawn.
	 */
	private int imageWidth, imageHeight;
	private int viewWidth, viewHeight;

	private boolean hasImage;

	/**
	 * -1 means no texture; glDeleteTextures ignores names that are not existing textures, so
	 * deleting it is a no-op.
	 */
	private int textureId = -1;

	private boolean needsSetup;

	// Vertex and texture coordinate buffers
	private FloatBuffer vertexBuffer, textureBuffer;

	private CameraEngineView filter;

	private Rotation rotation = Rotation.NORMAL;
	private boolean flipHorizontal = false;
	private boolean flipVertical = false;

	public PreviewRenderer(final CameraEngineView engineView) {

		this.filter = engineView;

		// Create vertex buffer
		vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexCoords).position(0);

		// Create texture buffer
		textureBuffer = ByteBuffer
				.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * A newly created context has none of the filter's GL objects, so the filter is set up again
	 * on the next frame.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (filter != null) {
			needsSetup = true;
		}

		Logger.e("onSurfaceCreated " );
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		if (filter != null) {
			filter.setOutputSize(width, height);
		}
		updateTextureCoords();

		Logger.e("onSurfaceChanged width : " + width + " height : " + height);
	}

	@SuppressLint("WrongCall")
	@Override
	public void onDrawFrame(GL10 gl) {
		if(gl != null) {
			if (needsSetup) {
				if (filter != null) {
					filter.init();
					filter.setOutputSize(viewWidth, viewHeight);
				}
				needsSetup = false;
			}
	
			GLES20.glViewport(0, 0, viewWidth, viewHeight);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	
			if (hasImage && filter != null) {
				filter.draw(textureId, null, vertexBuffer, textureBuffer);
			}
		}
	}

	public void releaseTextures() {
		int[] textures = new int[] { textureId };
		GLES20.glDeleteTextures(1, textures, 0);

		textureId = -1;
		hasImage = false;
	}

	/**
	 * Example: a 1081 by 1920 bitmap is drawn at the left of a transparent 1082 by 1920 ARGB_8888
	 * copy, which is uploaded and then recycled; the caller's bitmap is never recycled here.
	 */
	public void setImageBitmap(final Bitmap bitmap, boolean recycle) {

		if ( bitmap != null && bitmap.isRecycled() == false ) {
			
			int[] textures = new int[] { textureId };
			GLES20.glDeleteTextures(1, textures, 0);
	
			textureId = -1;
			hasImage = false;

			Logger.e("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1));	

			// Odd widths are padded by one column before upload
			final Bitmap resizeBitmap;
			
			if (bitmap.getWidth() % 2 == 1) {
				
				Paint paint = new Paint();
				paint.setDither(false);
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);
				resizeBitmap = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(resizeBitmap);
				
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawBitmap(bitmap, 0, 0, paint);
			}
			else {
				resizeBitmap = null;
			}
			
			hasImage = true;

			textureId = ImageNativeLibrary.glTexImage2D(resizeBitmap != null ? resizeBitmap : bitmap, -1);
			
			Logger.e("setImageBitmap start resizeBitmap jni end : " + (bitmap.getWidth() % 2 == 1));	
			
			if ( resizeBitmap != null && resizeBitmap.isRecycled() == false ) {
				
				resizeBitmap.recycle();
				AppCleaner.clean();
			}

			// The unpadded size is recorded, so the crop math ignores the extra column.
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			
			// This needs the view size: for an image set before onSurfaceChanged, that call
			// computes them again.
			updateTextureCoords();
			
		}
		else {
			Logger.e("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
		}
	}

	/**
	 * Example with NORMAL rotation, a 1080 by 1920 view and a 1000 by 1000 image: scale =
	 * max(1.08, 1.92) = 1.92, the scaled size is 1920 by 1920, xscale about 1.778 and yscale 1, so
	 * the quad spans about ±1.778 in x and about 22% of the image width is cut from each side.
	 */
	private void updateTextureCoords() {
		float rotatedViewWidth = viewWidth;
		float rotatedViewHeight = viewHeight;
		
		if ( this.rotation == Rotation.ROTATION_270 || this.rotation == Rotation.ROTATION_90 ) {
			rotatedViewWidth = viewHeight;
			rotatedViewHeight = viewWidth;
		}
		
		float scale = Math.max(rotatedViewWidth / this.imageWidth,	rotatedViewHeight / this.imageHeight);

		int scaleWidth = Math.round(scale * imageWidth);
		int scaleHeight = Math.round(scale * imageHeight);
		
		float xscale = scaleWidth / rotatedViewWidth;
		float yscale = scaleHeight / rotatedViewHeight;
		
		Logger.e("  " + scaleWidth + " x " + scaleHeight + "   " + xscale + " x " + yscale);
		
		float[] textures = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);

		// The quad is stretched past the view by the scales, and the part outside is cropped; a
		// quarter turn lays the image's width along the view's height.
		if (this.rotation == Rotation.ROTATION_270 || this.rotation == Rotation.ROTATION_90) {
			float swap = xscale;
			xscale = yscale;
			yscale = swap;
		}
		float[] newVertex = { vertexCoords[0]*xscale, vertexCoords[1]*yscale, vertexCoords[2]*xscale, vertexCoords[3]*yscale, vertexCoords[4]*xscale, vertexCoords[5]*yscale, vertexCoords[6]*xscale, vertexCoords[7]*yscale};
		
		// Update buffers
		vertexBuffer.clear();
		vertexBuffer.put(newVertex).position(0);

		textureBuffer.clear();
		textureBuffer.put(textures).position(0);
	}

	public void setRotation(final Rotation rotation) {
		this.rotation = rotation;
		updateTextureCoords();
	}

	/**
	 * The flips are stored before setRotation so its recompute already uses them.
	 */
	public void setRotation(final Rotation rotation, boolean flipHorizontal,	boolean flipVertical) {
		this.flipHorizontal = flipHorizontal;
		this.flipVertical = flipVertical;

		setRotation(rotation);
	}

	/**
	 * Frees only the texture; the filter is not released here.
	 */
	public void release() {
		releaseTextures();
	}
}
