/*
 * Resolves files in the shared public Downloads directory, creating that directory when it is
 * absent, and pulls a lower-cased extension out of a URL or file name.
 */
package com.jalrilor.mask;

import android.os.Environment;

import java.io.File;

public class DownloadsUtil {

    private static final String TAG = "k";

    public static File getDownloadsDir() {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            return null;
        }
        // mkdir creates only the last level; if it fails, callers get null rather than a directory
        // that does not exist.
        if (!baseDir.exists() && !baseDir.mkdir()) {
            return null;
        }
        return baseDir;
    }

    public static File getDownloadFile(String fileName) {
        File dir = getDownloadsDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, fileName);
    }

    public static String getFileExtension(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String extension = null;
        // Takes everything after the last dot, so "clip.MP4" gives "mp4", a trailing dot gives an
        // empty string, and "b.mp4?x=1" keeps its query as "mp4?x=1".
        int position = url.lastIndexOf(".");
        if (position == -1) {
            return null;
        }
        try {
            extension = url.substring(position + 1).toLowerCase();
        } catch (Exception e) {
            // NOOP
        }
        return extension;
    }

}
