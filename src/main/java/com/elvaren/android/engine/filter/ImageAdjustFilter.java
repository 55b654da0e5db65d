/*
 * Builds one GLSL program that applies several effects in a single pass, from shader snippets held
 * in static fields shared by every instance. The applied modes are kept in an ordered list without
 * duplicates. That list decides which snippets getFragmentSource joins, and in what order, and
 * which uniforms applyUniforms sets for each draw. start() turns the stored lookup bitmap into a
 * texture on the GL thread, and release() frees it. copy() makes a new filter with the same
 * settings but without the GL texture, which is rebuilt in its own start().
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.gl.GLTexture;

import java.util.ArrayList;

/**
 * One pass that applies several colour and distortion effects at once. Its shaders are put
 * together from the snippets FilterManager registers: the vertex declaration and main parts, then
 * the fragment declaration, each applied mode's declaration, the main start, each applied mode's
 * main part (in the order the modes were applied) and the main end. Without registered snippets it
 * draws its input unchanged.
 */
public class ImageAdjustFilter extends Filter {

    /** Effects a filter can apply; each one has a setter for its strength. */
    public enum Mode {
        LOOKUP, LOOKUP2, TUNE, STRETCHDISTORTION, CROSSHATCH, PIXELLATE, CONTRAST, SHARPEN,
        VIGNETTE, BRIGHTENESS, EXPOSURE, SATURATION, VIBRANCE, PREVIEW_VIGNETTE
    }

    /**
     * These six snippets frame every program. They are static, so one registration serves all
     * instances, and it has to happen before the sources are read or the filter falls back to
     * pass-through.
     */
    public static String vertexDeclaration = "";
    public static String vertexMainStart = "";
    public static String vertexMainEnd = "";
    public static String fragmentDeclaration = "";
    public static String fragmentMainStart = "";
    public static String fragmentMainEnd = "";

    /**
     * Per-mode snippet pairs. declarationOf and mainOf pick the pair for a mode. A mode they do
     * not map adds empty text to the program.
     */
    public static String exposureDeclaration = "";
    public static String exposureMain = "";
    public static String contrastDeclaration = "";
    public static String contrastMain = "";
    public static String brightnessDeclaration = "";
    public static String brightnessMain = "";
    public static String saturationDeclaration = "";
    public static String saturationMain = "";
    public static String vignetteDeclaration = "";
    public static String vignetteMain = "";
    public static String previewVignetteDeclaration = "";
    public static String previewVignetteMain = "";
    public static String sdDeclaration = "";
    public static String sdMain = "";
    public static String pixelateDeclaration = "";
    public static String pixelateMain = "";
    public static String crossHatchDeclaration = "";
    public static String crossHatchMain = "";
    public static String texelDeclaration = "";
    public static String texelMain = "";
    public static String sharpenDeclaration = "";
    public static String sharpenMain = "";
    public static String lookupDeclaration = "";
    public static String lookupMain = "";
    public static String nblendDeclaration = "";
    public static String nblendMain = "";
    public static String lblendDeclaration = "";
    public static String lblendMain = "";
    public static String oblendDeclaration = "";
    public static String oblendMain = "";
    public static String mblendDeclaration = "";
    public static String mblendMain = "";
    public static String slblendDeclaration = "";
    public static String slblendMain = "";
    public static String sblendDeclaration = "";
    public static String sblendMain = "";
    public static String hblendDeclaration = "";
    public static String hblendMain = "";
    public static String superSampleDeclaration = "";
    public static String superSampleMain = "";
    public static String invertMain = "";
    public static String sgMain = "";
    public static String sccMain = "";

    /** Texture unit of the lookup image; 0 is the input and 1 a second input. */
    private static final int LOOKUP_TEXTURE_UNIT = 3;

    /**
     * Insertion order is the order of the mode snippets and uniform sets. applyMode keeps each
     * mode at most once, so the list never holds more than the 14 modes.
     */
    private final ArrayList<Mode> modes = new ArrayList<Mode>();

    /**
     * The bitmap is kept so start() can upload it on the GL thread. The texture is owned here and
     * freed in release(), while the bitmap is left alone.
     */
    private Bitmap lookupBitmap;
    private GLTexture lookupTexture;

