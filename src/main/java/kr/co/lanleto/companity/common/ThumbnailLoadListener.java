/*
 * Glide listener for one thumbnail attempt in the chain started by AppUtils.loadThumbnail. A
 * failure schedules ThumbnailRetryRunnable on the stored Handler, and that rebuilds the request
 * with the next retry count. A success writes the bytes to the Download/MobileERP/Org/ThumbNail
 * folder on external storage. The final failure and any success both clear UrlLoader.loading and
 * call the callback.
 */
package kr.co.lanleto.companity.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.co.lanleto.companity.callback.CompletionCallback;
import kr.co.lanleto.companity.org.loader.UrlLoader;

/**
 * Holds every argument of one attempt, so ThumbnailRetryRunnable can rebuild the next attempt from
 * them.
 */
final class ThumbnailLoadListener implements RequestListener<byte[]> {
    final int retryCount;
    final Handler handler;
    final String filename;
    final String subPath;
    final CompletionCallback callback;
    final Context context;
    final int size;

    ThumbnailLoadListener(int retryCount, Handler handler,
                          String filename, String subPath,
                          CompletionCallback callback, Context context, int size) {
        this.retryCount = retryCount;
        this.handler = handler;
        this.filename = filename;
        this.subPath = subPath;
        this.callback = callback;
        this.context = context;
        this.size = size;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<byte[]> target, boolean isFirstResource) {
        Log.e("glide", "onLoadFailed " + retryCount);
        // Attempts 0 to 4 schedule a retry after (retryCount + 1) seconds, from 1 s up to 5 s, for
        // six attempts in all; attempt 5 ends the chain.
        if (retryCount < 5) {
            handler.postDelayed(new ThumbnailRetryRunnable(this), (retryCount + 1) * 1000);
        } else {
            UrlLoader.loading = false;
            callback.onComplete();
        }
        // Returning true marks the failure as handled, so Glide does not pass it on to the target.
        return true;
    }

    @Override
    public boolean onResourceReady(byte[] resource, Object model, Target<byte[]> target, DataSource dataSource, boolean isFirstResource) {
        Log.e("glide", "onResourceReady");
        UrlLoader.loading = false;
        if (resource != null) {
            //Get the Thumbnail Folder
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString(), "Download/MobileERP/Org/ThumbNail");
            // A file of the same name is overwritten, because FileOutputStream truncates it.
            File mediaFile = new File(Environment.getExternalStorageDirectory().toString(), "Download/MobileERP/Org/ThumbNail" + File.separator + filename);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            try {
                mediaFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(mediaFile);
                try {
                    fos.write(resource);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // Save errors are only logged; the callback still fires as for a finished load.
                e.printStackTrace();
            }
        }
        callback.onComplete();
        // Returning false lets Glide also deliver the bytes to the target.
        return false;
    }
}
