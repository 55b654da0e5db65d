/*
 * Turns an integer slider progress into a value for one parameter of a filter, mapping 0 to 100
 * linearly onto a range fixed per filter type and, for ImageAdjustFilter, per Mode. setFilter
 * picks one of three inner adjusters by the filter's runtime type and binds the filter to it.
 * adjust then forwards each progress to that adjuster, or does nothing when none is bound.
 * EffectAdjuster reads the outer mode field on every call, so the adjuster and the mode must
 * change together through setFilter.
 */
package com.elvaren.android.engine.filter;

import com.elvaren.android.engine.filter.ImageAdjustFilter.Mode;

public class FilterAdjuster {

    /**
     * The adjuster picked by the last setFilter call; null makes adjust a no-op, which happens for
     * unknown filter types and for an ImageAdjustFilter given without a mode.
     */
    private AdjusterBase<? extends Filter> adjustFilter;
    private Mode mode;

    public FilterAdjuster(Filter filter) {
        setFilter(filter, null);
    }

    public FilterAdjuster(Filter filter, Mode mode) {
        setFilter(filter, mode);
    }

    /**
     * A null filter changes nothing, so the previous adjuster and mode stay in effect; an
     * unrecognised type clears the adjuster but leaves mode as it was.
     */
    public void setFilter(Filter filter, Mode mode) {
        if (filter != null) {
            if (filter instanceof ImageAdjustFilter) {
                // Only this branch keeps the given mode, because EffectAdjuster reads it on every
                // apply to choose which parameter to set; with no mode adjust() does nothing.
                adjustFilter = mode != null ? new EffectAdjuster().bind(filter) : null;
                this.mode = mode;
            } else if (filter instanceof TemperatureFilter) {
                adjustFilter = new TemperatureAdjuster().bind(filter);
                this.mode = null;
            } else if (filter instanceof UnitRangeFilter) {
                adjustFilter = new UnitRangeAdjuster().bind(filter);
                this.mode = null;
            } else {
                adjustFilter = null;
            }
        }
    }

    public void adjust(int progress) {
        if (adjustFilter != null) {
            adjustFilter.apply(progress);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //  Adjusting Filters
    ///////////////////////////////////////////////////////////////////////////////////////

    private abstract class AdjusterBase<T extends Filter> {

        private T target;

        public AdjusterBase<T> bind(Filter filter) {
            // The cast is unchecked because T is erased, so a filter of the wrong type fails only
            // later, when a subclass uses getTarget; setFilter binds each adjuster only to its
            // matching type.
            target = (T)filter;
            return this;
        }

        public T getTarget() {
            return target;
        }

        /**
         * Linear map with no clamping: progress 50 of 100 from -1 to 1 gives -1 + 2 * 50 / 100 =
         * 0, while progress 120 would give 1.4.
         */
        protected float interpolate(int progress, float maxProgress, float from, float to) {
            return from + (to - from) * progress / maxProgress;
        }

        public abstract void apply(int progress);

    }

    private class UnitRangeAdjuster extends AdjusterBase<UnitRangeFilter> {

        @Override
        public void apply(int progress) {
            applyIntensity(progress, 100);
        }

        public void applyIntensity(int progress, float maxProgress) {
            getTarget().setAmount(interpolate(progress, maxProgress, -1.0f, 1.0f));
        }
    }

    private class TemperatureAdjuster extends AdjusterBase<TemperatureFilter> {

        @Override
        public void apply(int progress) {
            applyIntensity(progress, 100);
        }

        public void applyIntensity(int progress, float maxProgress) {
            // Progress 25 gives 2000 + 6000 * 25 / 100 = 3500.
            getTarget().setTemperature(interpolate(progress, maxProgress, 2000, 8000));
        }

    }

    private class EffectAdjuster extends AdjusterBase<ImageAdjustFilter> {

        @Override
        public void apply(int progress) {
            applyIntensity(progress, 100);
        }

        public void applyIntensity(int progress, float maxProgress) {
            // mode is never null here, since setFilter creates this adjuster only together with a
            // non-null mode; modes not listed below leave the filter unchanged.
            switch (mode) {
                case LOOKUP:
                    getTarget().setLookupIntensity(interpolate(progress, maxProgress, 0, 1));
                    break;

                case LOOKUP2:
                    getTarget().setSecondLookupIntensity(interpolate(progress, maxProgress, 0, 1));
                    break;

                case TUNE:
                    getTarget().setTune(interpolate(progress, maxProgress, 0, 5));
                    break;

                case STRETCHDISTORTION:
                    getTarget().setStretchDistortion(interpolate(progress, maxProgress, 0, 1));
                    break;

                case CROSSHATCH:
                    // Both values come from the same progress, so at 50 the spacing is 0.03 and
                    // the line width 0.003, keeping their ratio at ten to one.
                    getTarget().setCrossHatchSpacing(interpolate(progress, maxProgress, 0, 0.06f));
                    getTarget().setCrossHatchLineWidth(interpolate(progress, maxProgress, 0, 0.006f));
                    break;

                case PIXELLATE:
                    getTarget().setPixelSize(interpolate(progress, maxProgress, 0, 0.1f));
                    break;

                case CONTRAST:
                    getTarget().setContrast(interpolate(progress, maxProgress, 0.5f, 1.5f));
                    break;

                case SHARPEN:
                    getTarget().setSharpness(interpolate(progress, maxProgress, -2.0f, 2.0f));
                    break;

                case VIGNETTE:
                    // The range runs downward: progress 0 gives 0.75, 100 gives 0, and 50 gives
                    // 0.375.
                    float s = interpolate(progress, maxProgress, 0.75f, 0f);
                    getTarget().setVignette(s);
                    break;

                case BRIGHTENESS:
                    getTarget().setBrightness(interpolate(progress, maxProgress, -0.4f, 0.4f));
                    break;

                case EXPOSURE:
                    // Progress 50 gives -0.51 + 1.0 * 50 / 100 = -0.01, just below zero.
                    getTarget().setExposure(interpolate(progress, maxProgress, -0.51f, 0.49f));
                    break;

                case SATURATION:
                    getTarget().setSaturation(interpolate(progress, maxProgress, 0, 2f));
                    break;

                case VIBRANCE:
                    getTarget().setVibrance(interpolate(progress, maxProgress, -1, 1));
                    break;

            }
        }
    }
}
