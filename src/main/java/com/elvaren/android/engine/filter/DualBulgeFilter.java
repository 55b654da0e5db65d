/*
 * Drives a shader that distorts two circular regions, a left one and a right one, each given by a
 * center, a radius and a scale. Both constructors pair the same pass-through vertex shader with
 * the static fragmentSource. applyUniforms sends the six region values plus an apply flag.
 * flipCenters rewrites both centers in place, so later uploads use the moved positions, and copy
 * and clone return a new filter built from the current values.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class DualBulgeFilter extends Filter {
    private float leftCenterX;
    private float leftCenterY;
    private float leftRadius = 0.1f;
    private float leftScale;
    private float rightCenterX;
    private float rightCenterY;
    private float rightRadius = 0.1f;
    private float rightScale;

    /**
     * Never changed in this class, so the shader's apply uniform is 1 for every instance.
     */
    private boolean enabled = true;

    protected String label = "distortion";

    public static String fragmentSource = "";

    @Override
    public String getLabel() {
        return label;
    }

    public Object clone() {
        return copy();
    }

    public DualBulgeFilter() {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentSource);

    }

    public DualBulgeFilter(float lcenterX, float lcenterY, float lradius, float lscale, float rcenterX, float rcenterY, float rradius, float rscale) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentSource);
        this.leftCenterX = lcenterX;
        this.leftCenterY = lcenterY;
        this.leftRadius = lradius;
        this.leftScale = lscale;
        this.rightCenterX = rcenterX;
        this.rightCenterY = rcenterY;
        this.rightRadius = rradius;
        this.rightScale = rscale;
    }

    /**
     * Swaps x and y of each center, then mirrors the new y: a left center at (0.2, 0.7) becomes
     * (0.7, 0.2) and then (0.7, 0.8). Each call applies this again to the stored values.
     */
    @Override
    public void flipCenters() {
        super.flipCenters();

        float temp = leftCenterX;
        leftCenterX = leftCenterY;
        leftCenterY = temp;

        float rtmp = rightCenterX;
        rightCenterX = rightCenterY;
        rightCenterY = rtmp;

        // then flip Y
        leftCenterY = 1.0f - leftCenterY;
        rightCenterY = 1.0f - rightCenterY;
    }

    public Filter copy() {
        // Takes the current centers, so a filter that was already flipped yields a copy holding
        // the flipped positions.
        return new DualBulgeFilter(leftCenterX, leftCenterY, leftRadius, leftScale, rightCenterX, rightCenterY, rightRadius, rightScale);
    }

    @Override
    public void applyUniforms() {
        GLES20.glUniform2f(getUniformLocation("lcenter"), leftCenterX, leftCenterY);
        GLES20.glUniform1f(getUniformLocation("lradius"), leftRadius);
        GLES20.glUniform1f(getUniformLocation("lscale"), leftScale);

        GLES20.glUniform2f(getUniformLocation("rcenter"), rightCenterX, rightCenterY);
        GLES20.glUniform1f(getUniformLocation("rradius"), rightRadius);
        GLES20.glUniform1f(getUniformLocation("rscale"), rightScale);

        GLES20.glUniform1i(getUniformLocation("apply"), (enabled == true ? 1 : 0));
    }
}
