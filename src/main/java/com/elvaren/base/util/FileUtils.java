package com.elvaren.base.util;

import android.content.Context;

import com.elvaren.base.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads text files. A file that cannot be read gives an empty string. */
public class FileUtils {

    /** The text of an asset of the app (UTF-8). */
    public static String readAsset(Context context, String assetName) {
        try {
            // A missing asset throws an IOException and so gives "", the same as an empty asset.
            return read(context.getAssets().open(assetName));
        } catch (IOException e) {
            Logger.e("readAsset " + assetName + " : " + e);
            return "";
        }
    }

    /** The text of a file (UTF-8). */
    public static String readFile(Context context, File file) {
        try {
            // FileNotFoundException is an IOException, so a missing file gives "".
            return read(new FileInputStream(file));
        } catch (IOException e) {
            Logger.e("readFile " + file + " : " + e);
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end. With a non-empty buffer it never returns 0.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The text is decoded once at the end, so a multi-byte character split across two
            // reads still decodes.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
