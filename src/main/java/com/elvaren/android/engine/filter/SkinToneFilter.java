/*
 * Prepares a skin tone pass whose vertex shader forwards two texture coordinates and whose
 * fragment shader comes from the static fragmentSource. draw issues no draw call itself. It
 * uploads isSkin, skinPower and intensity and binds the given texture to unit 1 for the second
 * sampler, using whatever values the constructors or setters last stored.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * Skin tone adjustment that samples a second input, inputImageTexture2, and passes a per-vertex
 * second coordinate to the shader. Two flags exist: skinFlagInt drives isSkinEnabled, while
 * skinEnabledValue is what the shader receives; setSkinEnabled sets both.
 */
public class SkinToneFilter extends Filter {
    private int skinFlagInt = 1;
    private float skinEnabledValue = 1.0f;

    private float skinPower = 0.88f;
    /**
     * Defaults to full strength; setIntensity can change it between frames, and the next draw
     * uploads the new value.
     */
    private float intensity = 1.0f;

    public static String fragmentSource = "";

    @Override
    public Object clone() {
        return duplicate();
    }

    public SkinToneFilter() {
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
        this.tag = SkinToneFilter.class.getSimpleName();
    }

    /**
     * useSkin is stored as is, so a value other than 0 or 1, for example 2, makes isSkinEnabled
     * false even when skinEnabled is true.
     */
    public SkinToneFilter(int useSkin, boolean skinEnabled, float skinPower, float intensity) {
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

        this.skinFlagInt = useSkin;
        this.skinEnabledValue = skinEnabled ? 1.0f : 0.0f;
        this.skinPower = skinPower;
        this.intensity = intensity;

        this.tag = SkinToneFilter.class.getSimpleName();
    }

    @Override
    protected void draw(int textureId) {
        GLES20.glUniform1f(getUniformLocation("isSkin"), skinEnabledValue);
        GLES20.glUniform1f(getUniformLocation("skinPower"), skinPower);
        GLES20.glUniform1f(getUniformLocation("intensity"), intensity);

        // The sampler uniform takes the unit number 1, not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(getUniformLocation("inputImageTexture2"), 1);
    }

    public void setSkinEnabled(boolean skinEnabled) {
        this.skinFlagInt = (skinEnabled ? 1 : 0);
        this.skinEnabledValue = skinEnabled ? 1.0f : 0.0f;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public boolean isSkinEnabled() {
        // Only an exact 1 counts, which matches what setSkinEnabled writes.
        return (skinFlagInt == 1);
    }

    public SkinToneFilter duplicate() {
        // Carries both flags separately, so a filter built with mismatched flags keeps the
        // mismatch in its copy.
        return new SkinToneFilter(skinFlagInt, skinEnabledValue == 1.0, skinPower, intensity);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
