/*
 * Feeds a face slimming shader with an aspect ratio, one center point, a radius, a scale, a
 * balance, a cheek value and an on or off flag. updateTextures mirrors the center vertically when
 * the base flipCenter flag changes, and centerFlipped records which state is applied.
 * applyUniforms then uploads the current values along with a flip flag, and duplicate builds an
 * independent copy with its own PointF.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class FaceSlimFilter extends Filter {
    private float aspectRatio;
    private PointF center;
    private float radius;
    private float scale;
    private boolean apply;
    private float balance;
    private float cheekValue;
    /**
     * True while center.y holds the mirrored value; it is compared with flipCenter so the mirror
     * is applied only when the flag changes.
     */
    private boolean centerFlipped;

    public static String fragmentSource = "";

    @Override
    public Object clone() {
        return duplicate();
    }

    public FaceSlimFilter() {
        // All zeros with apply false, so the shader receives apply = 0.
        this(0, new PointF(0, 0), 0, 0, 0, 0, false);
    }

    public FaceSlimFilter(float aspectRatio, PointF center, float radius, float scale, float balance, float cheekValue, boolean apply) {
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
        this.apply = apply;
    }

    @Override
    public void updateTextures() {
        // Mirrors center.y in place once when flipCenter is set and back once when it is cleared,
        // for example 0.3 becomes 0.7 and stays so on later frames.
        if (flipCenter != centerFlipped) {
            center.y = 1.0f - center.y;
            centerFlipped = flipCenter;
        }

        super.updateTextures();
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
        // Sends 1 when flipCenter is false and 0 when it is true.
        GLES20.glUniform1i(getUniformLocation("flip"), (flipCenter != true ? 1 : 0));
    }

    public FaceSlimFilter duplicate() {
        // A new PointF keeps the copy from sharing the mutable point that updateTextures rewrites.
        return new FaceSlimFilter(aspectRatio, new PointF(center.x, center.y), radius, scale, balance, cheekValue, apply);
    }

    @Override
    public Filter copy() {
        return duplicate();
    }
}
