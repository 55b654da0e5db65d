package com.cysavan.android.gpulumera.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.filter.AppState;
import com.elvaren.android.engine.filter.CameraEngineView;
import com.elvaren.android.engine.gl.GLTexture;
import com.elvaren.android.engine.gl.GlCanvas;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves captured pictures one after another on its own thread: the picture is turned upright,
 * drawn through the chosen filter chain, written as a JPEG with EXIF (date, device, camera values,
 * location when given), and registered in MediaStore. The caller hears the result through its
 * SaveCallback, on the thread of the handler it gave.
 */
public class ImageSaver {

    /** Results of a save. */
    public interface SaveCallback {
        /** A picture for a capture request was written to the requested uri; delayed = no uri to hand back. */
        void onUriSaved(Uri uri, boolean delayed);

        /** The picture's uri is known (before the bitmap is handed back). */
        void onUriReady(Uri uri);

        /** The picture as saved. */
        void onBitmapReady(Bitmap bitmap);

        /** The save ended: the uri (null when it failed) and the picture as saved. */
        void onUriAndBitmapReady(Uri uri, Bitmap bitmap);
    }

    /**
     * JPEG quality on the 0–100 scale of Bitmap.compress.
     */
    private static final int JPEG_QUALITY = 95;

    /**
     * One saver for the process; getOrCreate makes it under a lock, and getInstance only reads it.
     */
    private static ImageSaver instance;

