/*
 * Checks the media loader, the detail view's info dialog and the album grid against a provider
 * under the "media" authority backed by an in-memory SQLite files table. insertMedia fills it
 * before every test with two photos and a video with known dates and a 125 s duration in the
 * metadata shadow. loader() builds a MediaLoader that fills a caller's list and raises a done
 * flag, and waitFor pumps the main looper until that flag is set. The checks cover ordering,
 * durations, the long-video selection, the size filter, recovery after a failed continuation,
 * paging at 100 items, and what the detail view and the grid show.
 */
package com.cysavan.android.gpulumera.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.config.MediaLoader;
import com.cysavan.android.gpulumera.filter.AppState;
import com.teacorp.foodcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The media store of the test: the files table the loader queries, in an in-memory database. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each provider instance creates its own database in onCreate, and insertMedia registers a
         * new provider before each test, so rows never carry over.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite open an in-memory database.
            db = SQLiteDatabase.create(null);
            // Columns not given on insert stay NULL; the size filter checked in
            // aPhotoInTheStorageRootHasNoBucketAndIsListed depends on that for _size.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT,"
                    + " date_modified INTEGER, date_added INTEGER, title TEXT, bucket_display_name TEXT, _size INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored, so the Images and Files URIs query the same table and see the
            // same rows.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the URI with the new row id appended; SQLite's insert gives -1 on failure,
            // and that is appended as it is.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports zero rows and touches nothing; deletes are not needed here.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static final String VIDEO = "/sdcard/DCIM/Camera/clip.mp4";

    @Before
    public void insertMedia() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        // Dates 100, 300 and 200 give a newest-first order of newest.jpg, the video, then old.jpg.
        insert(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "/sdcard/DCIM/Camera/old.jpg", 100);
        insert(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "/sdcard/DCIM/Foodie/newest.jpg", 300);
        insert(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, VIDEO, 200);
        // 125000 ms, which the loader reports as 125 seconds.
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        AppState.screenSize = new Point(1080, 1920);
    }

    private void insert(int type, String path, long date) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        v.put(MediaStore.Files.FileColumns.DATA, path);
        v.put(MediaStore.Files.FileColumns.DATE_MODIFIED, date);
        v.put(MediaStore.Files.FileColumns.DATE_ADDED, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }

    /** Runs the main looper until the loader's result has come back from its worker thread. */
    private static void waitFor(boolean[] done) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep, about five seconds; each round idles the main looper so
        // a result posted from the worker is delivered.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("load finished", done[0]);
    }

    /** A loader of photos and videos into items that sets done[0] when a load is over. */
    private static MediaLoader loader(ArrayList<MediaItem> items, final boolean[] done) {
        // Each setter returns the loader, so the chain yields the configured instance; onFirstItem
        // is left empty because only the end of a load matters here.
        return new MediaLoader(RuntimeEnvironment.getApplication()).setDataList(items).setItemClass(MediaItem.class)
                .setMediaType(MediaLoader.MediaType.IMAGE_AND_VIDEO)
                .setLoadListener(new MediaLoader.LoadListener() {
                    @Override
                    public void onLoadFinished() {
                        done[0] = true;
                    }

                    @Override
                    public void onFirstItem() {
                    }
                });
    }

    @Test
    public void loaderListsPhotosAndVideosNewestFirstWithDurations() throws Exception {
        final ArrayList<MediaItem> items = new ArrayList<>();
        final boolean[] done = {false};
        // The limit is in milliseconds: the video's 125000 exceeds 60000, so it is marked selected
        // and the photos are not.
        loader(items, done).setMaxDuration(60000).loadMedia();
        waitFor(done);

        assertEquals(3, items.size());
        assertEquals("/sdcard/DCIM/Foodie/newest.jpg", items.get(0).getFilePath());
        assertEquals(VIDEO, items.get(1).getFilePath());
        assertEquals("/sdcard/DCIM/Camera/old.jpg", items.get(2).getFilePath());
        // A photo's duration is -1, a video's is in seconds: 125000 / 1000 = 125.
        assertEquals(-1, items.get(0).duration);
        assertEquals(125, items.get(1).duration);
        assertEquals(R.layout.select_album_video, items.get(1).getLayoutRes());
        assertNotNull(items.get(2).signature);
        // only the video is longer than the 60 s asked for
        assertTrue(items.get(1).selected);
        assertFalse(items.get(0).selected);
    }

    @Test
    public void aPhotoInTheStorageRootHasNoBucketAndIsListed() throws Exception {
        ContentValues v = new ContentValues();
        // Only the path and size are set, so bucket_display_name and the other columns stay NULL.
        v.put(MediaStore.Images.Media.DATA, "/sdcard/root.jpg");
        v.put(MediaStore.Images.Media.SIZE, 2048);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        final ArrayList<MediaItem> items = new ArrayList<>();
        final boolean[] done = {false};
        loader(items, done).setMediaType(MediaLoader.MediaType.IMAGES).loadMedia();
        waitFor(done);
        // the rows of insertMedia have no size, so only this photo is kept
        assertEquals(1, items.size());
        assertEquals("/sdcard/root.jpg", items.get(0).getFilePath());
    }

    @Test
    public void aFailedLoadEndsAndTheNextLoadRuns() throws Exception {
        final ArrayList<MediaItem> items = new ArrayList<>();
        final boolean[] done = {false};
        MediaLoader loader = loader(items, done);
        // no first page was read, so there is no cursor to go on from: the load fails
        loader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadMedia();
        // A failed load still ends with onLoadFinished, otherwise waitFor would run out and fail.
        waitFor(done);

        // The flag is cleared before the next load, so waitFor waits for that load instead of
        // passing at once.
        done[0] = false;
        loader.setLoadMode(MediaLoader.LoadMode.INIT).loadMedia();
        waitFor(done);
        assertEquals(3, items.size());
    }

    @Test
    public void aSecondPageGoesOnAfterTheHundredthItem() throws Exception {
        // Dates 1000 to 1099 are newer than the three fixture rows, so the first page of 100 holds
        // exactly these photos and the fixture items move to the second page.
        for (int i = 0; i < 100; i++) insert(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "/sdcard/DCIM/Many/p" + i + ".jpg", 1000 + i);
        final ArrayList<MediaItem> items = new ArrayList<>();
        final boolean[] done = {false};
        MediaLoader loader = loader(items, done);
        loader.loadMedia();
        waitFor(done);
        assertEquals(100, items.size());
        assertTrue(loader.hasMore());

        done[0] = false;
        loader.setLoadMode(MediaLoader.LoadMode.CONTINUE).loadMedia();
        waitFor(done);
        // 100 + 3 = 103 items; old.jpg has the oldest date, 100, so it is last, at index 102.
        assertEquals(103, items.size());
        assertEquals("/sdcard/DCIM/Camera/old.jpg", items.get(102).getFilePath());
    }

    @Test
    public void infoOfTheItemInViewShowsItsNameAndSize() throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "dinner.jpg");
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        // 1536 bytes, which the dialog should show as 1.5 kB.
        out.write(new byte[1536]);
        out.close();
        // The item is built by hand, with its path and signature set directly, so no loader is
        // involved.
        MediaItem item = new MediaItem(7);
        item.filePath = file.getPath();
        item.signature = "7";
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlbumDetailFragment detail = new AlbumDetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail, "frag_album_detail").commitNow();
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item);
        detail.setItems(items);
        detail.refresh();
        // Scrolling to the item makes it the one in view, which sets lastImageUri to its file.
        detail.scrollTo(0);
        assertEquals(Uri.fromFile(file), AppState.lastImageUri);

        detail.showInfo();
        // The idle lets the dialog that showInfo opens appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup rows = (android.view.ViewGroup) dialog.findViewById(R.id.ly_dialog_content_wrapper);
        StringBuilder text = new StringBuilder();
        // Collects title=value pairs only from rows that have a tv_info view; other children are
        // skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.view.View row = rows.getChildAt(i);
            if (row.findViewById(R.id.tv_info) != null) {
                text.append(((TextView) row.findViewById(R.id.tv_info_title)).getText()).append('=')
                        .append(((TextView) row.findViewById(R.id.tv_info)).getText()).append(';');
            }
        }
        // The name is shown without its extension.
        assertTrue(text.toString(), text.toString().contains("Name=dinner;"));
        assertTrue(text.toString(), text.toString().contains("Size=1.5 kB;"));
    }

    @Test
    public void gridShowsTheCellsWithTheVideoDuration() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final boolean[] done = {false};
        AlbumGridFragment grid = new AlbumGridFragment();
        grid.setAlbumListener(new AlbumGridFragment.AlbumListener() {
            @Override
            public void onItemTap(MediaItem item) {
            }

            @Override
            public void onAlbumLoaded() {
                done[0] = true;
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, grid, "frag_grid_album").commitNow();
        waitFor(done);

        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv_album_grid);
        // Plain ints used as measure specs mean mode UNSPECIFIED with those sizes; layout then
        // sets 1080 by 1920 bounds, so the holders get bound.
        rv.measure(1080, 1920);
        rv.layout(0, 0, 1080, 1920);
        assertEquals(3, rv.getAdapter().getItemCount());
        TextView duration = (TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_video_duration);
        // 125 seconds is 2 × 60 + 5, shown as minutes and seconds.
        assertEquals("02:05", duration.getText().toString());
        assertEquals(3, grid.getSelectedItems().size());
    }
}
