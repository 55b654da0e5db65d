/*
 * Uploads a bitmap as a GL texture and draws it each frame in two passes: first through a Filter
 * into the offscreen GlCanvas framebuffer, then through the current CameraEngineView shader onto
 * the default framebuffer. Image loading and texture deletion are queued onto the GL thread
 * through the host's queueEvent. updateAspectRatio rewrites the vertex and texture coordinate
 * buffers that onDrawFrame reads whenever the surface size, image size or rotation changes.
 * Replacing the shader only marks it dirty, and the new shader is initialized at the next frame on
 * the GL thread. onSurfaceCreated must run before onSurfaceChanged and drawing, because it creates
 * glCanvas and the filter.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineConfig;
import com.elvaren.android.engine.base.util.GpuInfo;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.gl.GlCanvas;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/***
 * 
 * Renders a bitmap texture through a filter and a shader.
 *
 */
public class ImageRenderer implements GLSurfaceView.Renderer {

	/**
	 * Offscreen target for the filter pass, whose texture feeds the shader pass; it stays null
	 * until onSurfaceCreated, and onDrawFrame draws nothing until then.
	 */
	protected GlCanvas glCanvas;

	protected Filter filter;
	protected CameraEngineView shader;

	/**
	 * -1 means no texture is loaded; hasTexture and both delete paths rely on this sentinel.
	 */
	protected int textureId = -1;
	
	protected int viewWidth, viewHeight;

	protected int imageWidth, imageHeight;

