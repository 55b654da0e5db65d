/*
 * Feeds the same kind of face slimming shader, but moves its center through flipCenters instead of
 * mirroring it per frame. The PointF passed in is stored as given, so flipCenters changes the
 * caller's point too, while duplicate gives the copy a fresh PointF.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class FaceSlimTransposedFilter extends Filter {
    private float aspectRatio;
    private PointF center;
    private float radius;
    private float scale;
    /**
     * Not set by any constructor, so every instance sends apply = 1.
     */
    private boolean apply = true;
    private float balance = 0.5f;
    private float cheekValue;

    public static String fragmentSource = "";

    @Override
    public Object clone() {
        return duplicate();
    }

    public FaceSlimTransposedFilter(float aspectRatio, PointF center, float radius, float scale, float balance, float cheekValue) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentSource);
        this.aspectRatio = aspectRatio;
        this.center = center;
        this.radius = radius;
        this.scale = scale;
        this.balance = balance;
        this.cheekValue = cheekValue;
    }

    public FaceSlimTransposedFilter() {
        // balance is passed as 0 here, overriding the 0.5 field default.
        this(0, new PointF(0, 0), 0, 0, 0, 0);
    }

    /**
     * Swaps x and y, then mirrors y: (0.3, 0.6) becomes (0.6, 0.3) and then (0.6, 0.7). A second
     * call gives (0.7, 0.4), so two calls do not cancel out.
     */
    @Override
    public void flipCenters() {
        super.flipCenters();

        float temp = center.x;
        center.x = center.y;
        center.y = temp;
        center.y = 1.0f - center.y;
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(getUniformLocation("aspectRatio"), aspectRatio);
        GLES20.glUniform2f(getUniformLocation("center"), center.x, center.y);
        GLES20.glUniform1f(getUniformLocation("radius"), radius);
        GLES20.glUniform1f(getUniformLocation("scale"), scale);
        GLES20.glUniform1f(getUniformLocation("balance"), balance);
        GLES20.glUniform1f(getUniformLocation("cheekValue"), cheekValue);
        GLES20.glUniform1i(getUniformLocation("apply"), (apply ? 1 : 0));
        GLES20.glUniform1i(getUniformLocation("flip"), (flipCenter != true ? 1 : 0));
    }

    public FaceSlimTransposedFilter duplicate() {
        return new FaceSlimTransposedFilter(aspectRatio, new PointF(center.x, center.y), radius, scale, balance, cheekValue);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
