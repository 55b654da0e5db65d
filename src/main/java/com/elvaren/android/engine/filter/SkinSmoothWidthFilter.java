/*
 * Configures the horizontal pass of a skin smoothing blur from the static vertexSource and
 * fragmentSource strings, the counterpart of the height pass. It stores a width texel offset, the
 * distance normalization factor and a float skin flag. applyUniforms sends these after the base
 * uniforms, and duplicate rebuilds an equal filter for clone and copy.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinSmoothWidthFilter  extends Filter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float texelWidthOffset;
    private float distanceFactor = 2.135f;
    /**
     * Holds 1.0 or 0.0 so the float isSkin uniform takes it directly; the three-argument
     * constructor keeps 0.0.
     */
    private float skinEnabled = 0.0f;

    @Override
    public Object clone() {
        return duplicate();
    }

    public SkinSmoothWidthFilter(float texelWidth, float texelHeight, float distanceFactor) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidth;
        this.distanceFactor = distanceFactor;
        this.tag = SkinSmoothWidthFilter.class.getSimpleName();
    }

    public SkinSmoothWidthFilter(boolean skinEnabled, float texelWidth, float texelHeight, float distanceFactor) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidth;
        this.skinEnabled = skinEnabled ? 1.0f : 0.0f;
        this.distanceFactor = distanceFactor;
        this.tag = SkinSmoothWidthFilter.class.getSimpleName();
    }

    @Override
    protected void applyUniforms() {
        super.applyUniforms();
        GLES20.glUniform1f(getUniformLocation("isSkin"), skinEnabled);
        GLES20.glUniform1f(getUniformLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), distanceFactor);

    }

    @Override
    public void resize(int width, int height) {
    }

    public SkinSmoothWidthFilter duplicate() {
        // Converts the float flag back with == 1.0 and passes 0 for the height, which this pass
        // does not keep.
        return new SkinSmoothWidthFilter(skinEnabled == 1.0, texelWidthOffset, 0.0f, distanceFactor);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
