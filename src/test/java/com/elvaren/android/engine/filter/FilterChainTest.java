/*
 * Builds the preview chain with FilterManager.setupFilter, attaches the skin-tone and two
 * smoothing passes, and draws it on a GLES20 shadow that records the framebuffer of each draw and
 * float uniforms by name. Tests then check pass order and canvases, that beauty off leaves only
 * the output pass, that the skin flag and lookup intensity reach their uniforms, and a few
 * single-filter cases. buildChain runs before every test and clears the static records;
 * handleNames is not cleared, so locations keep counting up across tests and each still maps to
 * its name.
 */
package com.elvaren.android.engine.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The preview chain as the filter catalogue builds it (FilterManager.setupFilter plus the beauty
 * passes), set up and drawn on Robolectric's GLES20, which hands out ids but draws no pixels: each
 * draw call is recorded with the framebuffer it went into, and each float uniform by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterChainTest.RecordingGLES20.class)
public class FilterChainTest {

    /**
     * Replaces four GLES20 calls; every other GL call keeps ShadowGLES20's behaviour.
     */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static final List<Integer> drawTargets = new ArrayList<Integer>();
        static int boundFramebuffer;
        static final List<String> handleNames = new ArrayList<String>();
        static final Map<String, Float> uniforms = new HashMap<String, Float>();

        /**
         * Each call returns a new location, the name's index in handleNames: the first name asked
         * gets 0, the next 1; asking the same name twice gives two locations.
         */
        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            handleNames.add(name);
            return handleNames.size() - 1;
        }

        @Implementation
        protected static void glUniform1f(int location, float x) {
            // Only locations handed out by glGetAttribLocation resolve to a name; the latest value
            // per name wins.
            uniforms.put(handleNames.get(location), x);
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            // Framebuffer 0 is the default target, so a recorded 0 means that draw went to the
            // output.
            boundFramebuffer = framebuffer;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Each draw records whichever framebuffer was bound last, which is how the tests tell
            // the passes apart.
            drawTargets.add(boundFramebuffer);
        }
    }

    private SkinToneFilter skinTone;
    private CameraEngineView chain;

    @Before
    public void buildChain() {
        RecordingGLES20.drawTargets.clear();
        RecordingGLES20.uniforms.clear();
        ImageAdjustFilter effect = new ImageAdjustFilter();
        chain = FilterManager.getInstance().setupFilter(RuntimeEnvironment.getApplication(), effect, true, null);
        skinTone = new SkinToneFilter();
        chain.setPipelineFilter(skinTone);
        chain.setGlowFilter(new SkinSmoothHeightFilter(0f, 0.004f, 2.135f));
        chain.setSoftFilter(new SkinSmoothWidthFilter(0.003f, 0f, 2.135f));
        // Canvases are sized from the output, as the 1280-height checks below show.
        chain.init();
        chain.setOutputSize(720, 1280);
    }

    @Test
    public void drawsEveryPassThroughItsOwnCanvasThenToTheOutput() {
        chain.draw(7, 0, quad(), quad());

        // smoothing (width, height), skin tone into three canvases, the effect pass to the screen
        List<Integer> targets = RecordingGLES20.drawTargets;
        // Expected order: two smoothing passes, the skin-tone pass, then the effect pass to
        // framebuffer 0.
        assertEquals(4, targets.size());
        assertEquals(0, (int) targets.get(3));
        for (int i = 0; i < 3; i++) {
            assertTrue(targets.get(i) != 0);
            // Each of the first three draws must go into the framebuffer of the matching
            // filterTargets canvas, all at the output height of 1280.
            assertEquals(chain.filterTargets.get(i).second.getFramebufferId(), (int) targets.get(i));
            assertEquals(1280, chain.filterTargets.get(i).second.getHeight());
        }
        // Neighbouring passes use different canvases, so no pass reads the canvas it is writing.
        assertNotEquals(targets.get(0), targets.get(1));
        assertNotEquals(targets.get(1), targets.get(2));
        assertTrue(chain.filterTargets.get(3).first instanceof ImageAdjustFilter);
    }

    @Test
    public void beautyOffSkipsTheSmoothingPasses() {
        // With skin off, the smoothing and skin-tone passes are skipped and only the output draw
        // remains.
        skinTone.setSkinEnabled(false);

        chain.draw(7, 0, quad(), quad());

        assertEquals(1, RecordingGLES20.drawTargets.size());
        assertEquals(0, (int) RecordingGLES20.drawTargets.get(0));
    }

    @Test
    public void skinToneSwitchedOnReachesTheShader() {
        skinTone.setSkinEnabled(true);

        chain.draw(7, 0, quad(), quad());

        // A switched-on skin tone must have set the float uniform named isSkin to 1.
        assertEquals(1f, RecordingGLES20.uniforms.get("isSkin"), 0f);
    }

    @Test
    public void sameLookupBitmapHandedAgainKeepsTheLookup() {
        Bitmap lookup = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        FilterManager manager = FilterManager.getInstance();
        // The same bitmap is handed to setupFilter twice; the second build must neither recycle it
        // nor lose the lookup, whose intensity uniform is 1.
        manager.setupFilter(RuntimeEnvironment.getApplication(), new ImageAdjustFilter(), false, lookup);
        CameraEngineView again = manager.setupFilter(RuntimeEnvironment.getApplication(), new ImageAdjustFilter(), false, lookup);
        again.init();
        again.setOutputSize(720, 1280);

        again.draw(7, 0, quad(), quad());

        assertFalse(lookup.isRecycled());
        assertEquals(1f, RecordingGLES20.uniforms.get("lookup_intensity"), 0f);
    }

    @Test
    public void effectAdjusterWithoutModeAndSparkleWithoutTextureDoNotThrow() {
        // An adjuster on an ImageAdjustFilter with no mode chosen, moved to 50, and a
        // SparkleFilter rendered with no texture must not throw; the sparkle render still issues
        // one draw.
        new FilterAdjuster(new ImageAdjustFilter()).adjust(50);

        SparkleFilter sparkle = new SparkleFilter();
        sparkle.init();
        sparkle.render(7, 0);

        assertEquals(1, RecordingGLES20.drawTargets.size());
    }

    @Test
    public void flippedFaceCentreStaysMirroredOverFrames() {
        PointF center = new PointF(0.5f, 0.3f);
        // The test later reads the same PointF it passed in, so the filter works on that object in
        // place.
        FaceSlimFilter slim = new FaceSlimFilter(1f, center, 0.2f, 0.5f, 0.5f, 0f, true);
        // Mirroring turns y 0.3 into 1 - 0.3 = 0.7; two later frame updates must not mirror it
        // back.
        slim.flipCenters();

        slim.updateTextures();
        slim.updateTextures();

        assertEquals(0.7f, center.y, 1e-6f);
    }

    /**
     * Four vertices (-1,-1), (1,-1), (-1,1), (1,1) covering the viewport as a triangle strip, in a
     * direct native-order buffer; position 0 lets readers start at the first vertex.
     */
    private static FloatBuffer quad() {
        FloatBuffer buffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        return buffer;
    }
}
