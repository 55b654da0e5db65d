package com.elvaren.android.engine.video.render.gl;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.gl.GlCanvas;
import com.elvaren.android.engine.video.record.VideoConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The read-back target of the software encoder: a framebuffer of the output size that a texture
 * is drawn into between beginFrame and endFrame, so its pixels can be read in between.
 */
public class GlFrameRenderer {
    /**
     * Each renderer has its own drawer, so release() here deletes only this program.
     */
    private final GlDrawer drawer = new GlDrawer();
    private GlCanvas canvas;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer flippedTexCoordBuffer;

    public void create() {
        drawer.init();
        vertexBuffer = toBuffer(VideoConfig.QUAD_VERTICES);
        texCoordBuffer = toBuffer(TextureCoords.getCoords(Rotation.NORMAL, false, false));
        // The vertically flipped coordinates serve drawTexture(..., true).
        flippedTexCoordBuffer = toBuffer(TextureCoords.getCoords(Rotation.NORMAL, false, true));
    }

    /**
     * The canvas is made on the first call, so beginFrame and drawTexture must not run before
     * setSize.
     */
    public void setSize(int width, int height) {
        if (canvas == null) {
            canvas = new GlCanvas(width, height);
        } else {
            canvas.setSize(width, height);
        }
    }

    /** Makes the frame the drawing target. */
    public void beginFrame() {
        // The viewport follows the canvas size, which may differ from the view's.
        canvas.bind();
        GLES20.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /** Draws the texture over the whole frame, upside down when flip. */
    public void drawTexture(int textureId, boolean flip) {
        drawer.draw(textureId, vertexBuffer, flip ? flippedTexCoordBuffer : texCoordBuffer,
                canvas.getWidth(), canvas.getHeight(), true);
    }

    public void endFrame() {
        // Pixels must be read before this, while the frame is still bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getWidth() {
        // Reports 0 while setSize has not run yet.
        return canvas == null ? 0 : canvas.getWidth();
    }

    public int getHeight() {
        return canvas == null ? 0 : canvas.getHeight();
    }

    /**
     * Runs on the GL thread; the drawer's program and the canvas belong to its context.
     */
    public void release() {
        drawer.release();
        if (canvas != null) {
            canvas.release();
            canvas = null;
        }
    }

    /**
     * A direct buffer in native byte order, 4 bytes per float, rewound to 0 for GL.
     */
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
