package com.cysavan.android.gpulumera.config;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;
import java.util.List;

/**
 * Save-path helpers. "Internal" is the primary shared storage (volume "primary"), "external" the
 * removable card (secondary volume); a storage is available when it is mounted and has room for a
 * capture.
 */
public class PathUtils {

    /** Free space a storage needs to count as available. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    /**
     * Primary storage counts only when mounted and with at least 10 MB usable (10 × 1024 × 1024 =
     * 10,485,760 bytes).
     */
    public static boolean isInternalStorageAvailable() {
        File root = Environment.getExternalStorageDirectory();
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && root.getUsableSpace() >= MIN_FREE_BYTES;
    }

    public static boolean isExternalStorageAvailable(Context context) {
        File root = getExternalStorageRoot(context);
        return root != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(root))
                && root.getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** Root folder of the removable card, e.g. /storage/1234-5678; "" when no card is mounted. */
    public static String getExternalStoragePath(Context context) {
        File root = getExternalStorageRoot(context);
        return root == null ? "" : root.getAbsolutePath();
    }

    private static File getExternalStorageRoot(Context context) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // The first entry is the primary storage; the app's folder on a card is
        // <card root>/Android/data/<package>/files.
        for (int i = 1; i < dirs.length; i++) {
            // An entry is null while its volume is unavailable, so it is skipped rather than read.
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // The index must be above 0 so a root is never empty;
            // /storage/1234-5678/Android/data/pkg/files gives /storage/1234-5678. Only the first
            // card found is used.
            if (index > 0) return new File(path.substring(0, index));
        }
        return null;
    }

    /** A content URI naming one document: .../document/&lt;id&gt; or .../tree/&lt;id&gt;/document/&lt;id&gt;. */
    public static boolean isDocumentUri(Uri uri) {
        // Null and non-content URIs are never document URIs.
        if (uri == null || !"content".equals(uri.getScheme())) return false;
        List<String> segments = uri.getPathSegments();
        return (segments.size() >= 2 && "document".equals(segments.get(0)))
                || (segments.size() >= 4 && "tree".equals(segments.get(0)) && "document".equals(segments.get(2)));
    }

    /**
     * File-system path of a document URI (document id "volume:relative/path"), or the path of a
     * file URI or plain path.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Any other URI or path gives its path part unchanged.
        if (!isDocumentUri(uri)) {
            return uri.getPath();
        }
        // The limit of 2 keeps later colons inside the relative path. An id without a colon gives
        // an empty relative path, which is the volume root.
        String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
        String relative = split.length > 1 ? split[1] : "";
        File root;
        if ("primary".equalsIgnoreCase(split[0])) {
            root = Environment.getExternalStorageDirectory();
        } else {
            String external = getExternalStoragePath(context);
            // The card root is used when its last folder equals the volume id; any other volume is
            // taken as /storage/<id>.
            root = external.endsWith("/" + split[0]) ? new File(external) : new File("/storage", split[0]);
        }
        return relative.isEmpty() ? root.getAbsolutePath() : new File(root, relative).getAbsolutePath();
    }

    /** Whether a save path (file path or document URI string) is on the primary storage. */
    public static boolean isInternalPath(Context context, String path) {
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            // Only a document URI whose volume id is "primary", in any case, counts as internal;
            // other content URIs count as external.
            return isDocumentUri(uri) && "primary".equalsIgnoreCase(DocumentsContract.getDocumentId(uri).split(":")[0]);
        }
        String external = getExternalStoragePath(context);
        // With no card mounted every plain path is internal; otherwise any path containing the
        // card root is external.
        return external.isEmpty() || !path.contains(external);
    }
}
