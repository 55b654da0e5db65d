/*
 * Wraps an offscreen render target: a framebuffer object whose colour attachment is an RGBA
 * texture of a chosen size. setSize builds both objects, bind() directs drawing into them, and the
 * texture id lets a later pass sample the result. release() deletes both and zeroes the size, so a
 * later setSize builds them afresh.
 */
package com.elvaren.android.engine.gl;

import android.opengl.GLES20;

/**
 * An offscreen drawing target: a framebuffer object with an RGBA texture attached. GL objects are
 * made on the thread with the current GL context.
 */
public class GlCanvas {
    private int width;
    private int height;
    private int framebufferId;
    private int textureId;

    /**
     * Creates no GL objects, so calling bind() before setSize binds framebuffer 0, the default
     * target.
     */
    public GlCanvas() {
    }

    public GlCanvas(int width, int height) {
        setSize(width, height);
    }

    /**
     * (Re)creates the framebuffer and its texture at the given size; the same size keeps them.
     */
    public void setSize(int width, int height) {
        // The framebuffer check matters: after release() the size is 0x0 while the ids are 0, so a
        // call with 0x0 still rebuilds.
        if (width == this.width && height == this.height && framebufferId != 0) {
            return;
        }
        // Deletes the old objects first. release() also zeroes the size, which is then replaced
        // just below.
        release();
        this.width = width;
        this.height = height;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A null pixel pointer allocates the storage without filling it, so the texture holds
        // undefined contents until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        // Unbinding returns to the default target, so building a canvas does not redirect later
        // drawing.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Makes this canvas the drawing target.
     */
    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        width = 0;
        height = 0;
    }
}
