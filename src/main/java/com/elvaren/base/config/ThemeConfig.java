package com.elvaren.base.config;

/** Colours of the screens' themes. */
public class ThemeConfig {

    public enum Mode {
        /** The camera screen: dark, so its touch feedback is a translucent white. */
        CAMERA(0x33ffffff);

        /**
         * ARGB; CAMERA's alpha 0x33 is 51 of 255, about 20% opaque.
         */
        private final int color;

        Mode(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
