/*
 * Configures the vertical pass of a skin smoothing blur using the static vertexSource and
 * fragmentSource strings. It keeps only a height texel offset, the distance normalization factor
 * and a skin flag held as a float. applyUniforms sends these three after the base uniforms, and
 * duplicate rebuilds an equal filter for clone and copy.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinSmoothHeightFilter  extends Filter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float texelHeightOffset;
    private float distanceFactor = 2.135f;
    /**
     * Holds 1.0 or 0.0 so it can go straight into the float isSkin uniform; the three-argument
     * constructor leaves it at 0.0.
     */
    private float skinEnabled = 0.0f;

    @Override
    public Object clone() {
        return duplicate();
    }

    public SkinSmoothHeightFilter(float texelWidth, float texelHeight, float distanceFactor) {
        super(vertexSource, fragmentSource);
        this.texelHeightOffset = texelHeight;
        this.distanceFactor = distanceFactor;
        this.tag = SkinSmoothHeightFilter.class.getSimpleName();
    }

    public SkinSmoothHeightFilter(boolean skinEnabled, float texelWidth, float texelHeight, float distanceFactor) {
        super(vertexSource, fragmentSource);
        this.texelHeightOffset = texelHeight;
        this.skinEnabled = skinEnabled ? 1.0f : 0.0f;
        this.distanceFactor = distanceFactor;
        this.tag = SkinSmoothHeightFilter.class.getSimpleName();
    }

    @Override
    protected void applyUniforms() {
        super.applyUniforms();
        GLES20.glUniform1f(getUniformLocation("isSkin"), skinEnabled);
        GLES20.glUniform1f(getUniformLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), distanceFactor);

    }

    @Override
    public void resize(int width, int height) {
    }

    public SkinSmoothHeightFilter duplicate() {
        // The flag becomes a boolean again by comparing it with 1.0, and 0 fills the width
        // argument since this pass keeps no width.
        return new SkinSmoothHeightFilter(skinEnabled == 1.0, 0.0f, texelHeightOffset, distanceFactor);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
