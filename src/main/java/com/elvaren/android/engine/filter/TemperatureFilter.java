package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * A pass with a colour temperature in kelvin (uniform "temperature"), set by FilterAdjuster on
 * the 2000..8000 range.
 */
public class TemperatureFilter extends Filter {
    /**
     * In kelvin. The default of 5000 lies inside the 2000..8000 range FilterAdjuster uses.
     */
    private float temperature = 5000.0f;

    public TemperatureFilter() {
        super();
    }

    public TemperatureFilter(String vertexSource, String fragmentSource) {
        super(vertexSource, fragmentSource);
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    protected void applyUniforms() {
        // The only uniform, and it is set again on every draw.
        GLES20.glUniform1f(getHandle("temperature"), temperature);
    }
}
