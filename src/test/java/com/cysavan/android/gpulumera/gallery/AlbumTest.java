/*
 * Runs the album screen end to end in Robolectric on real JPEG files written to external storage
 * and registered in the media provider from EditFragmentTest. openOlderPhoto builds the album,
 * waits for two grid cells and taps the older photo, which opens the detail view and the editor;
 * openFilters and deleteConfirmShownAfterClick then drive the editor's buttons. Much of the work
 * finishes on other threads, so checks poll with CameraScreenTest.await instead of asserting
 * straight after a click. AppState statics such as lastImageUri, lastBitmap and galleryPath carry
 * results between the screens, and most assertions read them. The last test opens the album from
 * the camera screen instead.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cysavan.android.gpulumera.NoNetwork;
import com.cysavan.android.gpulumera.ShadowPlayServices;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.camera.CameraScreenTest;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.ui2.EditFragmentTest;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.util.ScreenScaler;
import com.elvaren.android.engine.view.SurfaceCameraView;
import com.teacorp.foodcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * Native graphics mode makes bitmap compression and decoding real, which the written JPEGs and the
 * width check on the decoded photo depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    /**
     * Writes a JPEG of the given width and 48 high, then inserts a files row with its path and
     * both dates set to date; the width later tells the photos apart once decoded, and the date
     * sets their order in the grid.
     */
    private static File photo(String name, int width, long date) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put(MediaStore.Files.FileColumns.DATA, file.getPath());
        v.put(MediaStore.Files.FileColumns.DATE_MODIFIED, date);
        v.put(MediaStore.Files.FileColumns.DATE_ADDED, date);
        // The "external" files URI goes to the provider registered under the "media" authority in
        // openOlderPhoto, so the row lands in that provider's table.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        return file;
    }

    /**
     * Sends a down and an up event 50 ms apart to the parent at the view's centre; getLeft and
     * getTop are relative to the parent, so the point is in the parent's coordinates and reaches
     * the grid's own touch handling.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted to the main thread, such as the fragment transactions it
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by openOlderPhoto and shared by the helpers below.
     */
    private File older, newer;
    private ActivityAlbum album;
    private RecyclerView grid;
    private Fragment editor;

    /** The album on two photos, its grid laid out; the older photo, tapped, is open in the detail view and the editor. */
    private void openOlderPhoto() throws Exception {
        // A fresh provider is registered in each test, so rows from earlier tests are gone.
        Robolectric.buildContentProvider(EditFragmentTest.MediaProvider.class).create("media");
        AppState.screenSize = new Point(1080, 1920);
        AppState.bottomHeight = 0;
        // Clears ScreenScaler's cached instance, so it is not reused with values from an earlier
        // test instead of the 1080 by 1920 screen set above.
        ReflectionHelpers.setStaticField(ScreenScaler.class, "instance", null);
        // older is dated 100 and newer 200; the grid lists the newest first, so the older photo is
        // at adapter position 1.
        older = photo("older.jpg", 64, 100);
        newer = photo("newer.jpg", 80, 200);
        album = Robolectric.buildActivity(ActivityAlbum.class, new Intent().putExtra("isFromCamera", true)).setup().get();
        grid = (RecyclerView) album.findViewById(R.id.rv_album_grid);
        // Waits both for the two items and for a bound holder at position 1, because tap needs
        // that holder's laid-out itemView.
        CameraScreenTest.await(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        tap(grid.findViewHolderForAdapterPosition(1).itemView);
        // The tap is expected to have added the editor under this tag; later helpers use this
        // reference.
        editor = album.getSupportFragmentManager().findFragmentByTag("fragment_edit");
    }

    /** The editor's filter button loads the photo in view (64 wide) and shows the filter panel. */
    private void openFilters() throws Exception {
        editor.getView().findViewById(R.id.btn_edit_filter).performClick();
        // Waits for three things: a decoded bitmap 64 wide (the older photo, not the 80-wide newer
        // one), the filter fragment added, and that fragment visible.
        CameraScreenTest.await(() -> AppState.lastBitmap != null && AppState.lastBitmap.getWidth() == 64
                && album.getSupportFragmentManager().findFragmentByTag("frag_filter") != null
                && album.getSupportFragmentManager().findFragmentByTag("frag_filter").isVisible());
    }

    private boolean deleteConfirmShownAfterClick() throws Exception {
        // The expected result is the opposite of the editor's private flag, read by reflection; if
        // a click does not flip the flag, the await below runs out and the test fails.
        final boolean shown = !(boolean) ReflectionHelpers.getField(editor, "deleteConfirmShown");
        editor.getView().findViewById(R.id.btn_edit_delete).performClick();
        CameraScreenTest.await(() -> (boolean) ReflectionHelpers.getField(editor, "deleteConfirmShown") == shown);
        return shown;
    }

    @Test
    public void tappedPhotoOpensInTheEditorAndBackClosesDetailThenAlbum() throws Exception {
        openOlderPhoto();
        assertTrue(editor.isVisible());
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail").isVisible());
        assertEquals(Uri.fromFile(older), AppState.lastImageUri);
        openFilters();

        // back closes the editor's filter panel, then the detail view, then the album
        album.onBackPressed();
        // The idle lets the filter panel close before the detail view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail").isVisible());
        album.onBackPressed();
        // The second back hides the detail view but leaves the activity open; only the third
        // finishes it.
        assertFalse(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail").isVisible());
        assertFalse(album.isFinishing());
        album.onBackPressed();
        assertTrue(album.isFinishing());
    }

    @Test
    public void confirmedDeleteRemovesThePhotoInViewAndTheAlbumShowsTheRest() throws Exception {
        openOlderPhoto();
        // DELETE shows "Delete this picture?"; DELETE again cancels and keeps the photo
        assertTrue(deleteConfirmShownAfterClick());
        assertFalse(deleteConfirmShownAfterClick());
        assertTrue(older.exists());
        // One row still exists for the path, so the cancelled delete left the media store as well
        // as the file.
        assertEquals(1, EditFragmentTest.rows(older.getPath()));

        assertTrue(deleteConfirmShownAfterClick());
        // OK confirms the delete; the wait covers the file, its row, the grid shrinking to one,
        // and the detail moving to the newer photo through lastImageUri.
        editor.getView().findViewById(R.id.btn_edit_ok).performClick();
        CameraScreenTest.await(() -> !older.exists() && EditFragmentTest.rows(older.getPath()) == 0
                && grid.getAdapter().getItemCount() == 1 && Uri.fromFile(newer).equals(AppState.lastImageUri));
        assertTrue(newer.exists());
        assertTrue(album.getSupportFragmentManager().findFragmentByTag("frag_album_detail").isVisible());

        // deleting the last photo closes the detail view and the editor over the empty grid
        CameraScreenTest.await(() -> !(boolean) ReflectionHelpers.getField(editor, "deleteConfirmShown"));
        assertTrue(deleteConfirmShownAfterClick());
        editor.getView().findViewById(R.id.btn_edit_ok).performClick();
        // After the last photo is gone the grid is empty, lastImageUri is null and the detail view
        // is hidden.
        CameraScreenTest.await(() -> !newer.exists() && grid.getAdapter().getItemCount() == 0 && AppState.lastImageUri == null
                && !album.getSupportFragmentManager().findFragmentByTag("frag_album_detail").isVisible());
        assertFalse(editor.isVisible());
    }

    @Test
    public void savedFilteredCopyComesFirstInTheGridAndTheDetailMovesToIt() throws Exception {
        final File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/FoodCam");
        // Set before the album opens, so the editor saves into this folder; it starts empty, so
        // the saved copy is its only file.
        AppState.galleryPath = folder.getPath();
        openOlderPhoto();
        openFilters();
        TextureView gl = (TextureView) editor.getView().findViewById(R.id.surfaceView);
        // Robolectric never creates a surface for the view, so the listener is called by hand with
        // a dummy SurfaceTexture; the await then waits for the GL view's shader.
        gl.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        CameraScreenTest.await(() -> ((GLTextureBase) gl).getShader() != null);

        // OK saves a filtered copy; the grid grows from two to three and lastImageUri moves to the
        // new file.
        editor.getView().findViewById(R.id.btn_edit_ok).performClick();
        CameraScreenTest.await(() -> grid.getAdapter().getItemCount() == 3 && folder.listFiles() != null
                && folder.listFiles().length == 1 && Uri.fromFile(folder.listFiles()[0]).equals(AppState.lastImageUri));
        // The copy is the newest file, so it is the adapter's first item.
        assertEquals(folder.listFiles()[0].getPath(), ((MediaItem) ((FlexibleAdapter) grid.getAdapter()).getItem(0)).getFilePath());
        assertEquals(1, EditFragmentTest.rows(folder.listFiles()[0].getPath()));
        assertTrue(older.exists());
    }

    @Test
    public void theEditorClosedWhileItsPhotoLoadsForTheFiltersTakesNoResult() throws Exception {
        openOlderPhoto();
        TextureView gl = (TextureView) editor.getView().findViewById(R.id.surfaceView);
        gl.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1440);
        // Waits on the editor's private surfaceReady flag, so the filter click below runs with the
        // surface already set up.
        CameraScreenTest.await(() -> (boolean) ReflectionHelpers.getField(editor, "surfaceReady"));
        // the photo is decoded at once and handed over on the main thread's next turn, after the
        // editor is gone; what the handover throws goes to Rx's error handler
        final List<Throwable> crashes = new ArrayList<>();
        // The trampoline runs io work at once on the calling thread, so decoding ends inside
        // performClick and only the main-thread handover stays queued.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Collects errors that would otherwise go to Rx's default handler; the finally block
        // resets both hooks so they do not affect other tests.
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            editor.getView().findViewById(R.id.btn_edit_filter).performClick();
            // The editor is removed before the looper idles, so the queued handover runs after the
            // editor is gone.
            album.getSupportFragmentManager().beginTransaction().remove(editor).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void galleryButtonOpensTheAlbumForResult56AndTheReturnResumesThePreview() {
        NoNetwork.install();
        // Camera and storage permissions are granted and a back camera is added before the
        // activity is built, so setup gets as far as the preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraScreenTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityCameraInternal camera = Robolectric.buildActivity(ActivityCameraInternal.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The gallery button starts the album for a result with request code 56 and the
        // isFromCamera extra, and turns the preview off meanwhile.
        camera.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult started = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(ActivityAlbum.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(56, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("isFromCamera", false));
        SurfaceCameraView preview = ReflectionHelpers.getField(camera, "cameraView");
        assertTrue(preview.isPreviewDisabled());

        // Even a cancelled result from the album turns the preview back on.
        shadowOf(camera).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(preview.isPreviewDisabled());
    }
}
