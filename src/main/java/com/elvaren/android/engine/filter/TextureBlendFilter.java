/*
 * Sets up a two-input blend pass whose vertex shader forwards a second texture coordinate and
 * whose fragment shader is the static fragmentSource. Its draw only binds the given texture to
 * unit 1 and points inputImageTexture2 at that unit, issuing no draw call of its own. Since the
 * filter holds no per-instance state, duplicate simply builds a new filter.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class TextureBlendFilter extends Filter {

    public static String fragmentSource = "";

    @Override
    public Object clone() {
        return copy();
    }

    public TextureBlendFilter() {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "attribute vec4 inputTextureCoordinate2;\n" +
                " \n" +
                "varying vec2 vTextureCoord;\n" +
                "varying vec2 textureCoordinate2;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = aTextureCoord.xy;\n" +
                "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                "}", fragmentSource);

        this.tag = TextureBlendFilter.class.getSimpleName();
    }

    @Override
    protected void draw(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(getUniformLocation("inputImageTexture2"), 1);
    }

    public TextureBlendFilter duplicate() {
        return new TextureBlendFilter();
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
