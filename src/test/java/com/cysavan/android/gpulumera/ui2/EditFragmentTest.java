/*
 * Runs the photo editor fragment under Robolectric against an in-memory media store and checks
 * four behaviours: a filtered photo confirmed with OK becomes a new JPEG with one media row,
 * sharing sends a content URI (or the plain file URI when the copy fails), a filter request with a
 * recycled bitmap does not leave the progress bar showing, and a confirmed delete removes both
 * file and row. openPhoto runs before every test and must finish before any click: it makes Rx IO
 * work run inline, registers MediaProvider, writes a 64x48 JPEG with its row, adds the fragment,
 * loads the photo and hands the GL view a surface. Tests then drive the UI through click and
 * swipeLeft, which idle the main looper so posted work has run before the asserts.
 */
package com.cysavan.android.gpulumera.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.cysavan.android.gpulumera.config.SharedFilterManager;
import com.cysavan.android.gpulumera.filter.AppState;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.BaseActivity;
import com.teacorp.foodcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFragmentTest {

    /** The device's media store (image rows; the album reads them as files): rows in memory; a row's file is made when it is opened for writing, removed with the row. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Replaced with a fresh in-memory database each time the provider is created, so rows from
         * one test do not reach the next; rows() reads it directly, so it is only valid after
         * openPhoto has created the provider.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns are untyped except the key, so any value the app inserts is stored as given;
            // media_type defaults to 1, MediaStore's image type, so rows inserted without it still
            // count as images.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data, _display_name, relative_path, title,"
                    + " mime_type, datetaken, date_added, date_modified, orientation, width, height, _size, latitude, longitude,"
                    + " media_type DEFAULT 1)");
            return true;
        }

        /**
         * Collection URIs (last segment "media" or "file", as in EXTERNAL_CONTENT_URI) use the
         * caller's selection; any other URI must end in a row id and its selection is ignored, so
         * a URI ending in /7 yields "_id = 7".
         */
        private static String where(Uri uri, String selection) {
            return uri.getLastPathSegment().matches("media|file") ? selection : "_id = " + ContentUris.parseId(uri);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection returns every column; the same where() rule applies to query,
            // update and delete.
            return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // With no _data the path is storage root plus relative_path plus _display_name joined
            // with no separator, so relative_path must end in "/", e.g. "DCIM/FoodCam/" +
            // "IMG_x.jpg".
            if (!values.containsKey("_data")) {
                values.put("_data", new File(Environment.getExternalStorageDirectory(),
                        values.getAsString("relative_path") + values.getAsString("_display_name")).getPath());
            }
            // The new row's id is appended to the collection URI, which is the id later openFile,
            // update and delete calls resolve through where().
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // The row's _data path is looked up first; parent folders are created so a file
            // inserted by path can be opened for writing even when its folder is new.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                // With no matching row, getString throws and the catch turns that into an
                // IllegalStateException.
                c.moveToFirst();
                File file = new File(c.getString(0));
                file.getParentFile().mkdirs();
                // parseMode maps the resolver's mode string ("r", "w", "rw", ...) to
                // ParcelFileDescriptor flags.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Files are removed before the rows, because once db.delete has run their paths can no
            // longer be looked up.
            try (Cursor c = query(uri, new String[]{"_data"}, selection, args, null)) {
                while (c.moveToNext()) new File(c.getString(0)).delete();
            }
            return db.delete("images", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("images", values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg, whatever row it names.
            return "image/jpeg";
        }
    }

    private BaseActivity activity;
    private EditFragment editor;
    private File photo;

    /**
     * Counts rows whose _data equals the path exactly; tests use it to expect one row for a saved
     * file and none after a delete.
     */
    public static int rows(String path) {
        try (Cursor c = MediaProvider.db.query("images", null, "_data = ?", new String[]{path}, null, null, null)) {
            return c.getCount();
        }
    }

    /** A photo taken with the camera (in DCIM/Camera, with its row) is open in the editor. */
    @Before
    public void openPhoto() throws Exception {
        // Trampoline runs anything scheduled on Schedulers.io() on the calling thread; reset()
        // restores the default after each test.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Registered under the "media" authority that MediaStore URIs use, so the app's content
        // resolver calls land in MediaProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        AppState.screenSize = new Point(1080, 1920);
        AppState.bottomHeight = 300;
        // The editor's saves land here; the first test lists this folder to find the saved JPEG.
        AppState.galleryPath = new File(Environment.getExternalStorageDirectory(), "DCIM/FoodCam").getPath();

        photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/dinner.jpg");
        photo.getParentFile().mkdirs();
        // 64 pixels wide, a width the tests check both after loading and in the saved file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff808040);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        // _data is given, so insert keeps this exact path and rows(photo.getPath()) finds it.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        editor = new EditFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromCamera", true);
        editor.setArguments(args);
        // commitNow makes the fragment's view exist before loadImageUri and findViewById are
        // called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor, "fragment_edit").commitNow();
        assertTrue(editor.loadImageUri(Uri.fromFile(photo)));
        // Loading may finish on another thread, so the test waits for a live bitmap; width 64 then
        // confirms it is this photo.
        CameraScreenTest.await(() -> AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled());
        assertEquals(64, AppState.lastBitmap.getWidth());

        TextureView gl = (TextureView) editor.getView().findViewById(R.id.surfaceView);
        // Robolectric has no window to supply a SurfaceTexture, so the listener is called
        // directly; the wait ends once the GL view has a shader.
        gl.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        CameraScreenTest.await(() -> ((GLTextureBase) gl).getShader() != null);
    }

    @After
    public void reset() {
        // Undoes the IO scheduler swap so trampoline does not reach other test classes.
        RxJavaPlugins.reset();
    }

    private void click(int id) {
        editor.getView().findViewById(id).performClick();
        // Idling runs work the click posted to the main looper, such as fragment transactions,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Four events share downTime t, 15 ms apart, at y 700 with x going 900, 600, 300, 150: a 750
     * px leftward drag over 45 ms.
     */
    private void swipeLeft() {
        View touch = editor.getView().findViewById(R.id.layout_touch);
        long t = SystemClock.uptimeMillis();
        float[] xs = {900, 600, 300, 150};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, actions[i], xs[i], 700, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filterAppliedAndOkSavesANewJpegWithItsRow() throws Exception {
        // Opening the filter panel must add the fragment tagged "frag_filter" before the swipe can
        // change the current filter.
        click(R.id.btn_edit_filter);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_filter"));
        SharedFilterManager filters = SharedFilterManager.getInstance2(activity);
        String before = filters.getCurrentItem().getName();
        swipeLeft();
        assertNotEquals(before, filters.getCurrentItem().getName());

        click(R.id.btn_edit_ok);
        final File folder = new File(AppState.galleryPath);
        // The file may exist empty while being written, so the wait also requires a non-zero
        // length and exactly one file.
        CameraScreenTest.await(() -> folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
        File saved = folder.listFiles()[0];
        // The name must be IMG_, eight digits, six digits, three digits and .jpg, separated by
        // underscores.
        assertTrue(saved.getName(), saved.getName().matches("IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the bounds are decoded; width 64 shows the photo was saved at its loaded size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(1, rows(saved.getPath()));
        // Saving adds a new file and leaves the camera photo in place.
        assertTrue(photo.exists());
    }

    @Test
    public void shareSendsThePhotoThroughTheFileProvider() {
        // The share intent must carry a content URI from the app's file provider authority, not a
        // file URI.
        click(R.id.btn_edit_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.teacorp.foodcam.provider", stream.getAuthority());
    }

    @Test
    public void aFailedCopyForSharingIsNotSharedAsTheCacheFile() {
        // With the source deleted the copy cannot be made, and the stream falls back to the
        // original file URI rather than pointing at the cache copy.
        photo.delete();
        click(R.id.btn_edit_share);
        Uri stream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(photo), stream);
    }

    @Test
    public void filterWithNoUsablePictureTakesTheProgressDownAgain() {
        // A recycled bitmap leaves nothing to filter, so pb_save must not be visible once the
        // click's work has run.
        AppState.lastBitmap.recycle();
        click(R.id.btn_edit_filter);
        // while the progress shows, every button of the editor is ignored
        assertNotEquals(View.VISIBLE, editor.getView().findViewById(R.id.pb_save).getVisibility());
    }

    @Test
    public void deleteAfterConfirmingRemovesTheFileAndItsRow() throws Exception {
        // The 300 ms of idle time lets the confirmation show; the photo still existing proves
        // nothing is deleted before OK.
        click(R.id.btn_edit_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(photo.exists());
        click(R.id.btn_edit_ok);
        // File removal and row removal may finish separately, so the test waits until both are
        // gone.
        CameraScreenTest.await(() -> !photo.exists() && rows(photo.getPath()) == 0);
    }
}
