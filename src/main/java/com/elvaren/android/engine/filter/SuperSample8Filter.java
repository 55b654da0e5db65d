package com.elvaren.android.engine.filter;

/**
 * Super-sampling pass; its fragment shader is the one FilterManager registers as ss8_frag.
 */
public class SuperSample8Filter extends Filter {
    public static String fragmentSource = "";

    public SuperSample8Filter() {
        // The static source is read here, so set it before creating instances.
        super(NO_FILTER_VERTEX_SHADER, fragmentSource);
    }

    @Override
    public Filter copy() {
        return new SuperSample8Filter();
    }
}