    /**
     * The strength values below reach the shader only through applyUniforms, and only for modes in
     * the list.
     */
    private float lookupIntensity = 1.0f;
    private float secondLookupIntensity = 1.0f;
    private float tune;
    private float stretchDistortion = 0.5f;
    private float crossHatchSpacing = 0.03f;
    private float crossHatchLineWidth = 0.003f;
    private float pixelSize = 0.05f;
    private float contrast = 1.0f;
    private float sharpness = 0.0f;
    private float vignetteStart = 0.3f;
    private float vignetteEnd = 0.75f;
    /**
     * addParam stores the caller's PointF and array as given, and copy() shares them with the new
     * filter. Changing one of these objects afterwards changes every filter holding it.
     */
    private PointF vignetteCenter = new PointF(0.5f, 0.5f);
    private float[] vignetteColor = {0.0f, 0.0f, 0.0f};
    private float brightness = 0.0f;
    private float exposure = 0.0f;
    private float saturation = 1.0f;
    private float vibrance = 0.0f;
    private PointF previewVignetteCenter = new PointF(0.5f, 0.5f);
    private float[] previewVignetteColor = {0.0f, 0.0f, 0.0f};
    private float previewVignetteStart = 0.3f;
    private float previewVignetteEnd = 0.75f;

    public ImageAdjustFilter() {
        // Passes the pass-through shaders to Filter. The source overrides below return the
        // superclass sources whenever the snippets are not registered.
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    /** Adds an effect that needs an image: the lookup table for LOOKUP. */
    public void applyMode(Mode mode, Bitmap bitmap) {
        // Only LOOKUP stores the bitmap; other modes ignore it. LOOKUP with a null bitmap is still
        // applied, but no texture is made, so no lookup texture gets bound.
        if (mode == Mode.LOOKUP) {
            lookupBitmap = bitmap;
        }
        applyMode(mode);
    }

    /** Adds an effect to the shader; applying one twice keeps it once. Set before {@link #init()}. */
    public void applyMode(Mode mode) {
        // A null mode is ignored. A repeated mode keeps its first position, so applying CONTRAST,
        // VIGNETTE, CONTRAST leaves the order CONTRAST, VIGNETTE.
        if (mode != null && !modes.contains(mode)) {
            modes.add(mode);
        }
    }

    /** Adds a vignette effect with its centre, RGB colour and start/end distances. */
    public void addParam(Mode mode, PointF center, float[] color, float start, float end) {
        // Modes other than the two vignettes ignore the parameters but are still applied below.
        if (mode == Mode.PREVIEW_VIGNETTE) {
            previewVignetteCenter = center;
            previewVignetteColor = color;
            previewVignetteStart = start;
            previewVignetteEnd = end;
        } else if (mode == Mode.VIGNETTE) {
            vignetteCenter = center;
            vignetteColor = color;
            vignetteStart = start;
            vignetteEnd = end;
        }
        applyMode(mode);
    }

    /**
     * Mapping from mode to declaration snippet. LOOKUP2, TUNE and VIBRANCE fall to the default and
     * add nothing.
     */
    private static String declarationOf(Mode mode) {
        switch (mode) {
            case LOOKUP: return lookupDeclaration;
            case STRETCHDISTORTION: return sdDeclaration;
            case CROSSHATCH: return crossHatchDeclaration;
            case PIXELLATE: return pixelateDeclaration;
            case CONTRAST: return contrastDeclaration;
            case SHARPEN: return sharpenDeclaration;
            case VIGNETTE: return vignetteDeclaration;
            case BRIGHTENESS: return brightnessDeclaration;
            case EXPOSURE: return exposureDeclaration;
            case SATURATION: return saturationDeclaration;
            case PREVIEW_VIGNETTE: return previewVignetteDeclaration;
            default: return "";
        }
    }

    /**
     * Same mapping for the main-body snippets. It must cover the same modes as declarationOf, so
     * that every body piece has its declarations.
     */
    private static String mainOf(Mode mode) {
        switch (mode) {
            case LOOKUP: return lookupMain;
            case STRETCHDISTORTION: return sdMain;
            case CROSSHATCH: return crossHatchMain;
            case PIXELLATE: return pixelateMain;
            case CONTRAST: return contrastMain;
            case SHARPEN: return sharpenMain;
            case VIGNETTE: return vignetteMain;
            case BRIGHTENESS: return brightnessMain;
            case EXPOSURE: return exposureMain;
            case SATURATION: return saturationMain;
            case PREVIEW_VIGNETTE: return previewVignetteMain;
            default: return "";
        }
    }

    /** True when FilterManager has registered the snippets the shaders are built from. */
    private static boolean hasSnippets() {
        // All six frame snippets must be non-empty. If even one is missing, both sources fall
        // back, so a partial registration yields a plain pass-through.
        return !isEmpty(vertexDeclaration) && !isEmpty(vertexMainStart) && !isEmpty(vertexMainEnd)
                && !isEmpty(fragmentDeclaration) && !isEmpty(fragmentMainStart) && !isEmpty(fragmentMainEnd);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    protected String getVertexSource() {
        if (!hasSnippets()) {
            return super.getVertexSource();
        }
        // The vertex stage takes no per-mode pieces; the modes change only the fragment program.
        return vertexDeclaration + vertexMainStart + vertexMainEnd;
    }

    @Override
    protected String getFragmentSource() {
        if (!hasSnippets()) {
            return super.getFragmentSource();
        }
        // The declarations of all modes come before the main start so that each body piece can use
        // them. For example, modes [CONTRAST, VIGNETTE] give fragmentDeclaration,
        // contrastDeclaration, vignetteDeclaration, fragmentMainStart, contrastMain, vignetteMain,
        // fragmentMainEnd.
        StringBuilder source = new StringBuilder(fragmentDeclaration);
        for (Mode mode : modes) {
            source.append(declarationOf(mode));
        }
        source.append(fragmentMainStart);
        for (Mode mode : modes) {
            source.append(mainOf(mode));
        }
        source.append(fragmentMainEnd);
        return source.toString();
    }

    @Override
    public void start() {
        super.start();
        // The texture is made at most once, and on the GL thread, since GLTexture uploads when
        // constructed. Passing false keeps the bitmap unrecycled, so copies sharing it can still
        // upload it. A recycled bitmap gives no texture.
        if (lookupTexture == null && lookupBitmap != null && !lookupBitmap.isRecycled()) {
            lookupTexture = new GLTexture(lookupBitmap, false);
        }
    }

    @Override
    protected void applyUniforms() {
        for (Mode mode : modes) {
            switch (mode) {
                case LOOKUP:
                    if (lookupTexture != null) {
                        // Unit 3 keeps the lookup table away from units 0 and 1, which hold the
                        // inputs.
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + LOOKUP_TEXTURE_UNIT);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture.getTextureId());
                        GLES20.glUniform1i(getHandle("lookupTexture"), LOOKUP_TEXTURE_UNIT);
                    }
                    // The intensity is set even when no lookup texture exists.
                    GLES20.glUniform1f(getHandle("lookup_intensity"), lookupIntensity);
                    break;
                case STRETCHDISTORTION:
                    // The distortion centre is fixed at (0.5, 0.5); only the strength can be set.
                    GLES20.glUniform2f(getHandle("sdCenter"), 0.5f, 0.5f);
                    GLES20.glUniform1f(getHandle("sdIntensity"), stretchDistortion);
                    break;
                case CROSSHATCH:
                    GLES20.glUniform1f(getHandle("crossHatchSpacing"), crossHatchSpacing);
                    GLES20.glUniform1f(getHandle("crossHatchLineWidth"), crossHatchLineWidth);
                    break;
                case PIXELLATE:
                    GLES20.glUniform1f(getHandle("pixelFractionalWidthOfPixel"), pixelSize);
                    // Height over width: a 1080x1920 target gives 1920/1080 ≈ 1.78. A zero width
                    // gives 1 instead of a division by zero.
                    GLES20.glUniform1f(getHandle("pixelAspectRatio"),
                            getWidth() > 0 ? (float) getHeight() / getWidth() : 1.0f);
                    break;
                case CONTRAST:
                    GLES20.glUniform1f(getHandle("contrast"), contrast);
                    break;
                case SHARPEN:
                    // These are one-texel steps: a width of 1080 gives 1/1080 ≈ 0.000926. A zero
                    // size gives 0 rather than infinity.
                    GLES20.glUniform1f(getHandle("simageWidthFactor"), getWidth() > 0 ? 1.0f / getWidth() : 0.0f);
                    GLES20.glUniform1f(getHandle("simageHeightFactor"), getHeight() > 0 ? 1.0f / getHeight() : 0.0f);
                    GLES20.glUniform1f(getHandle("sharpness"), sharpness);
                    break;
                case VIGNETTE:
                    setVignetteUniforms("vignette", vignetteCenter, vignetteColor, vignetteStart, vignetteEnd);
                    break;
                case PREVIEW_VIGNETTE:
                    setVignetteUniforms("previewVignette", previewVignetteCenter, previewVignetteColor,
                            previewVignetteStart, previewVignetteEnd);
                    break;
                case BRIGHTENESS:
                    GLES20.glUniform1f(getHandle("brightness"), brightness);
                    break;
                case EXPOSURE:
                    GLES20.glUniform1f(getHandle("exposure"), exposure);
                    break;
                case SATURATION:
                    GLES20.glUniform1f(getHandle("saturation"), saturation);
                    break;
                default:
                    break;
            }
        }
        // LOOKUP leaves unit 3 active. Resetting to unit 0 makes later texture binds go to the
        // input unit again.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Uniform names are the prefix plus a suffix, for example vignetteCenter or
     * previewVignetteColorR. The colour array needs at least three entries.
     */
    private void setVignetteUniforms(String prefix, PointF center, float[] color, float start, float end) {
        GLES20.glUniform2f(getHandle(prefix + "Center"), center.x, center.y);
        GLES20.glUniform1f(getHandle(prefix + "ColorR"), color[0]);
        GLES20.glUniform1f(getHandle(prefix + "ColorG"), color[1]);
        GLES20.glUniform1f(getHandle(prefix + "ColorB"), color[2]);
        GLES20.glUniform1f(getHandle(prefix + "Start"), start);
        GLES20.glUniform1f(getHandle(prefix + "End"), end);
    }

    public void setLookupIntensity(float lookupIntensity) {
        this.lookupIntensity = lookupIntensity;
    }

    public void setSecondLookupIntensity(float secondLookupIntensity) {
        this.secondLookupIntensity = secondLookupIntensity;
    }

    public void setTune(float tune) {
        this.tune = tune;
    }

    public void setStretchDistortion(float stretchDistortion) {
        this.stretchDistortion = stretchDistortion;
    }

    public void setCrossHatchSpacing(float crossHatchSpacing) {
        this.crossHatchSpacing = crossHatchSpacing;
    }

    public void setCrossHatchLineWidth(float crossHatchLineWidth) {
        this.crossHatchLineWidth = crossHatchLineWidth;
    }

    public void setPixelSize(float pixelSize) {
        this.pixelSize = pixelSize;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    /** Distance from the centre where the vignette starts darkening (its end stays). */
    public void setVignette(float vignetteStart) {
        this.vignetteStart = vignetteStart;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setVibrance(float vibrance) {
        this.vibrance = vibrance;
    }

    @Override
    public void release() {
        // Only the GL texture is freed; the bitmap stays, so a later start() can upload it again.
        // Setting the field to null is what lets start() rebuild it.
        if (lookupTexture != null) {
            lookupTexture.release();
            lookupTexture = null;
        }
        super.release();
    }

    @Override
    public Filter copy() {
        // The copy gets the settings and the mode order, but no GL texture. Its own start() makes
        // a texture from the shared bitmap.
        ImageAdjustFilter filter = new ImageAdjustFilter();
        filter.modes.addAll(modes);
        filter.lookupBitmap = lookupBitmap;
        filter.lookupIntensity = lookupIntensity;
        filter.secondLookupIntensity = secondLookupIntensity;
        filter.tune = tune;
        filter.stretchDistortion = stretchDistortion;
        filter.crossHatchSpacing = crossHatchSpacing;
        filter.crossHatchLineWidth = crossHatchLineWidth;
        filter.pixelSize = pixelSize;
        filter.contrast = contrast;
        filter.sharpness = sharpness;
        filter.vignetteStart = vignetteStart;
        filter.vignetteEnd = vignetteEnd;
        filter.vignetteCenter = vignetteCenter;
        filter.vignetteColor = vignetteColor;
        filter.brightness = brightness;
        filter.exposure = exposure;
        filter.saturation = saturation;
        filter.vibrance = vibrance;
        filter.previewVignetteCenter = previewVignetteCenter;
        filter.previewVignetteColor = previewVignetteColor;
        filter.previewVignetteStart = previewVignetteStart;
        filter.previewVignetteEnd = previewVignetteEnd;
        return filter;
    }

    @Override
    public Object clone() {
        // Returns copy() instead of calling super.clone(), so a clone is a fresh filter like any
        // copy.
        return copy();
    }
}
