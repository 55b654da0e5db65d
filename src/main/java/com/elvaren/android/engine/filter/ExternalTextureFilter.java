/*
 * Draws a texture as a quad, either an ordinary 2D texture or an external OES image, chosen by the
 * target passed to the constructor. The constructor picks the matching fragment shader and keeps
 * the target. draw binds the program, uploads the position and texture matrices plus a horizontal
 * scale, wires the interleaved vertex buffer and issues a four-vertex triangle strip.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class ExternalTextureFilter extends Filter {
    /**
     * Must match the sampler type compiled into the fragment shader, since draw binds the texture
     * to this target.
     */
    private final int textureTarget;

    public ExternalTextureFilter(int texTarget) {
        super("uniform mediump mat4 uMVPMatrix;\n" +
                "uniform mediump mat4 uSTMatrix;\n" +
                "uniform mediump float uCRatio;\n" +
                "attribute mediump vec4 aPosition;\n" +
                "attribute mediump vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "vec4 scaledPos = aPosition;\n" +
                "scaledPos.x = scaledPos.x * uCRatio;\n" +
                "gl_Position = uMVPMatrix * scaledPos;\n" +
                "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                "}\n", selectFragmentShader(texTarget));

        textureTarget = texTarget;
    }

    public void draw(int textureId, final float[] mvpMatrix, final float[] texMatrix, float cratio) {

        useProgram();
        GLES20.glUniformMatrix4fv(getUniformLocation("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getUniformLocation("uSTMatrix"), 1, false, texMatrix, 0);
        // uCRatio scales the x position before the MVP matrix, so a vertex at x = 1 with ratio
        // 0.75 lands at 0.75.
        GLES20.glUniform1f(getUniformLocation("uCRatio"), cratio);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        // interleaved vertices: 3 position floats + 2 texture floats, 20 bytes per vertex
        GLES20.glEnableVertexAttribArray(getUniformLocation("aPosition"));
        GLES20.glVertexAttribPointer(getUniformLocation("aPosition"), 3, GLES20.GL_FLOAT, false,
                20, 0);
        GLES20.glEnableVertexAttribArray(getUniformLocation("aTextureCoord"));
        GLES20.glVertexAttribPointer(getUniformLocation("aTextureCoord"), 2, GLES20.GL_FLOAT, false,
                20, 12);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(getUniformLocation("sTexture"), 0);
        // Four vertices in a strip form the two triangles of the quad, sampling unit 0 as set just
        // above.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(getUniformLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(getUniformLocation("aTextureCoord"));

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private static String selectFragmentShader(int texTarget) {
        // For an external target the extension directive is placed first and the sampler type is
        // rewritten to samplerExternalOES; any other target gets the plain sampler2D shader.
        return texTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES
                ? "#extension GL_OES_EGL_image_external : require\n"
                + ("varying mediump vec2 vTextureCoord;\n"
                + "uniform mediump sampler2D sTexture;\n"
                + "void main() {\n"
                + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n")
                .replace("sampler2D", "samplerExternalOES")
                : "varying mediump vec2 vTextureCoord;\n"
                + "uniform mediump sampler2D sTexture;\n"
                + "void main() {\n"
                + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";
    }
}
