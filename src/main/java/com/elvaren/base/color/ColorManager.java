package com.elvaren.base.color;

/** Gives the colour a view tints itself with. */
public interface ColorManager {

    /**
     * A colour int in packed ARGB form.
     */
    int getColor();
}
