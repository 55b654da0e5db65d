package com.elvaren.android.engine.base.ogles.pipeline;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * A set of framebuffer objects of one size, each with an RGBA texture, made on the thread of the
 * current GL context. selectFrame makes one of them the drawing target.
 */
public class GlPreviewPipeline {
    private static final String TAG = GlPreviewPipeline.class.getSimpleName();

    private int width;
    private int height;
    /**
     * Empty arrays, not null, mean nothing is allocated. isReady and release rely on the length.
     */
    private int[] frameBuffers = new int[0];
    private int[] textures = new int[0];
    private int selected;
    private final float[] projMatrix = new float[16];
    private final float[] texMatrix = new float[16];

    public GlPreviewPipeline() {
        Matrix.setIdentityM(projMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    /**
     * Makes count framebuffers of width x height; with forceLandscape a portrait size is turned
     * so the width is the longer side. Earlier ones are freed first.
     */
    public void configure(int width, int height, boolean forceLandscape, int count) {
        // Frees the earlier set first. GL deletes need the same context current as when the
        // objects were made.
        release();
        // For example, 1080x1920 with forceLandscape becomes 1920x1080.
        if (forceLandscape && height > width) {
            int w = width;
            width = height;
            height = w;
        }
        this.width = width;
        this.height = height;
        frameBuffers = new int[count];
        textures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, textures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // null data allocates storage whose contents stay undefined until drawn into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            // Texture i is the colour attachment of framebuffer i, so the two arrays must stay
            // index-aligned.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
        // Unbinds both, so drawing goes to the default framebuffer until selectFrame.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        selected = 0;
    }

    public boolean isReady() {
        // Checks the textures, so it stays true after destroyFrameBuffers alone, when selectFrame
        // has no framebuffer to bind.
        return textures.length > 0;
    }

    /**
     * Binds framebuffer index and sets the viewport to its size.
     */
    public void selectFrame(int index) {
        // index must be below the count given to configure.
        selected = index;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
        // The viewport must follow the binding, because the framebuffers are width x height and
        // not the window size.
        GLES20.glViewport(0, 0, width, height);
    }

    /** The texture of the selected framebuffer. */
    public int getTextureId() {
        return getTextureId(selected);
    }

    public int getTextureId(int index) {
        return textures[index];
    }

    public int getFrameBufferId(int index) {
        return frameBuffers[index];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float[] getProjMatrix() {
        // Returned by reference: changes made by callers are kept.
        return projMatrix;
    }

    public float[] getTexMatrix() {
        return texMatrix;
    }

    /** Frees the framebuffers; the textures stay. */
    public void destroyFrameBuffers() {
        if (frameBuffers.length > 0) {
            // The textures stay valid and can still be sampled.
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = new int[0];
        }
    }

    /** Frees the framebuffers and the textures. */
    public void release() {
        destroyFrameBuffers();
        if (textures.length > 0) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = new int[0];
        }
        selected = 0;
    }

    /** Logs a pending GL error, tagged with op. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        // glGetError returns and clears one pending flag, and more may remain.
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
