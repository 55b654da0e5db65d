/*
 * Runs the engine's GL views with a Robolectric camera and checks that the preview passes through
 * a filter chain, that a capture returns a small bitmap at the asked size, a big one and a JPEG,
 * that an image set on the editor view reaches the renderer, that reopen and restart callbacks
 * fire while previewing, and the vertex and texture coordinates produced for still images.
 * addCamera registers one back camera with id 0 and orientation 90 before each test. A
 * CountingFilter placed last in each chain lets tests wait until a frame has really been drawn,
 * and the handler records each message's what.
 */
package com.elvaren.android.engine.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Message;

import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.elvaren.android.engine.base.util.Rotation;
import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.filter.Filter;
import com.elvaren.android.engine.gl.GlCanvas;
import com.elvaren.base.util.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class EngineViewTest {

    /** A pass-through filter that counts its draws. */
    static class CountingFilter extends Filter {
        /**
         * Atomic because the count may be read on a different thread from the one drawing.
         */
        final AtomicInteger draws = new AtomicInteger();

        @Override
        protected void onDraw() {
            draws.incrementAndGet();
            // The super call keeps the filter drawing its input as before.
            super.onDraw();
        }
    }

    private final List<Integer> messages = new ArrayList<Integer>();
    private final MessageHandler handler = new MessageHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };
    private Context context;

    @Before
    public void addCamera() {
        context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The handler and shader are set before the surface arrives; the SurfaceCameraView opens
     * camera 0, the one addCamera registered.
     */
    private SurfaceCameraView startPreview(GLTextureAll view, CountingFilter last) throws Exception {
        view.setHandler(handler);
        view.setShader(new CameraEngineView(new Filter(), last));
        final SurfaceCameraView cameraView = new SurfaceCameraView(context, view, 0);
        // the system hands the window's SurfaceTexture to the view's listener
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return cameraView.isCameraOpened();
            }
        });
        // what the activity does on message 5859
        cameraView.checkCameraOpened();
        return cameraView;
    }

    @Test
    public void cameraPreviewRunsThroughTheChain() throws Exception {
        GLTextureAll view = new GLTextureAll(context);
        final CountingFilter last = new CountingFilter();
        SurfaceCameraView cameraView = startPreview(view, last);

        final Camera camera = cameraView.getCameraHelper().getCamera();
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the camera is previewing and a frame has gone through the last
                // filter.
                return shadowOf(camera).isPreviewing() && last.draws.get() > 0;
            }
        });
        int drawn = last.draws.get();
        // A render request must produce at least one more draw than before.
        view.requestRender();
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return last.draws.get() > drawn;
            }
        });
        assertTrue(view.isPreviewing());
        assertTrue(messages.contains(5858));
        assertTrue(messages.contains(5859));
    }

    @Test
    public void captureGivesBothBitmapsOfTheAskedSizes() throws Exception {
        GLTextureAll view = new GLTextureAll(context);
        final CountingFilter last = new CountingFilter();
        SurfaceCameraView cameraView = startPreview(view, last);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return last.draws.get() > 0;
            }
        });
        // The small bitmap must come back at exactly 300x400 and the big one at 600x800, twice
        // each side.
        view.setFinalWidth(300);
        view.setFinalHeight(400);
        final Bitmap[] result = new Bitmap[2];
        cameraView.takePictureWithOptions(new SurfaceCameraView.BitmapPredicate() {
            public boolean compare(Bitmap small, Bitmap big) {
                result[0] = small;
                result[1] = big;
                return true;
            }
        }, false, 2, false, false);
        // isPictureTaken is true right after the request and false once the predicate has received
        // both bitmaps.
        assertTrue(cameraView.isPictureTaken());
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return result[1] != null;
            }
        });
        assertEquals(300, result[0].getWidth());
        assertEquals(400, result[0].getHeight());
        assertEquals(600, result[1].getWidth());
        assertEquals(800, result[1].getHeight());
        assertTrue(!cameraView.isPictureTaken());

        final byte[][] jpeg = new byte[1][];
        // The JPEG callback must have run by the time takePicture returns, since the check follows
        // at once.
        cameraView.takePicture(null, new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                jpeg[0] = data;
            }
        });
        assertNotNull(jpeg[0]);
    }

    @Test
    public void imageSetOnTheEditorViewReachesTheRenderer() throws Exception {
        final GLTextureBase view = new GLTextureBase(context);
        view.setHandler(handler);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        final CountingFilter last = new CountingFilter();
        Bitmap image = Bitmap.createBitmap(101, 60, Bitmap.Config.ARGB_8888);

        // A 101x60 image with a quarter turn; the wait needs both message 806 and a draw through
        // the last filter.
        view.setImageFull(image, handler, new CameraEngineView(new Filter(), last), Rotation.ROTATION_90, false, false);

        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.contains(806) && last.draws.get() > 0;
            }
        });
        assertTrue(view.renderer.hasTexture());
        // The rotation passed in must be kept on the view.
        assertEquals(Rotation.ROTATION_90, view.getImageRotation());
    }

    @Test
    public void reopenedOrRestartedCameraPreviewsWhenTheCallbackCompletes() throws Exception {
        final GLTextureAll view = new GLTextureAll(context);
        SurfaceCameraView cameraView = startPreview(view, new CountingFilter());
        final List<Boolean> previewing = new ArrayList<Boolean>();
        // Each completion notes whether the view is previewing at that moment.
        CameraController.OpenCallback callback = new CameraController.OpenCallback() {
            public void onComplete() {
                previewing.add(view.isPreviewing());
            }
        };

        cameraView.reopenCamera(0, callback);
        awaitSize(previewing, 1);
        cameraView.restartPreview(callback, true);
        awaitSize(previewing, 2);
        // Both reopen and restart must complete exactly once, each time while previewing.
        assertEquals(Arrays.asList(true, true), previewing);
    }

    @Test
    public void centreCropImageFillsTheSurfaceAfterAResize() throws Exception {
        final GLTextureBase view = new GLTextureBase(context);
        view.setHandler(handler);
        view.setScaleTypeOnly(GLTextureBase.ScaleType.CENTER_CROP);
        SurfaceTexture surface = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        // The image is set only after message 5859 has arrived.
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.contains(5859);
            }
        });
        view.setImageFull(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), handler,
                new CameraEngineView(new Filter()), Rotation.NORMAL, false, false);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return view.renderer.imageLoaded;
            }
        });
        // In the 640x480 surface the first vertex's y is -1, the bottom edge.
        assertEquals(-1f, view.renderer.vertexBuffer.get(1), 0.001f);

        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, 480, 640);
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                // After the surface becomes 480x640 the scaled size becomes 480x240, keeping the
                // image's 2:1 shape.
                return view.renderer.getScaledWidth() == 480 && view.renderer.getScaledHeight() == 240;
            }
        });
        // turned a quarter, the image is cropped along the surface's height: the texture's x
        view.setRotation(Rotation.ROTATION_90);
        // The expected first texture coordinate pair after the quarter turn is (5/6, 1).
        assertEquals(5f / 6f, view.renderer.textureBuffer.get(0), 0.001f);
        assertEquals(1f, view.renderer.textureBuffer.get(1), 0.001f);
    }

    @Test
    public void stillImageCoversTheViewAndFollowsItsRotation() {
        final float[][] drawn = new float[2][8];
        // The chain's draw is replaced so the vertex and texture coordinates the renderer passes
        // can be copied out; the positions are reset so the buffers are unchanged.
        PreviewRenderer renderer = new PreviewRenderer(new CameraEngineView(new Filter()) {
            @Override
            public void draw(int textureId, GlCanvas canvas, FloatBuffer vertices, FloatBuffer textures) {
                vertices.get(drawn[0]).position(0);
                textures.get(drawn[1]).position(0);
            }
        });
        // A GL10 whose every call does nothing and returns null, so the renderer runs without a GL
        // context.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        renderer.onSurfaceCreated(gl, null);
        renderer.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), false);
        renderer.onSurfaceChanged(gl, 100, 100);
        renderer.onDrawFrame(gl);
        // A 200x100 image covering a 100x100 view reaches x -2 while y stays at -1.
        assertEquals(-2f, drawn[0][0], 0.001f);
        assertEquals(-1f, drawn[0][1], 0.001f);

        renderer.setRotation(Rotation.ROTATION_90);
        renderer.onDrawFrame(gl);
        // After the quarter turn the extents swap, and the texture coordinates equal TextureCoords
        // for ROTATION_90 with no flips.
        assertEquals(-1f, drawn[0][0], 0.001f);
        assertEquals(-2f, drawn[0][1], 0.001f);
        assertTrue(Arrays.equals(TextureCoords.getCoords(Rotation.ROTATION_90, false, false), drawn[1]));
    }

    /**
     * Waits until the list holds exactly size entries; one extra callback would keep the wait from
     * ending.
     */
    private static void awaitSize(final List<?> list, final int size) throws Exception {
        CameraScreenTest.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.size() == size;
            }
        });
    }
}
