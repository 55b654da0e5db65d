package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * A pass with one strength in -1..1 (uniform "amount"), set by FilterAdjuster.
 */
public class UnitRangeFilter extends Filter {
    /**
     * Starts at 0, the middle of the -1..1 range.
     */
    private float amount;

    public UnitRangeFilter() {
        super();
    }

    public UnitRangeFilter(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    protected void applyUniforms() {
        // The only uniform, and it is set again on every draw.
        GLES20.glUniform1f(getHandle("amount"), amount);
    }
}
