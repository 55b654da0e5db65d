package com.elvaren.android.engine.filter;

/**
 * A plain pass of the engine's current filter setup (FilterManager.getLayer()).
 */
public class Layer extends Filter {

    public Layer() {
        super();
    }

    @Override
    public Filter copy() {
        // A new Layer is enough, since there is no state to carry.
        return new Layer();
    }
}
