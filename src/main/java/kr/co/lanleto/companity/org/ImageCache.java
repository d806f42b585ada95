/*
 * Opens a picture cache directory, creating it if it is missing, and returns an ImageCache only
 * when the path is a writable directory, otherwise null. The file name prefix is a static shared
 * by all instances, and each open call replaces it.
 */
package kr.co.lanleto.companity.org;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.LinkedHashMap;

public class ImageCache {

    private static String filePrefix = "cache_";
    /**
     * Reads filePrefix on every call, so it matches whatever prefix the most recent open set.
     */
    private static FilenameFilter filenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String fileName) {
            return fileName.startsWith(filePrefix);
        }
    };

    private ImageCache(File cacheDir, long sizeLimit) {
        Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
        Collections.synchronizedMap(new LinkedHashMap<>(32, 0.75f, true));
    }

    public static ImageCache open(Context context, File cacheDir, long totalSizeBytes, String file_name) {
        filePrefix = file_name;
        if (!cacheDir.exists()) {
            // mkdir creates only the last folder. If a parent is missing, it fails and the check
            // below returns null.
            cacheDir.mkdir();
        }
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new ImageCache(cacheDir, totalSizeBytes);
        }
        return null;
    }
}
