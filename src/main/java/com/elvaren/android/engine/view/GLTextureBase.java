/*
 * A GLTextureView for still images that draws through an ImageRenderer and a CameraEngineView
 * shader. The renderer is always created in the constructor, so the methods here call it without
 * null checks. Most changes to the image, shader or scale type are followed by recycle, the view's
 * hook into GLTextureView. Shader changes are queued onto the GL thread, while image changes reach
 * the renderer on the caller's thread; destroy recycles the bitmap, queues renderer release and
 * detaches the handler.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.ogles.GLTextureView;
import com.elvaren.android.engine.egl.EglConfigChooser;
import com.elvaren.android.engine.egl.EglContextFactory;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

public class GLTextureBase extends GLTextureView implements ShaderView {
    protected MessageHandler handler;
    protected Bitmap image;
    protected ImageRenderer renderer;

    public GLTextureBase(Context context) {
        super(context);
        initEgl();
    }

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEgl();
    }

    @SuppressLint("NewApi")
    private void initEgl() {
        setEGLConfigChooser(new EglConfigChooser(false));
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        // Config chooser, context factory and client version 2 are set before createRenderer calls
        // setRenderer.
        createRenderer();
    }

    protected void createRenderer() {
        renderer = new ImageRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setShader(final CameraEngineView shader) {
        if (shader == null) {
            Logger.e("setShader error : shader is null");
            return;
        }

        // The shader is set and recycle called inside the same GL-thread runnable, so recycle
        // follows the shader change.
        queueEvent(new Runnable() {
            public void run() {
                GLTextureBase.this.renderer.setShader(shader);
                recycle();
            }
        });
    }

    @Override
    public CameraEngineView getShader() {
        return renderer == null ? null : renderer.getShader();
    }

    @Override
    public void recycle() {
        super.recycle();
    }

    /**
     * The renderer receives the bitmap on the calling thread, unlike setShader.
     */
    public void setImage(Bitmap bitmap) {
        this.image = bitmap;
        renderer.setImageBitmap(bitmap, false, null);
        recycle();
    }

    @Override
    public void setImageWithShader(Bitmap bitmap, CameraEngineView shader) {
        if (shader == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        renderer.setImageBitmapFull(bitmap, false, null, shader, null, false, false);
        recycle();
    }

    @Override
    public void setImageFull(Bitmap bitmap, MessageHandler messageHandler, CameraEngineView shader,
                             Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        if (shader == null) {
            Logger.e("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        renderer.setImageBitmapFull(bitmap, false, messageHandler, shader, rotation, flipHorizontal, flipVertical);
        recycle();
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Clears and recycles the image as GLTextureAll.setScaleType does; setScaleTypeOnly keeps it
     * and skips recycle.
     */
    public void setScaleType(ScaleType type) {
        renderer.setScaleType(type);
        renderer.clearImage();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        recycle();
    }

    public void setScaleTypeOnly(ScaleType type) {
        renderer.setScaleType(type);
    }

    /**
     * No recycle follows here, unlike the other setters.
     */
    public void setRotation(Rotation rotation) {
        renderer.setImageRotation(rotation);
    }

    @Override
    public void init() {
        renderer.clearImage();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        recycle();
    }

    /**
     * Drops the reference without recycling the bitmap, unlike init, so the caller keeps ownership
     * of it.
     */
    public void resetImage() {
        image = null;
        renderer.clearImage();
        recycle();
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;

        if (renderer != null) {
            renderer.setHandler(handler);
        }
    }

    /**
     * An already recycled bitmap stays referenced.
     */
    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    /**
     * The bitmap is recycled on the calling thread and the renderer released on the GL thread;
     * message 5863 goes to the handler before it is detached from view and renderer.
     */
    @Override
    public void destroy() {
        recycleImage();
        queueEvent(new Runnable() {
            public void run() {
                if (renderer != null) {
                    renderer.release();
                }
            }
        });

        if (handler != null) {
            handler.sendEmptyMessage(5863);
        }

        setHandler(null);
    }

    public Rotation getImageRotation() {
        return renderer.getImageRotation();
    }

    /**
     * The final-size accessors map onto the renderer's scaled width and height.
     */
    public void setFinalWidth(int finalWidth) {
        renderer.setScaledWidth(finalWidth);
    }

    public void setFinalHeight(int finalHeight) {
        renderer.setScaledHeight(finalHeight);
    }

    public int getFinalWidth() {
        return renderer.getScaledWidth();
    }

    public int getFinalHeight() {
        return renderer.getScaledHeight();
    }

    /**
     * A separate enum from GLTextureAll.ScaleType with the same constants; values of one cannot be
     * passed where the other is expected.
     */
    public enum ScaleType {CENTER_INSIDE, CENTER_CROP}
}