    private final Context context;
    private final MessageHandler handler;
    /**
     * A single thread runs saves, edits and filter draws one at a time in the order given.
     * Off-screen GL contexts and cache files therefore never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts saves queued or running; applyShader jobs are not counted.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /** Pictures saved and not yet released by the caller. */
    private final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());

    public ImageSaver(Context context, MessageHandler handler) {
        // The saver is kept in a static field, so it holds the application context rather than a
        // caller's activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    /** The saver made by getOrCreate; null before. */
    public static ImageSaver getInstance() {
        return instance;
    }

    public static synchronized ImageSaver getOrCreate(Context context, MessageHandler handler) {
        if (instance == null) {
            instance = new ImageSaver(context, handler);
        }
        return instance;
    }

    /** A file name without extension from the capture time, e.g. IMG_20261212_203015_123. */
    public static String createImageName(long dateTaken) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(dateTaken));
    }

    /** Saves still waiting or running. */
    public int getPoolSize() {
        return pending.get();
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    /**
     * Saves one capture.
     *
     * @param image          the picture
     * @param title          MediaStore title
     * @param dir            a folder path, or a content uri: a folder tree picked by the user, or,
     *                       with an empty fileName, the very uri to write (a capture request)
     * @param saveOriginalSetting the "save original" setting (the same value as saveOriginal)
     * @param front          taken with the front camera
     * @param fromPreview    unused
     * @param mirror         a front-camera picture is saved mirrored, as the preview shows it
     * @param filter         the filter chain the picture is drawn through; null draws none
     * @param orientation    the camera sensor's orientation in degrees
     * @param saveOriginal   the unfiltered source is saved too, as title_original
     * @param filterBitmap   unused
     * @param source         the unfiltered picture
     * @param captureRequest the picture answers a capture request: onUriSaved instead of a gallery entry
     */
    public void saveCaptured(final Bitmap image, final ContentResolver resolver, final String title, final long dateTaken,
                             final Location location, final String dir, final String fileName, final SaveCallback callback,
                             boolean saveOriginalSetting, final boolean front, boolean fromPreview, final boolean mirror,
                             final CameraEngineView filter, final int orientation, final boolean saveOriginal,
                             Bitmap filterBitmap, final Bitmap source, final boolean captureRequest) {
        // The picture is used later on the saver thread, so it is checked here, and it must not be
        // recycled before the job runs.
        if (image == null || image.isRecycled()) {
            throw new NullPointerException("no picture to save");
        }
        // The chain is copied here, while the preview still holds it, and set up on the saver's
        // own GL context.
        final CameraEngineView chain = filter == null ? null : filter.copy();
        // The count is raised before queueing, so getPoolSize includes a waiting save; the finally
        // block lowers it on both success and failure.
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                Bitmap saved = image;
                try {
                    Bitmap oriented = orient(image, orientation, front, mirror);
                    saved = bake(oriented, chain);
                    // The turned copy is freed only when it is neither the caller's picture nor
                    // the result; bake hands back its input when nothing was drawn.
                    if (oriented != image && oriented != saved) {
                        oriented.recycle();
                    }
                    uri = write(saved, resolver, title, dateTaken, location, dir, fileName, captureRequest);
                    // The original is saved only for a normal capture and only when it is a
                    // separate, live picture. It is turned but not filtered and gets its own
                    // gallery row, always named title_original.jpg.
                    if (saveOriginal && source != null && !source.isRecycled() && source != image && !captureRequest) {
                        Bitmap original = orient(source, orientation, front, mirror);
                        write(original, resolver, title + "_original", dateTaken, location, dir, title + "_original.jpg", false);
                        if (original != source) {
                            original.recycle();
                        }
                    }
                    // The saved picture stays in bitmaps until recycleAndPut; it may be the
                    // caller's own picture when nothing changed it.
                    bitmaps.add(saved);
                    final Uri savedUri = uri;
                    final Bitmap savedBitmap = saved;
                    if (callback != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (captureRequest) {
                                    // An empty fileName is the case where dir itself was the uri
                                    // written.
                                    callback.onUriSaved(savedUri, fileName.isEmpty());
                                } else {
                                    callback.onUriReady(savedUri);
                                }
                                callback.onBitmapReady(savedBitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // On failure the uri becomes null and only onUriAndBitmapReady is sent, with
                    // the picture as far as it got.
                    Logger.e("ImageSaver save failed : " + e);
                    uri = null;
                } finally {
                    pending.decrementAndGet();
                }
                // Posted after the success callbacks to the same handler, so it arrives last.
                final Uri resultUri = uri;
                final Bitmap resultBitmap = saved;
                if (callback != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUriAndBitmapReady(resultUri, resultBitmap);
                        }
                    });
                }
            }
        });
    }

    // The editor's members: it bakes its filter into a picture, saves the result as a new picture
    // or over the file it edits.

    /** The picture a filter was drawn into. */
    public interface BitmapCallback {
        void onBitmapResult(Bitmap bitmap);
    }

    /** Saves an edited picture as a new one in dir, with its MediaStore row; results as for a capture. */
    public void saveImage(Bitmap image, ContentResolver resolver, String title, long dateTaken, Location location,
                          String dir, String fileName, SaveCallback callback) {
        // No filter, orientation 0 and no mirror, so the picture is written as given.
        saveCaptured(image, resolver, title, dateTaken, location, dir, fileName, callback,
                false, false, false, false, null, 0, false, null, null, false);
    }

    /**
     * Writes the edited picture over the file at path (named fileName when given), updates its
     * MediaStore row (or adds one), then sends message 4000 with the save time to the handler.
     */
    public void saveToAlbum(android.app.Activity activity, final long dateTaken, final Bitmap bitmap, final ContentResolver resolver,
                            final Location location, final String path, final String fileName, final String title) {
        pending.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File source = new File(path);
                    // The file stays in path's folder; a null fileName keeps the file's own name.
                    File file = new File(source.getParent(), fileName != null ? fileName : source.getName());
                    // Passing true makes write put the file straight into the folder, with no new
                    // MediaStore row; the row is updated by its path below.
                    write(bitmap, resolver, title, dateTaken, location, file.getParent(), file.getName(), true);
                    ContentValues values = mediaValues(title, dateTaken, file.getName(), bitmap.getWidth(), bitmap.getHeight());
                    values.put(MediaStore.Images.Media.SIZE, file.length());
                    // Rows are matched by file path; when none matches, a new row is added.
                    if (resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Images.Media.DATA + " = ?", new String[]{file.getAbsolutePath()}) <= 0) {
                        insertMediaRow(resolver, title, dateTaken, location, file, bitmap.getWidth(), bitmap.getHeight());
                    }
                    if (handler != null) {
                        // Message 4000 carries dateTaken as a Long; nothing is sent when the save
                        // fails.
                        handler.sendMessage(handler.obtainMessage(4000, Long.valueOf(dateTaken)));
                    }
                } catch (Exception e) {
                    Logger.e("ImageSaver edit not saved : " + e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /**
     * Draws the picture through the filter chain on the saver's thread. The callback gets a new
     * picture (a copy when GL drew nothing), as the caller recycles the one it gave.
     */
    public void applyShader(final Bitmap bitmap, final BitmapCallback callback, CameraEngineView filter) {
        // The chain is copied on the calling thread, before the caller can change it.
        final CameraEngineView chain = filter == null ? null : filter.copy();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap baked = bake(bitmap, chain);
                // The result is never the caller's bitmap, so the caller may recycle its own at
                // once.
                final Bitmap result = baked != bitmap ? baked : bitmap.copy(Bitmap.Config.ARGB_8888, true);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapResult(result);
                    }
                });
            }
        });
    }

    /** Keeps bitmap as the saver's picture; the pictures kept before it are recycled. */
    public void recycleAndPut(Bitmap bitmap) {
        // Iterating a synchronized list needs its own lock, the same one its add uses on the saver
        // thread.
        synchronized (bitmaps) {
            for (Bitmap old : bitmaps) {
                // The kept bitmap is skipped, so passing one already in the list does not recycle
                // it.
                if (old != bitmap && !old.isRecycled()) {
                    old.recycle();
                }
            }
            bitmaps.clear();
            bitmaps.add(bitmap);
        }
    }

    /** Results go to the caller's handler (its UI thread); without one they run here. */
    private void post(Runnable result) {
        // Without a handler, callbacks run on the saver thread.
        if (handler != null) {
            handler.post(result);
        } else {
            result.run();
        }
    }

    /**
     * Pictures from the preview frames (NORMAL quality) are already upright as shown; camera
     * pictures come in the sensor's orientation and are turned by it, and a front-camera one is
     * mirrored when asked.
     */
    private static Bitmap orient(Bitmap bitmap, int orientation, boolean front, boolean mirror) {
        // At NORMAL quality, front and mirror are ignored as well.
        if (AppState.qualityLevel == AppState.Quality.NORMAL) {
            return bitmap;
        }
        // Brings any angle into 0–359, e.g. -90 becomes 270 and 450 becomes 90.
        int degrees = ((orientation % 360) + 360) % 360;
        boolean flip = front && mirror;
        if (degrees == 0 && !flip) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (flip) {
            // The scale comes after the turn, so the mirror is left to right in the upright
            // picture.
            matrix.postScale(-1f, 1f);
        }
        // The last argument smooths pixels when turning by angles that are not multiples of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws the picture through the chain on an off-screen GL context and reads it back. Without a
     * chain, or when GL gives no picture (no context, nothing drawn), the picture is kept as it is.
     */
    private static Bitmap bake(Bitmap bitmap, CameraEngineView chain) {
        if (chain == null) {
            return bitmap;
        }
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        GLTexture texture = null;
        GlCanvas canvas = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                return bitmap;
            }
            // 8-bit RGBA with alpha, so the read-back carries the alpha that hasAlpha checks.
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return bitmap;
            }
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The 1x1 pbuffer only makes the context current; drawing goes to the picture-sized
            // canvas.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // EGL reports a failed create as EGL_NO_CONTEXT or EGL_NO_SURFACE.
            if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT || surface == null || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
                return bitmap;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            texture = new GLTexture(bitmap, false);
            canvas = new GlCanvas(width, height);
            // The chain's GL objects are made here, on the context just made current.
            chain.init();
            chain.setOutputSize(width, height);
            canvas.bind();
            GLES20.glViewport(0, 0, width, height);
            chain.draw(texture.getTextureId(), canvas);

            // Four bytes per pixel, e.g. 4000 x 3000 needs 48,000,000 bytes outside the Java heap.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            // Bound again so the read comes from the canvas, whatever framebuffer the chain left
            // bound.
            canvas.bind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            pixels.rewind();
            // A drawn picture is opaque; a read-back without any alpha means nothing was drawn.
            if (!hasAlpha(pixels)) {
                return bitmap;
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels.rewind();
            result.copyPixelsFromBuffer(pixels);
            return result;
        } catch (Throwable t) {
            Logger.e("ImageSaver filter not applied : " + t);
            return bitmap;
        } finally {
            try {
                if (texture != null) texture.release();
                if (canvas != null) canvas.release();
                // The copy is destroyed whether or not it drew, so each copy serves one draw.
                chain.destroy();
            } catch (Throwable ignored) {
            }
            if (display != EGL14.EGL_NO_DISPLAY) {
                // The context is released from this thread before its surface and context are
                // destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (surface != null && surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
                if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext);
            }
        }
    }

    private static boolean hasAlpha(ByteBuffer rgba) {
        // Every fourth byte from index 3 is a pixel's alpha; one non-zero alpha counts as drawn.
        for (int i = 3; i < rgba.limit(); i += 4) {
            if (rgba.get(i) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the JPEG with its EXIF to a file in the cache folder, then to its place: a file in the
     * folder (with a MediaStore row), a new document in a picked folder tree, or the requested uri.
     */
    private Uri write(Bitmap bitmap, ContentResolver resolver, String title, long dateTaken, Location location,
                      String dir, String fileName, boolean captureRequest) throws IOException {
        // Capture time plus thread id names the cache file; saves run one at a time, so reusing a
        // name after delete is harmless.
        File temp = new File(context.getCacheDir(), "capture_" + dateTaken + "_" + Thread.currentThread().getId() + ".jpg");
        OutputStream out = new FileOutputStream(temp);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("JPEG not written");
            }
        } finally {
            out.close();
        }
        // EXIF goes into the cache file before it is copied, so every destination gets the same
        // tags; an EXIF failure only logs.
        writeExif(temp.getAbsolutePath(), dateTaken, location);

        try {
            // A content uri with an empty fileName is written itself; with a name, a new document
            // is made in the tree.
            if (dir != null && dir.startsWith("content://")) {
                Uri target = Uri.parse(dir);
                if (!fileName.isEmpty()) {
                    // createDocument takes the folder's document uri, not the tree uri.
                    Uri folder = DocumentsContract.buildDocumentUriUsingTree(target, DocumentsContract.getTreeDocumentId(target));
                    target = DocumentsContract.createDocument(resolver, folder, "image/jpeg", fileName);
                    if (target == null) {
                        throw new IOException("no document made in " + dir);
                    }
                }
                OutputStream stream = resolver.openOutputStream(target);
                if (stream == null) {
                    throw new IOException("cannot write " + target);
                }
                copy(temp, stream);
                return target;
            }

            File folder = new File(dir);
            String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            // Example: with root /storage/emulated/0/, the folder /storage/emulated/0/DCIM/Camera
            // gives RELATIVE_PATH DCIM/Camera/.
            if (Build.VERSION.SDK_INT >= 29 && !captureRequest && (folder.getAbsolutePath() + "/").startsWith(root)) {
                // From Android 10 MediaStore makes the file itself, from the folder's path under
                // the storage root, and the picture is written through its row.
                ContentValues values = mediaValues(title, dateTaken, fileName, bitmap.getWidth(), bitmap.getHeight());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder.getAbsolutePath().substring(root.length()) + "/");
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream stream = uri == null ? null : resolver.openOutputStream(uri);
                // When the row or its stream cannot be had, the file is written directly as before
                // Android 10.
                if (stream != null) {
                    copy(temp, stream);
                    return uri;
                }
            }
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            File file = new File(folder, fileName);
            copy(temp, new FileOutputStream(file));
            // A capture request gets the file uri and no gallery row.
            if (captureRequest) {
                return Uri.fromFile(file);
            }
            return insertMediaRow(resolver, title, dateTaken, location, file, bitmap.getWidth(), bitmap.getHeight());
        } finally {
            temp.delete();
        }
    }

    private static ContentValues mediaValues(String title, long dateTaken, String fileName, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        // DATE_TAKEN is in milliseconds, the other two in seconds: 1234567890123 becomes
        // 1234567890.
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000L);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000L);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // 0 because the pixels are already upright; the EXIF orientation says normal too.
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        return values;
    }

    /** Before Android 10: a row for the written file, with its path. */
    private static Uri insertMediaRow(ContentResolver resolver, String title, long dateTaken, Location location,
                                      File file, int width, int height) {
        ContentValues values = mediaValues(title, dateTaken, file.getName(), width, height);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert still hands back a uri, the file's own.
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static void writeExif(String path, long dateTaken, Location location) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // EXIF's colon-separated form, in the device's time zone.
            exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(dateTaken)));
            exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
            exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            if (AppState.focalLength > 0) {
                // Focal length as a rational in hundredths: 4.25 gives 425/100.
                exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, Math.round(AppState.focalLength * 100) + "/100");
            }
            if (AppState.whiteBalance != null) {
                // EXIF white balance: 0 is auto, 1 manual; any value other than "auto" is written
                // as manual.
                exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "auto".equals(AppState.whiteBalance) ? "0" : "1");
            }
            // ISO and aperture are written only when they parse as numbers, so values such as
            // "auto" are left out.
            if (isNumber(AppState.iso)) {
                exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, AppState.iso);
            }
            if (isNumber(AppState.aperture)) {
                exif.setAttribute(ExifInterface.TAG_F_NUMBER, AppState.aperture);
            }
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(latitude));
                // The reference letter carries the sign, because toDms drops it.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
            }
            exif.saveAttributes();
        } catch (Exception e) {
            // The picture is kept without EXIF.
            Logger.e("ImageSaver EXIF not written : " + e);
        }
    }

    private static boolean isNumber(String value) {
        if (value == null) {
            return false;
        }
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Degrees as EXIF rationals "d/1,m/1,s/1000". */
    private static String toDms(double value) {
        // Example: 48.8584 gives 48 degrees; 0.8584 x 60 = 51.504 gives 51 minutes; 0.504 x 60 =
        // 30.24 seconds gives 30240/1000.
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        int seconds = (int) Math.round((value - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    private static void copy(File from, OutputStream to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                to.write(buffer, 0, read);
            }
        } finally {
            in.close();
            // Both streams are closed here even when the copy fails; the output stream passed in
            // belongs to this method.
            to.close();
        }
    }
}
