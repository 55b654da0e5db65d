package com.elvaren.android.engine.filter;

import android.opengl.GLES20;
import android.util.Pair;

import com.elvaren.android.engine.gl.GlCanvas;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A chain of filters drawn one after another: each filter but the last draws into its own canvas
 * (the pair's GlCanvas), whose texture is the next filter's input; the last pair has no canvas and
 * draws to the output. GL work runs on the thread with the current GL context.
 */
public class CameraEngineView {

    protected List<Filter> filters;
    /**
     * Rebuilt from filters whenever the filters or the output size change; its order is the draw
     * order.
     */
    protected List<Pair<Filter, GlCanvas>> filterTargets;

    private SkinSmoothWidthFilter softFilter;
    private SkinSmoothHeightFilter glowFilter;
    private SkinToneFilter pipelineFilter;

    private int outputWidth;
    private int outputHeight;
    private boolean initialized;

    public CameraEngineView(Filter... filters) {
        this(Arrays.asList(filters));
    }

    public CameraEngineView(Collection<Filter> filters) {
        // Copied, so arrangeBeautyFilters can reorder the list without touching the caller's
        // collection.
        this.filters = new ArrayList<Filter>(filters);
        this.filterTargets = new ArrayList<Pair<Filter, GlCanvas>>();
        // No size is known yet, so every pair starts without a canvas.
        buildTargets();
    }

    /** Sets up every filter's program. */
    public void init() {
        // Filters already set up keep their programs; only new ones are built.
        for (Filter filter : filters) {
            filter.init();
        }
        initialized = true;
    }

    /** Sizes the chain's canvases and filters to the output. */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // Old canvases are released and new ones made at the new size.
        buildTargets();
        for (Filter filter : filters) {
            filter.setSize(width, height);
        }
    }

    /** Draws the chain into canvas, or to framebuffer 0 when canvas is null. */
    public void draw(int textureId, GlCanvas canvas, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        renderChain(textureId, canvas, vertexBuffer, textureBuffer);
    }

    /** Draws the chain into the framebuffer fbo (0 = the window). */
    public void draw(int textureId, int fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        renderChainToFbo(textureId, fbo, vertexBuffer, textureBuffer);
    }

    /** Draws the chain into canvas (null = framebuffer 0) with every filter's default quad. */
    public void draw(int textureId, GlCanvas canvas) {
        renderChainTo(textureId, canvas);
    }

    public void renderChain(int textureId, GlCanvas canvas, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int main = textureId;
        // Before setOutputSize no pair has a canvas. Every filter then draws straight to the
        // output from the original texture.
        for (Pair<Filter, GlCanvas> p : filterTargets) {
            if (p.second != null) {
                p.second.bind();
                GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());
                // The same texture is passed as both inputs.
                p.first.render(main, main);
                main = p.second.getTextureId();
            } else {
                bindOutput(canvas);
                // Only the last filter uses the caller's quad buffers; earlier ones use their own
                // full quad.
                p.first.draw(main, vertexBuffer, textureBuffer);
            }
        }
    }

    public void renderChainToFbo(int textureId, int fbo, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        int main = textureId;
        for (Pair<Filter, GlCanvas> p : filterTargets) {
            if (p.second != null) {
                p.second.bind();
                GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());
                // Filter.draw also clears when clearBeforeDraw is set.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                p.first.render(main, main);
                main = p.second.getTextureId();
            } else {
                // No viewport is set for the output. The last one set applies: the previous
                // canvas's size, or the caller's.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
                p.first.draw(main, vertexBuffer, textureBuffer);
            }
        }
    }

    public void renderChainTo(int textureId, GlCanvas canvas) {
        int main = textureId;
        for (Pair<Filter, GlCanvas> p : filterTargets) {
            if (p.second != null) {
                p.second.bind();
                GLES20.glViewport(0, 0, p.second.getWidth(), p.second.getHeight());
                p.first.render(main, main);
                main = p.second.getTextureId();
            } else {
                bindOutput(canvas);
                // The last filter also uses its own quad, not caller-given coordinates.
                p.first.render(main, main);
            }
        }
    }

    private static void bindOutput(GlCanvas canvas) {
        if (canvas != null) {
            canvas.bind();
        } else {
            // Framebuffer 0 is the window surface of the current context.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Pairs each filter with its canvas: a new canvas of the output size for every filter but the
     * last (none before the size is known), null for the last. Old canvases are released.
     */
    protected void buildTargets() {
        releaseTargets();
        for (int i = 0; i < filters.size(); i++) {
            GlCanvas canvas = null;
            if (i < filters.size() - 1 && outputWidth > 0 && outputHeight > 0) {
                canvas = new GlCanvas(outputWidth, outputHeight);
            }
            filterTargets.add(new Pair<Filter, GlCanvas>(filters.get(i), canvas));
        }
    }

    private void releaseTargets() {
        for (Pair<Filter, GlCanvas> p : filterTargets) {
            if (p.second != null) {
                p.second.release();
            }
        }
        filterTargets.clear();
    }

    /** The skin tone pass (FilterEngines' pipeline filter); null removes it. */
    public void setPipelineFilter(SkinToneFilter filter) {
        pipelineFilter = filter;
        arrangeBeautyFilters();
    }

    /** The vertical smoothing pass; null removes it. */
    public void setGlowFilter(SkinSmoothHeightFilter filter) {
        glowFilter = filter;
        arrangeBeautyFilters();
    }

    /** The horizontal smoothing pass; null removes it. */
    public void setSoftFilter(SkinSmoothWidthFilter filter) {
        softFilter = filter;
        arrangeBeautyFilters();
    }

    /**
     * Puts the beauty passes at the head of the chain: horizontal smoothing, vertical smoothing,
     * then the skin tone pass, which mixes the original input with the smoothed image.
     */
    private void arrangeBeautyFilters() {
        // Beauty filters are picked out by type, so an old instance is dropped when a new one is
        // set.
        List<Filter> rest = new ArrayList<Filter>();
        for (Filter filter : filters) {
            if (!(filter instanceof SkinSmoothWidthFilter) && !(filter instanceof SkinSmoothHeightFilter)
                    && !(filter instanceof SkinToneFilter)) {
                rest.add(filter);
            }
        }
        filters.clear();
        if (softFilter != null) {
            filters.add(softFilter);
        }
        if (glowFilter != null) {
            filters.add(glowFilter);
        }
        if (pipelineFilter != null) {
            filters.add(pipelineFilter);
        }
        // The other filters keep their relative order after the beauty passes.
        filters.addAll(rest);
        buildTargets();
        // Programs are built only if the chain was already set up; otherwise a later init() does
        // it.
        if (initialized) {
            init();
        }
        // Sizes are applied again so newly added filters match the output.
        if (outputWidth > 0 && outputHeight > 0) {
            for (Filter filter : filters) {
                filter.setSize(outputWidth, outputHeight);
            }
        }
    }

    /** This chain, as the filter a view or a saver draws with. */
    public CameraEngineView getFilter() {
        return this;
    }

    /** A new chain with a copy of each filter, not yet set up, for another GL context. */
    public CameraEngineView copy() {
        // Filter.copy gives uninitialised filters, so init() must run in the new context.
        List<Filter> copies = new ArrayList<Filter>();
        for (Filter filter : filters) {
            copies.add(filter.copy());
        }
        return new CameraEngineView(copies);
    }

    @Override
    public Object clone() {
        return copy();
    }

    /** Frees the canvases and every filter that is not retained. */
    public void destroy() {
        // Canvases are always freed; retained filters keep their GL objects.
        releaseTargets();
        for (Filter filter : filters) {
            filter.destroy();
        }
        outputWidth = 0;
        outputHeight = 0;
        // Pairs without canvases are rebuilt, so setOutputSize and init can bring the chain back.
        buildTargets();
        initialized = false;
    }
}
