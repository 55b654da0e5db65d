package com.elvaren.android.engine.filter;

/**
 * Super-sampling pass; its fragment shader is the one FilterManager registers as ss7_frag.
 */
public class SuperSample7Filter extends Filter {
    public static String fragmentSource = "";

    public SuperSample7Filter() {
        // The static source is read here, so set it before creating instances.
        super(NO_FILTER_VERTEX_SHADER, fragmentSource);
    }

    @Override
    public Filter copy() {
        return new SuperSample7Filter();
    }
}
