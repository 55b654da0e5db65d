/*
 * Queries the device's MediaStore on an RxJava io thread and fills a list supplied by the caller,
 * delivering the result callbacks on the main thread. Callers configure the loader through chained
 * setters (list, item class, media type, bucket name, load mode, listeners) and then call
 * loadMedia for individual items or loadBuckets for album groups. The shared loading flag makes an
 * overlapping call return at once. loadMedia in INIT mode runs a new query and reads at most 100
 * kept rows. It leaves the cursor open when more rows may remain, so a later CONTINUE call resumes
 * from it, and hasMore reports whether rows are left.
 */
package com.cysavan.android.gpulumera.config;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.data.BucketItem;
import com.cysavan.android.gpulumera.data.PhotoItem;
import com.cysavan.android.gpulumera.filter.AppState;
import com.cysavan.android.gpulumera.gallery.MediaItem;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;

public class MediaLoader {

    private Context context = null;
    /**
     * Filled in place. addItem and loadBuckets cast it to an ArrayList of the item type, so its
     * element type must match itemClass.
     */
    private ArrayList<?> dataList;
    private LoadListener loadListener = null;
    private CompleteListener completeListener = null;
    /**
     * Shared between loadMedia passes. It is opened on the io thread in INIT mode and closed in
     * onSubscribe, in onNext or in release.
     */
    private Cursor cursor = null;
    /**
     * Held while rows are read, so only one pass walks the cursor at a time.
     */
    private final Object cursorLock = new Object();

    /**
     * Compared by identity with MediaItem.class and PhotoItem.class in addItem, and with
     * BucketItem.class in loadBuckets. Any other class adds no items to the list.
     */
    private Object itemClass = null;
    /**
     * In milliseconds, while the video durations computed in loadMedia are in seconds.
     */
    private long maxDuration = Long.MAX_VALUE;

    /**
     * When true, an INIT query and every loadBuckets call empty the list before adding rows.
     */
    private boolean clearBeforeLoad = true;
    /**
     * Applied only when positive. Zero or below, including the default -1, adds no LIMIT clause.
     */
    private int limit = -1;

    private MediaType mediaType = MediaType.IMAGES;
    private int offset = 0;
    private String bucketName = null;
    /**
     * Read only by the IMAGE_AND_VIDEO query. At -1 that query falls back to the selection that
     * keeps images and videos.
     */
    private int parentId = -1;
    private LoadMode loadMode = LoadMode.INIT;
    /**
     * Set when a load starts and cleared in onNext or onError. It is shared by loadMedia and
     * loadBuckets, so only one of them can run at a time.
     */
    private boolean loading = false;

    /**
     * Label for the extra first entry that loadBuckets inserts ahead of the real buckets.
     */
    public static String ALL_PHOTOS = "All Photos";

    /**
     * onFirstItem is called from the io thread inside subscribe, once per INIT pass on the first
     * kept row. onLoadFinished is called on the main thread after both success and error.
     */
    public interface LoadListener {
        void onLoadFinished();

        void onFirstItem();
    }

    /**
     * Called by loadBuckets on the main thread, after success and after error alike.
     */
    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Selects the content URI, projection, selection and sort order for the query.
     */
    public enum MediaType {
        IMAGES,
        VIDEOS,
        IMAGE_AND_VIDEO
    }

    /**
     * INIT runs a new query. CONTINUE keeps reading the existing cursor and ends in onError when
     * there is none.
     */
    public enum LoadMode {
        INIT,
        CONTINUE
    }

    public MediaLoader(Context context) {
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public MediaLoader setDataList(ArrayList<?> dataList) {
        this.dataList = dataList;
        return this;
    }

    public MediaLoader setMaxDuration(long duration) {
        this.maxDuration = duration;
        return this;
    }

    public MediaLoader setMediaType(MediaType type) {
        this.mediaType = type;
        return this;
    }

    public MediaLoader setLoadMode(LoadMode mode) {
        this.loadMode = mode;
        return this;
    }

    public MediaLoader setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
        return this;
    }

    public MediaLoader setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    public MediaLoader setItemClass(Class itemClass) {
        this.itemClass = itemClass;
        return this;
    }

