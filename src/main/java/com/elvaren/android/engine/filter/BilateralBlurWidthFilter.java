/*
 * Configures one bilateral blur pass whose shader sources come from the static vertexSource and
 * fragmentSource strings, which are read when the constructor runs. applyUniforms sends the
 * horizontal and vertical texel offsets and the distance normalization factor after the base
 * uniforms. duplicate rebuilds an equal filter, and clone and copy both go through it.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class BilateralBlurWidthFilter extends Filter {
    public static String vertexSource = "";
    public static String fragmentSource = "";

    private float texelWidthOffset, texelHeightOffset;
    private float distanceFactor = 2.135f;

    @Override
    public Object clone() {
        return duplicate();
    }

    public BilateralBlurWidthFilter(float texelWidth, float texelHeight, float distanceFactor) {
        super(vertexSource, fragmentSource);
        this.texelWidthOffset = texelWidth;
        this.texelHeightOffset = texelHeight;
        this.distanceFactor = distanceFactor;
        this.tag = BilateralBlurWidthFilter.class.getSimpleName();
    }

    @Override
    protected void applyUniforms() {
        super.applyUniforms();
        GLES20.glUniform1f(getUniformLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getUniformLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), distanceFactor);
    }

    @Override
    public void resize(int width, int height) {
    }

    /**
     * Rebuilds from the stored values, so the copy uses whatever the static shader strings hold at
     * that moment.
     */
    public BilateralBlurWidthFilter duplicate() {
        return new BilateralBlurWidthFilter(texelWidthOffset, texelHeightOffset, distanceFactor);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
