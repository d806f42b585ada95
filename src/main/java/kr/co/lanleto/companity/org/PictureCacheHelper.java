/*
 * Builds a thumbnail cache folder under the Pictures directory of external storage and opens an
 * ImageCache there with a 10 MB limit and the given file prefix. cache stays null when the folder
 * cannot be created or written.
 */
package kr.co.lanleto.companity.org;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PictureCacheHelper {

    private ImageCache cache;

    public PictureCacheHelper(Context context, String directory_name, String file_name) {
        File cacheDir = buildCacheDir(context, directory_name);
        cache = ImageCache.open(context, cacheDir, 10 * 1024 * 1024, file_name); // 10MB
    }

    private File buildCacheDir(Context context, String directory_name) {
        String cacheDirPath = context.getCacheDir().getPath();

        // Resolves to the external storage root, then Pictures, then directory_name.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + directory_name);

        return dir;
    }
}
