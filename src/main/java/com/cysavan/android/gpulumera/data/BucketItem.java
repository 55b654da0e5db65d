package com.cysavan.android.gpulumera.data;

/**
 * One folder (bucket) of the media store: its name, the path of a picture in it and how many
 * items it holds. MediaLoader.loadBuckets lists them, "All Photos" first.
 */
public class BucketItem {
    /** The folder's PARENT id in the files table; -1 for "All Photos" and for image/video lists. */
    public int parentId = -1;
    private String bucket;
    private String thumb;
    private int totalCount;

    /**
     * Values stay null or 0 until the loader sets them.
     */
    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
