package com.cysavan.android.gpulumera.data;

/**
 * One image or video row of the media store, as MediaLoader lists it for a PhotoItem list.
 */
public class PhotoItem {
    /**
     * Both stay 0 and null until the loader fills them.
     */
    public int id;
    public String path;
    /** DATE_MODIFIED of the row, in seconds, as text. */
    public String dateModify;
}
