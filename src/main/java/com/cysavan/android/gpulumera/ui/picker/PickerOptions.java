/*
 * Holds the picker options as final fields, copied once from a Builder by build(). Changing the
 * builder afterwards does not alter options already built.
 */
package com.cysavan.android.gpulumera.ui.picker;

/**
 * What the in-app folder picker shows: its title, whether hidden (dot) entries are listed, and
 * whether only folders are listed.
 */
public class PickerOptions {

    public final String title;
    public final boolean showHidden;
    public final boolean directoryOnly;

    private PickerOptions(Builder builder) {
        title = builder.title;
        showHidden = builder.showHidden;
        directoryOnly = builder.directoryOnly;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String title;
        private boolean showHidden;
        /**
         * Listing folders only is on by default, while hidden entries are off and the title stays
         * null unless set.
         */
        private boolean directoryOnly = true;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShowHidden(boolean showHidden) {
            this.showHidden = showHidden;
            return this;
        }

        public Builder setDirectoryOnly(boolean directoryOnly) {
            this.directoryOnly = directoryOnly;
            return this;
        }

        public PickerOptions build() {
            return new PickerOptions(this);
        }
    }
}
