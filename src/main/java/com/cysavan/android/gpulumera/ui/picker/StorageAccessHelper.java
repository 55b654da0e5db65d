package com.cysavan.android.gpulumera.ui.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * Storage Access Framework helper of an activity: opens the system folder (document tree) picker,
 * turns its result into a document URI, and gives DocumentFiles for stored save paths.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StorageAccessHelper {

    private final Activity activity;

    private StorageAccessHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call makes a new helper bound to the given activity. Nothing is shared between calls.
     */
    public static StorageAccessHelper getInstance(Activity activity) {
        return new StorageAccessHelper(activity);
    }

    /** Starts the system folder picker; the result comes to onActivityResult under requestCode. */
    public void openDocumentTree(int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
    }

    /**
     * The document URI of the folder picked (the root document of the returned tree), or null
     * when nothing was picked.
     */
    public Uri getTreeUri(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns RESULT_CANCELED with no data. That case, and any missing URI,
        // gives null here.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri treeUri = data.getData();
        // The picker returns a tree URI. This builds the document URI of the tree's root and keeps
        // the tree part, so access goes through the tree grant.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }

    /** The folder of a save path: a content:// tree or document URI string, or a file path. */
    public DocumentFile getDocumentFile(String path) {
        if (path.startsWith("content://")) {
            return DocumentFile.fromTreeUri(activity, Uri.parse(path));
        }
        return DocumentFile.fromFile(new File(path));
    }

    /** Creates a file in the folder; null when the provider refuses. */
    public DocumentFile createFile(DocumentFile dir, String name, String mimeType) {
        // DocumentFile takes the MIME type first and the display name second, the reverse of this
        // method's order.
        return dir.createFile(mimeType, name);
    }
}
