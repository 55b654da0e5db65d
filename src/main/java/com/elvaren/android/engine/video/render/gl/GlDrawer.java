package com.elvaren.android.engine.video.render.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.elvaren.android.engine.filter.Filter;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture as a triangle strip of four x,y vertices with their texture coordinates, on
 * the current GL context. The buffers are read from their current position.
 */
public class GlDrawer {

    /**
     * Positions go through uProjMatrix and texture coordinates through uTexMatrix; both get the
     * identity from the width/height overload.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uProjMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uProjMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * Never written after the static block, so every draw can share it.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int projMatrixHandle;
    private int texMatrixHandle;
    private int textureHandle;

    /**
     * Builds the program once; later calls keep it.
     */
    public void init() {
        // A program of 0 means none is built; release() sets it back to 0, so a later init()
        // builds it again.
        if (program != 0) {
            return;
        }
        program = Filter.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        projMatrixHandle = GLES20.glGetUniformLocation(program, "uProjMatrix");
        texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
    }

    /**
     * Draws into a target of width x height (the viewport), clearing it first when clear.
     */
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, int width, int height, boolean clear) {
        // Only this overload sets the viewport; the matrix overload draws into whatever viewport
        // is current.
        GLES20.glViewport(0, 0, width, height);
        draw(textureId, vertexBuffer, texCoordBuffer, IDENTITY, IDENTITY, clear);
    }

    /**
     * Draws with the given projection and texture matrices into the current viewport, clearing
     * it first when clear.
     */
    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, float[] projMatrix, float[] texMatrix, boolean clear) {
        if (clear) {
            // Opaque black, so any part of the target the quad does not cover (a scaled-down
            // picture) ends up black.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit just made active.
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glUniformMatrix4fv(projMatrixHandle, 1, false, projMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        // Two floats per vertex, giving a stride of 2 * 4 = 8 bytes; the data is read from the
        // buffer's current position, so callers must reset it to 0.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Four vertices in strip order make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes, texture and program are unbound so other code on the same context starts
        // from a known state.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Needs the context the program was built on to be current.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
