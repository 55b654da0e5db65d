package com.elvaren.android.engine.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL_TEXTURE_2D holding a bitmap. It is uploaded when made, so it must be made on the thread with
 * the current GL context.
 */
public class GLTexture {
    private Bitmap bitmap;
    private final boolean recycleBitmap;
    private int textureId;

    /**
     * @param recycleBitmap recycle the bitmap once it is uploaded (it can then not be uploaded
     *                      again)
     */
    public GLTexture(Bitmap bitmap, boolean recycleBitmap) {
        this.bitmap = bitmap;
        this.recycleBitmap = recycleBitmap;
        load();
    }

    /**
     * Uploads the bitmap into a new texture when there is none yet.
     */
    public void load() {
        // Nothing happens if a texture already exists, there is no bitmap, or the bitmap is
        // recycled, so repeated calls are harmless.
        if (textureId != 0 || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // GLUtils takes the size and format from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbound so that later texture calls cannot change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Once the bitmap is recycled, neither load() nor update() can upload again.
        if (recycleBitmap) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Uploads the bitmap's current pixels again; with no texture yet, loads one.
     */
    public void update() {
        if (textureId == 0) {
            load();
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Replaces the pixels in place, so the bitmap must still fit the size it was first
        // uploaded with.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        if (textureId != 0) {
            // Only the GL texture is deleted; the bitmap is left to its owner.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