    public MediaLoader setBucketName(String name) {
        this.bucketName = name;
        return this;
    }

    /**
     * Returns at once while any load is running, so a second call made during a load is dropped
     * rather than queued.
     */
    public void loadMedia() {
        if (this.loading) return;
        Logger.e(loadMode + " " + mediaType);
        this.loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                if (dataList == null)
                    throw new NullPointerException("mDataList is null");
                // Both checks run on the io thread, so a missing list or item class arrives
                // through onError, which ends the load like onNext does.
                if (itemClass == null)
                    throw new NullPointerException("mArrayClass is null");
                if (loadMode == LoadMode.CONTINUE && cursor == null)
                    throw new NullPointerException("CONTINUE Mode,but mCursor is null");

                // Only INIT builds and runs a query. CONTINUE goes straight to the row loop and
                // resumes from the cursor's current position.
                if (loadMode == LoadMode.INIT) {
                    // build query string
                    Uri uri;
                    String[] projection;
                    String selection = null, sortOrder;
                    if (mediaType == MediaType.IMAGES) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.ImageColumns.TITLE,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                                MediaStore.Images.Media.SIZE
                        };
                        if (bucketName != null && !bucketName.isEmpty()) {
                            // Doubles each single quote so the name stays inside the SQL literal,
                            // for example Bob's becomes 'Bob''s'.
                            selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = " + "'" + bucketName.replace("'", "''") + "'";
                        }
                        // Newest first: rows are sorted by date taken, then date modified, then
                        // date added, each descending.
                        sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, "
                                + MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, "
                                + MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
                    } else if (mediaType == MediaType.VIDEOS) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.DATE_MODIFIED
                        };
                        if (bucketName != null && !bucketName.isEmpty()) {
                            selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = " + "'" + bucketName.replace("'", "''") + "'";
                        }
                        sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC, "
                                + MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC, "
                                + MediaStore.Video.VideoColumns.DATE_ADDED + " DESC";
                    } else {
                        // The generic files table is used so that images and videos come back from
                        // one query, with the MEDIA_TYPE column telling them apart.
                        uri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{
                                MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.MEDIA_TYPE,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DATE_MODIFIED,
                        };
                        if (parentId > -1) {
                            selection = " AND " + MediaStore.Files.FileColumns.PARENT + " = " + parentId;
                        } else {
                            // Keeps rows that are images or videos and drops other file types
                            // stored in the same table.
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                                    + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                    + " OR "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE
                                    + "="
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        }
                        sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
                                + MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                    }
                    if (limit > 0) {
                        // the query has no limit argument, so the LIMIT clause rides on the sort order
                        sortOrder += " LIMIT " + limit;
                    }

                    // The result replaces the cursor field, which later CONTINUE passes and
                    // hasMore depend on.
                    cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);

                    // The list is cleared only after the query has run and only in INIT mode, so a
                    // CONTINUE pass appends to what earlier passes loaded.
                    if (clearBeforeLoad)
                        dataList.clear();
                    Logger.e("cursor load " + cursor.getCount());
                }

                // The Images column constants name columns shared by the image, video and files
                // tables. getColumnIndex returns -1 for any column the projection lacks, for
                // example TITLE and SIZE appear only in the image query and MEDIA_TYPE only in the
                // files query.
                int indexBucket = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int indexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int indexDateModified = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                int indexId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int indexTitle = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
                int indexMediaType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int indexSize = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                // Counts the rows kept in this pass. It is incremented before a video's metadata
                // is read, so a video skipped later still counts toward the 100.
                int count = 0;

                synchronized (cursorLock) {
                    while (cursor.moveToNext()) {
                        String path = "";
                        // Stays "" when the projection has no data column.
                        if (indexData != -1) path = cursor.getString(indexData);

                        String bucket;
                        // With no bucket column, the bucket is taken from the name of the parent
                        // folder. For example, /storage/emulated/0/DCIM/Camera/a.jpg gives Camera.
                        if (indexBucket == -1 && path != null)
                            bucket = path.split("/")[path.split("/").length - 2];
                        else
                            bucket = cursor.getString(indexBucket);
                        // Rows whose bucket name contains any of these three escape sequences are
                        // left out.
                        if (bucket != null && (bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F"))) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        }
                        if (path != null && path.endsWith("gif")) {
                            Logger.e("!!!! pass gif");
                            continue;
                        }
                        // Rows with size 0 are dropped. This check applies only when the SIZE
                        // column is present, which is in the image query alone.
                        if (indexSize != -1 && cursor.getInt(indexSize) == 0) {
                            Logger.e("!!!! pass size 0");
                            continue;
                        }
                        count++;
                        // Fires once, when the first row is kept in an INIT pass. It runs on the
                        // io thread, not the main thread.
                        if (count == 1 && loadMode == LoadMode.INIT && loadListener != null)
                            loadListener.onFirstItem();
                        // The loop stops after adding the 100th kept row, so one pass adds at
                        // most 100 items. The cursor stays on that row, and the next CONTINUE
                        // pass starts from the row after it.
                        String sectionName = "";
                        long dateModified = 0L;
                        if (indexDateModified != -1) {
                            dateModified = cursor.getLong(indexDateModified);
                            // Each item gets a section label derived from its modification time.
                            // When the column is missing the label stays "" and the time stays 0.
                            sectionName = Util.paserTimeToYM(dateModified);
                        }
                        int id = -1;
                        if (indexId != -1) id = cursor.getInt(indexId);
                        String title = "";
                        if (indexTitle != -1) title = cursor.getString(indexTitle);
                        long duration = -1;
                        // These locals carry the video's width, height and rotation into addItem.
                        int videoWidth = 0,
                                videoHeight = 0,
                                rotation = 0;
                        boolean isVideo = false;
                        // The files query gives a per-row media type. Otherwise every row counts
                        // as a video exactly when the loader is in VIDEOS mode.
                        if (indexMediaType != -1) {
                            int mediaType = cursor.getInt(indexMediaType);
                            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) isVideo = true;
                        } else {
                            if (mediaType == MediaType.VIDEOS) isVideo = true;
                        }

                        if (isVideo) {
                            // Opens each video file to read its duration, size and rotation. The
                            // finally block releases the retriever even when a continue leaves the
                            // try block.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);

                                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                String rot = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                                long timeInMillisec = Long.parseLong(time);
                                // Converts milliseconds to whole seconds with rounding, so 1499 ms
                                // gives 1 and 1500 ms gives 2.
                                duration = Math.round(Float.parseFloat(Long.toString(timeInMillisec)) / 1000F);
                                // A video whose duration is zero or negative is skipped.
                                if (timeInMillisec <= 0) {
                                    Logger.e("query video abnormal pass!");
                                    continue;
                                }
                                // Missing width, height or rotation metadata defaults to 0.
                                videoWidth = width != null ? Integer.parseInt(width) : 0;
                                videoHeight = height != null ? Integer.parseInt(height) : 0;
                                rotation = rot != null ? Integer.parseInt(rot) : 0;
                                Logger.e("query video : " + videoWidth + " " + videoHeight + " " + rot + " " + duration);
                            } catch (RuntimeException ignored) {
                                continue;
                            } finally {
                                retriever.release();
                            }
                        }
                        addItem(path, dateModified, sectionName, id, title, bucket, duration, videoWidth, videoHeight, rotation);
                        if (count == 100) break;
                    }
                }

                // Emits a single placeholder value. The list itself was already filled on the io
                // thread.
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Runs as soon as subscribe is called, before the query. In INIT mode it closes
                // the cursor left by an earlier pass before the new query replaces the field.
                if (loadMode == LoadMode.INIT && cursor != null)
                    cursor.close();
            }

            @Override
            public void onNext(Object value) {
                Logger.e("Result : " + (AppState.pathList != null ? AppState.pathList.size() : "LoadComplete!!"));
                // An INIT cursor with fewer than 100 rows in total cannot have reached the
                // 100-item break, so it was read to the end. It is closed and set to null, after
                // which hasMore returns false and a CONTINUE call fails.
                if (loadMode == LoadMode.INIT) {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            if (cursor.getCount() < 100) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }
                } else {
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            // A CONTINUE pass is finished when the cursor sits on the last row,
                            // which happens when the break fell on that row, or has moved past the
                            // end. In either case the cursor is closed and set to null.
                            if (cursor.isLast()) {
                                cursor.close();
                                cursor = null;
                            }
                            if (cursor != null && cursor.isAfterLast()) {
                                cursor.close();
                                cursor = null;
                            }
                        }
                    }
                }
                if (loadListener != null) {
                    loadListener.onLoadFinished();
                }
                // loading is cleared here and in onError, so a later loadMedia can run.
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                // Errors, including the missing list, item class or cursor, are logged and
                // otherwise reported only through onLoadFinished.
                Logger.e("Error : " + e.getLocalizedMessage());
                if (loadListener != null) {
                    loadListener.onLoadFinished();
                }
                loading = false;
            }
        });
    }

    /**
     * Builds the album list in a single query with no paging. Its local cursor hides the field, so
     * loadMedia's cursor and the result of hasMore stay untouched.
     */
    public void loadBuckets() {
        if (this.loading) return;
        this.loading = true;
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                Cursor cursor;
                if (dataList == null)
                    throw new NullPointerException("mDataList is null");
                if (itemClass == null)
                    throw new NullPointerException("mArrayClass is null");

                // the closing parenthesis in the selection lets a GROUP BY into the provider's WHERE clause
                Uri uri;
                String[] projection;
                String selection = null, sortOrder;
                if (mediaType == MediaType.IMAGES) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // DISTINCT and count(...) are passed as raw column expressions. The count is
                    // read by its position, column 2, further down.
                    projection = new String[]{
                            "DISTINCT " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA,
                            "count(" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ")"
                    };
                    selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
                    sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, "
                            + MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, "
                            + MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";
                } else if (mediaType == MediaType.VIDEOS) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{
                            "DISTINCT " + MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.VideoColumns.DATA,
                            "count(" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + ")"
                    };
                    selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " IS NOT NULL) GROUP BY (" + MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
                    sortOrder = MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC, "
                            + MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC, "
                            + MediaStore.Video.VideoColumns.DATE_ADDED + " DESC";
                } else {
                    uri = MediaStore.Files.getContentUri("external");
                    projection = new String[]{
                            "DISTINCT " + MediaStore.Files.FileColumns.PARENT,
                            MediaStore.Files.FileColumns.DATA,
                            "count(" + MediaStore.Files.FileColumns.PARENT + ")"
                    };
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE
                            + "="
                            + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                            + " OR "
                            + MediaStore.Files.FileColumns.MEDIA_TYPE
                            + "="
                            + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                            + " AND "
                            + MediaStore.Files.FileColumns.PARENT + " IS NOT NULL) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
                    sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, "
                            + MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
                }

                // The query returns one row per bucket, or per parent folder for the files table,
                // carrying a sample path and that bucket's row count.
                cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);

                if (clearBeforeLoad)
                    dataList.clear();
                Logger.e("cursor load " + cursor.getCount());

                // The files query has no bucket column, so the bucket name comes from the folder
                // in the path. indexParent is found only in the files query and is -1 for the
                // other two.
                int indexBucket = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int indexData = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                int indexParent = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);

                synchronized (cursorLock) {
                    int count = 0;
                    int realTotal = 0;
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(indexData);
                        String bucket;
                        if (indexBucket == -1)
                            bucket = path.split("/")[path.split("/").length - 2];
                        else
                            bucket = cursor.getString(indexBucket);

                        if (bucket.contains("%3A") || bucket.contains("%2F") || bucket.contains("%3F")) {
                            Logger.e("!!!! pass bucket=" + bucket);
                            continue;
                        }

                        int parent = -1;
                        int total = 0;
                        if (indexParent != -1)
                            parent = cursor.getInt(indexParent);
                        // Column 2 is the count expression. A null count leaves the total at 0.
                        if (!cursor.isNull(2))
                            total = cursor.getInt(2);
                        // Only BucketItem lists receive entries. For any other item class the loop
                        // only logs its rows.
                        if (itemClass == BucketItem.class) {
                            // On the first kept row, adds the ALL_PHOTOS entry with parentId -1
                            // and that row's path as its thumbnail. count then moves past 0, so
                            // the entry is added only once.
                            if (count == 0) {
                                BucketItem all = new BucketItem();
                                all.parentId = -1;
                                all.setBucket(ALL_PHOTOS);
                                all.setThumb(path);
                                ((ArrayList<BucketItem>) dataList).add(all);
                                count++;
                            }
                            // The total is added before the gif check, so a bucket skipped below
                            // still counts toward the ALL_PHOTOS total.
                            realTotal += total;
                            count++;
                            // A bucket holding a single item whose sample path ends in gif is left
                            // out of the list.
                            if (total == 1 && path != null && path.endsWith("gif")) {
                                Logger.e("!!!! pass gif");
                                continue;
                            }
                            BucketItem item = new BucketItem();
                            item.parentId = parent;
                            item.setBucket(bucket);
                            item.setThumb(path);
                            item.setTotalCount(total);
                            ((ArrayList<BucketItem>) dataList).add(item);
                        }
                        Logger.e(dataList.size() + " / " + path + " " + bucket);
                    }
                    // Sets the ALL_PHOTOS total only when at least one real bucket follows it in
                    // the list.
                    if (itemClass == BucketItem.class && dataList.size() > 1)
                        ((BucketItem) dataList.get(0)).setTotalCount(realTotal);
                }
                if (cursor != null)
                    cursor.close();

                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object value) {
                // The listener is called, and loading is cleared, on success and on error alike.
                if (completeListener != null)
                    completeListener.onComplete();
                loading = false;
            }

            @Override
            public void onError(Throwable e) {
                Logger.e("Error : " + e.getLocalizedMessage());
                if (completeListener != null)
                    completeListener.onComplete();
                loading = false;
            }
        });
    }

    /**
     * True only while the cursor is open and sits before its last row. For example, after one pass
     * that stopped at row 100 of 250 it returns true. Before any load, after the cursor has been
     * set to null, or after release closed it, it returns false.
     */
    public boolean hasMore() {
        if (cursor != null && !cursor.isClosed()) {
            if (!cursor.isLast() && !cursor.isAfterLast()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the io thread while cursorLock is held. It adds one item to dataList, whose type
     * depends on itemClass.
     */
    private void addItem(String path, long dateModified, String sectionName, int id, String title, String bucket,
                         long duration, int width, int height, int rotation) {
        if (itemClass == MediaItem.class) {
            MediaItem item = new MediaItem(id);
            item.filePath = path;
            item.dateModify = String.valueOf(dateModified);
            // The signature joins the path and the modification time, so /a.jpg with time 42 gives
            // /a.jpg42. A file rewritten at the same path therefore gets a new signature.
            item.signature = path + item.dateModify;
            item.setSectionName(sectionName);
            item.mediaId = id;
            item.title = title;
            item.setBucket(bucket);
            try {
                // A video longer than maxDuration (in milliseconds; duration is in seconds) is
                // marked. With the default Long.MAX_VALUE no item is ever selected.
                if (maxDuration > 0 && duration * 1000 > maxDuration) {
                    if (AppState.pathList != null) {
                    }
                    item.selected = true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // duration stays -1 for images, because videos with no usable duration were skipped
            // earlier. So only videos receive the duration, size and rotation values.
            if (duration > -1) {
                item.duration = duration;
                item.width = width;
                item.height = height;
                item.rotation = rotation;
            }
            ((ArrayList<MediaItem>) dataList).add(item);
        } else if (itemClass == PhotoItem.class) {
            // A PhotoItem keeps only the id, path and modification time. The bucket, title and
            // video fields are dropped.
            PhotoItem item = new PhotoItem();
            item.id = id;
            item.path = path;
            item.dateModify = String.valueOf(dateModified);
            ((ArrayList<PhotoItem>) dataList).add(item);
        }
    }

    /**
     * Closes the cursor but keeps the field set, so hasMore sees a closed cursor and returns
     * false.
     */
    public void release() {
        loadListener = null;
        context = null;
        if (cursor != null)
            cursor.close();
    }
}