	/**
	 * Full-screen quad in normalized device coordinates, ordered bottom-left, bottom-right,
	 * top-left, top-right; CENTER_CROP uses it unchanged, other scale types shrink it.
	 */
	private final float defaultVertices[] = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};
	
	/**
	 * Quad positions for the shader pass, rewritten by updateAspectRatio to fit the image inside
	 * the surface.
	 */
	protected final FloatBuffer vertexBuffer;
	/**
	 * Texture coordinates for the filter pass; it is allocated empty here and only filled by
	 * updateAspectRatio once both surface and image sizes are known.
	 */
	protected final FloatBuffer textureBuffer;

	/**
	 * Positions for the filter pass into glCanvas, always the full quad.
	 */
	protected final FloatBuffer flippedVertexBuffer;
	/**
	 * Fixed rotate-180 coordinates with horizontal flip, used by the shader pass when sampling the
	 * glCanvas texture.
	 */
	protected final FloatBuffer textureBuffer180;
	protected final FloatBuffer outputTextureBuffer;
	
	/**
	 * Image size in pixels after fitting into the even-rounded surface, computed by
	 * updateAspectRatio.
	 */
	protected int scaledWidth, scaledHeight;

	/**
	 * Set only on the GL thread after a successful upload; onDrawFrame skips both passes while it
	 * is false.
	 */
	protected boolean imageLoaded;

	private boolean flipHorizontal;
	private boolean flipVertical;

	private Rotation imageRotation = Rotation.NORMAL;
	private GLTextureBase.ScaleType scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;
	private int flags = 0;
	
	protected MessageHandler handler;

	protected GLTextureBase glHost;
	
	protected boolean shaderDirty;
	
	private float bgRed = 0.9725f;
	private float bgGreen = 0.9725f;
	private float bgBlue = 0.9725f;
	
	/**
	 * Each buffer is direct, in native byte order and 4 bytes per float, as GL client-side arrays
	 * need, and is rewound to position 0 after put so GL reads from the first value.
	 */
	public ImageRenderer(CameraEngineView initShader, GLTextureBase initHost) {
		glHost = initHost;
		shader = initShader;
		vertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		vertexBuffer.put(defaultVertices).position(0);

		textureBuffer = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();

		flippedVertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		flippedVertexBuffer.clear();
		flippedVertexBuffer.put(defaultVertices).position(0);

		textureBuffer180  = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
							.order(ByteOrder.nativeOrder())
							.asFloatBuffer();
		textureBuffer180.clear();
		textureBuffer180.put(TextureCoords.getCoords(Rotation.fromAngle(180), true, false)).position(0);
		
		outputTextureBuffer  = ByteBuffer.allocateDirect(TextureCoords.DEFAULT_COORDS.length * 4)
							.order(ByteOrder.nativeOrder())
							.asFloatBuffer();
		outputTextureBuffer.clear();
		outputTextureBuffer.put(TextureCoords.getCoords(Rotation.fromAngle(180), true, false)).position(0);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface means a new GL context, so the canvas and filter are recreated here and an
		// existing shader is marked dirty so its programs are rebuilt in this context.
		GpuInfo.detect();
		Logger.e("onSurfaceCreated " + hasTexture() +  " gpu level : " + GpuInfo.level);
		
		glCanvas = new GlCanvas();
		filter = new Filter();
		filter.init();

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		
		if (shader != null) {
			shaderDirty = true;
		}
		
		// GPU configuration is set up only while EngineConfig.gpuConfig is still 0.
		if( EngineConfig.gpuConfig == 0){
			GpuInfo.initConfig();
		}
		
		if (handler != null) {
			handler.sendEmptyMessage(5858);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		Logger.e("onSurfaceChanged " + hasTexture() + " surface size : " + width + " x " + height);
		// Sizes the offscreen canvas to the surface so both passes share the same dimensions.
		glCanvas.setSize(width, height);
		
		if (shader != null) {
			shader.setOutputSize(width, height);
		}
		
		viewWidth = width;
		viewHeight = height;

		// Does nothing until an image size is also known.
		updateAspectRatio();

		if (handler != null) {
			handler.sendEmptyMessage(5859);
		}
	}

	@SuppressLint("WrongCall")
	@Override
	public void onDrawFrame(GL10 gl) {
		if (glCanvas != null) {

			// This first clear covers the whole surface, so the background colour shows even
			// before an image is loaded.
			GLES20.glViewport(0, 0, glCanvas.getWidth(), glCanvas.getHeight());

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glClearColor(bgRed, bgGreen, bgBlue, 1);

			if (imageLoaded) {
				
				// check if shader has been changed
				if (shaderDirty) {
					if (shader != null) {
						shader.init();
						shader.setOutputSize(glCanvas.getWidth(), glCanvas.getHeight());	
					}
					shaderDirty = false;
				}

				// Pass one: bind the offscreen framebuffer and clear it before drawing the source
				// texture through the filter.
				glCanvas.bind();
				
				GLES20.glViewport(0, 0, glCanvas.getWidth(),
						glCanvas.getHeight());

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				try 
				{
					if(imageLoaded){
						// Any exception from the filter pass is caught and ignored, so the frame
						// still continues to the shader pass.
						filter.draw(textureId, flippedVertexBuffer, textureBuffer);
					}
				} 
				catch (Exception e1) {
				}

				// Pass two: back to the default framebuffer (0), then the shader draws the
				// glCanvas texture with the aspect-fitted vertexBuffer.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				
				if (shader != null) {
					shader.draw(glCanvas.getTextureId(), 0, vertexBuffer, textureBuffer180);
				}
			}
		}
	}

	protected void runOnGlThread(Runnable runnable) {

		// With no host the runnable is never run, so clearImage and image loading have no effect.
		if (glHost != null) {
			glHost.queueEvent(runnable);
		}
	}

	/**
	 * Setting a shader
	 * 
	 * @param newShader
	 *            shader instance
	 */
	public void setShader(final CameraEngineView newShader) 
	{
		// A null shader is ignored; the old shader is destroyed at once on the calling thread, and
		// the new one is initialized later in onDrawFrame.
		if (newShader != null) 
		{
			if (shader != null) 
			{
				shader.destroy();
				if (handler != null) 
				{
					handler.sendEmptyMessage(5863);
				}				
			}
			
			shader = newShader;
			shaderDirty = true;
		}
	}

	public CameraEngineView getShader() {
		return shader;
	}

	/**
	 * Deletes the current texture on the GL thread.
	 */
	public void clearImage() {
		
		runOnGlThread(new Runnable() {
			@Override
			public void run() {
				
				int[] textures = new int[] {
					textureId
				};
				GLES20.glDeleteTextures( 1, textures, 0 );
				
				textureId = -1;
				imageLoaded = false;
				
			}
		});
		
	}

	/**
	 * If we have a material
	 * 
	 * @return When there is material, true
	 */
	public boolean hasTexture() {
		return textureId != -1;
	}
	
	/**
	 * Passes a null rotation, so the current rotation and flips are kept; isRefreshPhoto is only
	 * logged.
	 */
	public void setImageBitmap(Bitmap image, boolean isRefreshPhoto, final MessageHandler messageHandler) {
		setImageBitmapFull(image, isRefreshPhoto, messageHandler, null, null, false, false);
	}

	public void setImageBitmapFull(final Bitmap image, final boolean isRefreshPhoto, final MessageHandler messageHandler, final CameraEngineView targetShader, final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {

		if (image != null) 
		{
			runOnGlThread(new Runnable() {
				@Override
				public void run() {
					
					// Checked again on the GL thread, since the bitmap may have been recycled
					// after the task was queued.
					if(image == null || image.isRecycled())
					{						
						Logger.e("setImageBitmap error : " + (image == null) + " " + ((image == null) || image.isRecycled()));
						return;
					}
					
					// The old texture is deleted before the new upload so its GL name is not
					// leaked.
					if (textureId != -1) {

						// delete prev placeholder texture
						// And set -1. and change flag
						int[] textures = new int[] {
							textureId
						};
						GLES20.glDeleteTextures( 1, textures, 0 );
						
						textureId = -1;
						imageLoaded = false;
					}

					Bitmap newBmp = null;
					Logger.e("setImageBitmap start resizeBitmap jni : " + (image.getWidth() % 2 == 1)
							+ " " + image.getHeight());

					// ////괴상하게 짝수가 아닌 홀수이면 짝수로 한줄 더 생성해준다.
					if (image.getWidth() % 2 == 1) {
						// An odd-width bitmap is copied into one column wider, e.g. 1001 x 600
						// becomes 1002 x 600 with a transparent last column.
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setFilterBitmap(true);
						
						newBmp = Bitmap.createBitmap(image.getWidth() + 1,
								image.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(newBmp);
						canvas.drawARGB(0, 0, 0, 0);
						canvas.drawBitmap(image, 0, 0, paint);
					}

					// Setting the material
					textureId = ImageNativeLibrary.glTexImage2D((newBmp != null ? newBmp : image), -1);

					// Only the padded copy is recycled after upload; the caller's bitmap is left
					// as is.
					if (newBmp != null && !newBmp.isRecycled()) {
						newBmp.recycle();
						if (handler != null) {
							handler.sendEmptyMessage(5863);
						}
					}

					// When a message transfer
					if (messageHandler != null) {
						messageHandler.sendEmptyMessage(806);
					}

					// Store the rotation degrees
					if (rotation != null) {
						// Rotation and both flips change only when a rotation is given; flips
						// passed with a null rotation are ignored.
						imageRotation = rotation;

						ImageRenderer.this.flipHorizontal = flipHorizontal;

						ImageRenderer.this.flipVertical = flipVertical;
					}

					Logger.e("setImageBitmap start resizeBitmap jni2 : " + rotation);

					// The original size is stored, not the padded one, so the aspect fit ignores
					// the extra column.
					imageWidth = image.getWidth();
					imageHeight = image.getHeight();

					updateAspectRatio();
					
					Logger.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + isRefreshPhoto);

					// Set after the geometry is updated, so the first frame draws with current
					// buffers.
					imageLoaded = true;
					
					// Set a shader when shader not empty
					if (targetShader != null) {
						// Runs on the GL thread here, so the previous shader is destroyed there
						// too.
						setShader(targetShader);
					}
					
				}
				
			});
		}

	}

	/**
	 * 이미지 그리고 방식을 정하는 속성 처리
	 * 
	 * @param scaleType
	 *            비율 조정 속성
	 */
	public void setScaleType(GLTextureBase.ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public void setScaledWidth(int scaledWidth) {
		this.scaledWidth = scaledWidth;
	}

	public void setScaledHeight(int scaledHeight) {
		this.scaledHeight = scaledHeight;
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	/**
	 * Example: a 1080 x 1920 view and a 4000 x 3000 NORMAL image give ratios 0.27 and 0.64; the
	 * smaller one, 0.27, yields 1080 x 810. CENTER_INSIDE then sets quad y to ±810/1920 =
	 * ±0.421875 and x to ±1. CENTER_CROP instead gives distHorizontal (1 - 0.421875) / 2 =
	 * 0.2890625 and distVertical 0, so texture x spans 0.289 to 0.711.
	 */
	protected void updateAspectRatio() {

		// Returns early until both sizes are non-zero, leaving the buffers as they were.
		if (viewWidth == 0 || viewHeight == 0) {
			return;
		}
		if (imageWidth == 0 || imageHeight == 0) {
			return;
		}

		float imageWidth = this.imageWidth;
		float imageHeight = this.imageHeight;
		
		// A quarter turn swaps width and height, so the fit is computed for the shown orientation.
		if (imageRotation == Rotation.ROTATION_90
				|| imageRotation == Rotation.ROTATION_270) {
			imageWidth = this.imageHeight;
			imageHeight = this.imageWidth;
		}
		
		// Odd surface sizes are rounded up to even, e.g. 1081 becomes 1082.
		int setSurfaceWidth = viewWidth;
		if(setSurfaceWidth % 2 == 1){
			setSurfaceWidth++;
		}
		
		int setSurfaceHeight = viewHeight;
		if(setSurfaceHeight % 2 == 1){
			setSurfaceHeight++;
		}
		
		float ratioWidth = setSurfaceWidth / imageWidth;
		float ratioHeight = setSurfaceHeight / imageHeight;

		float ratioMax = Math.min(ratioWidth, ratioHeight);

		scaledWidth = Math.round(imageWidth * ratioMax);
		scaledHeight = Math.round(imageHeight * ratioMax);

		Logger.e("aspect collmode : " + hasTexture() + " imgRotation : " + imageRotation + " - ratioW : " + ratioWidth + ", " + setSurfaceWidth + " / " + imageWidth + " - ratioH : " + ratioHeight + ", " + setSurfaceHeight + " / " + imageHeight);
		Logger.e("aspect - ratioMax : " + ratioMax + ", sWidth : " + scaledWidth + " sHeight" + scaledHeight + " " + (setSurfaceWidth / (float) scaledWidth) + " " + (setSurfaceHeight / (float) scaledHeight));

		float newTexture[];

		// Base coordinates for the current rotation and flips, before any cropping.
		float[] textureCords = TextureCoords.getCoords(imageRotation, this.flipHorizontal, this.flipVertical);

		float newVertices[];
		if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
			
			// crop the texture coordinates so the image fills the surface; a quarter turn lays the
			// texture's x along the surface's height
			float distHorizontal = (1 - (1 / (setSurfaceHeight / (float) scaledHeight))) / 2;
			float distVertical = (1 - (1 / (setSurfaceWidth / (float) scaledWidth))) / 2;
			if (imageRotation == Rotation.ROTATION_90 || imageRotation == Rotation.ROTATION_270) {
				float dist = distHorizontal;
				distHorizontal = distVertical;
				distVertical = dist;
			}

			float[] adjustedCords = new float[8];
			adjustedCords[0] = adjustCoord(textureCords[0], distHorizontal);
			adjustedCords[1] = adjustCoord(textureCords[1], distVertical);
			adjustedCords[2] = adjustCoord(textureCords[2], distHorizontal);
			adjustedCords[3] = adjustCoord(textureCords[3], distVertical);
			adjustedCords[4] = adjustCoord(textureCords[4], distHorizontal);
			adjustedCords[5] = adjustCoord(textureCords[5], distVertical);
			adjustedCords[6] = adjustCoord(textureCords[6], distHorizontal);
			adjustedCords[7] = adjustCoord(textureCords[7], distVertical);
			newTexture = adjustedCords;

			// The cropped texture fills the whole surface: the quad keeps its full size.
			newVertices = defaultVertices;
		} else {
			newTexture = textureCords;

			newVertices = new float[] {
					defaultVertices[0] / (setSurfaceWidth / (float) scaledWidth), defaultVertices[1] / (setSurfaceHeight / (float) scaledHeight), // 0
					defaultVertices[2] / (setSurfaceWidth / (float) scaledWidth), defaultVertices[3] / (setSurfaceHeight / (float) scaledHeight), // 1
					defaultVertices[4] / (setSurfaceWidth / (float) scaledWidth), defaultVertices[5] / (setSurfaceHeight / (float) scaledHeight), // 2
					defaultVertices[6] / (setSurfaceWidth / (float) scaledWidth), defaultVertices[7] / (setSurfaceHeight / (float) scaledHeight) // 3
			};
		}
		
		// clear, put and position(0) let the next draw read all eight floats from the start.
		vertexBuffer.clear();
		vertexBuffer.put(newVertices).position(0);
		textureBuffer.clear();
		textureBuffer.put(newTexture).position(0);
	}

	private float adjustCoord(float textCoord, float dist) {

		// Any non-zero coordinate becomes 1 - dist and zero becomes dist, so with dist 0.25 the
		// range 0..1 shrinks to 0.25..0.75.
		return textCoord != 0.0f ? 1.0f - dist : dist;
	}

	/**
	 * change orientation of image
	 * 
	 * @param rotation
	 *            rotation info
	 */
	public void setImageRotation(Rotation rotation) {
		// Applied at once on the calling thread; the flips are left unchanged.
		imageRotation = rotation;

		updateAspectRatio();

	}

	public Rotation getImageRotation() {
		return this.imageRotation;
	}

	/**
	 * Setting handler
	 * 
	 * @param handler
	 *            message handler
	 */
	public void setHandler(MessageHandler handler) {
		this.handler = handler;
	}

	public void release()
	{
		// clearImage is only queued to the GL thread, while the canvas, filter and shader are
		// destroyed directly on the calling thread.
		clearImage();
		
		if(glCanvas != null)
		{
			glCanvas.release();
		}
		
		if (filter != null) {
			filter.destroy();
		}
		
		if(shader != null)
		{
			shader.destroy();
		}
		
		// Later messages to handler are skipped once it is null.
		handler = null;
	}
}
