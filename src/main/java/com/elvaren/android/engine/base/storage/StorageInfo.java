package com.elvaren.android.engine.base.storage;

import java.io.File;

/**
 * Sizes of files on storage.
 */
public class StorageInfo {

    private StorageInfo() {
    }

    /** Bytes a file takes, or all files below a folder; 0 for null or a missing file. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a folder it cannot read; such a folder adds 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Sizes of nested folders are added depth first.
                size += getSize(child);
            }
        }
        return size;
    }
}
