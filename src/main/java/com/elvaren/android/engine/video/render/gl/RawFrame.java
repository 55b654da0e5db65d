package com.elvaren.android.engine.video.render.gl;

import android.opengl.GLES20;

/**
 * One pooled frame: a framebuffer object and the texture it draws into.
 */
public class RawFrame {
    private final int frameBufferId;
    private final int textureId;
    private final int width;
    private final int height;

    public RawFrame(int frameBufferId, int textureId, int width, int height) {
        this.frameBufferId = frameBufferId;
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    /** Makes this frame the drawing target, with a viewport of its size. */
    public void bind() {
        // The viewport moves with the framebuffer, so drawing right after bind() fills exactly
        // this frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Does not restore the viewport; callers set their own.
     */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "RawFrame[fb=" + frameBufferId + " tex=" + textureId + " " + width + "x" + height + "]";
    }
}
