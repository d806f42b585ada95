/*
 * Static helpers shared across the app: a wrapping ID counter, theme attribute lookup, circle and
 * square bitmap crops, a per-user preference key, text size and colour theme taken from the
 * MyPrefs preferences, a JSON text cache, recursive deletion and thumbnail fetching. The three
 * JSON cache methods all work in the json folder under the app cache directory and match files
 * only by the filename passed in. Thumbnail loading sets UrlLoader.loading, submits one plain
 * request and then starts a retry chain through ThumbnailLoadListener and ThumbnailRetryRunnable.
 * That chain refetches with caches turned off, clears the flag when it ends and fires the
 * callback.
 */
package kr.co.lanleto.companity.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;

import app.dataset2.PrefStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.callback.CompletionCallback;
import kr.co.lanleto.companity.org.loader.UrlLoader;

public class AppUtils
{
    /**
     * Next ID to hand out; it starts at 1 and stays within 1..0xFFFFFF.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * Returns the current counter and advances it with compare-and-set, looping if another thread
     * moved it first, so two concurrent callers never get the same value. Past 0xFFFFFF the
     * counter wraps to 1, never 0: a call that sees 0xFFFFFF returns it and stores 1.
     */
    public static int nextId()
    {
        for (;;)
        {
            int res = idCounter.get();
            int res2 = res + 1;
            if (res2 > 0xFFFFFF) res2 = 1;
            if (idCounter.compareAndSet(res, res2)) return res;
        }
    }

    /**
     * Resolves a theme attribute, following references, and returns the data word of the final
     * value, such as a colour.
     */
    public static int resolveAttribute2(Context context, int id)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Returns a new ARGB bitmap the same size as the input, in which only a centred circle of the
     * input remains and the corners are transparent. The circle is drawn first as a mask; SRC_IN
     * then keeps source pixels only where the mask has alpha, so the grey colour itself never
     * shows. The radius is half the shorter side, using integer division.
     */
    public static Bitmap toCircle(Bitmap bitmap)
    {
        Bitmap canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);

        // Clears the canvas to fully transparent, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);

        canvas.drawCircle(bitmap.getWidth()/2,
                bitmap.getHeight()/2,
                Math.min(bitmap.getWidth(), bitmap.getHeight())/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return canvasBitmap;
    }

    /**
     * Scales the bitmap so its shorter side equals maxSize, centres the longer side and returns a
     * maxSize by maxSize square. Example: a 200x400 bitmap with maxSize 100 takes the taller
     * branch, with scale 0.5 and offsetY (100 - 400*0.5)/2 = -50, so 50 pixels are cut from the
     * top and from the bottom. Square input takes the else branch with zero offset.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int maxSize)
    {
        float scale;
        float offsetX = 0;
        float offsetY = 0;
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        Bitmap canvasBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);

        if (height > width)
        {
            // 세로가 더 길다.
            scale = (float)maxSize / width;
            offsetY = (maxSize - height * scale) / 2.0f;
        }
        else
        {
            // 가로가 더 길다.
            scale = (float)maxSize / height;
            offsetX = (maxSize - width * scale) / 2.0F;
        }

        Matrix matrix = new Matrix();
        // preScale is applied before the existing translation, so the matrix scales first and then
        // shifts by offsets measured in output pixels.
        matrix.postTranslate(offsetX, offsetY);
        matrix.preScale(scale, scale);

        Paint paint = new Paint();
        // Filtering smooths the resampled pixels when scaling.
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, matrix, paint);

        return canvasBitmap;
    }

    /**
     * Builds a key of the form userSeq_userId_DSN from stored preferences; a missing preference
     * adds an empty string, e.g. "_abc_" when neither is stored.
     */
    public static String buildUserKey(PrefStore prefStore, String userId)
    {
        String user_seq = prefStore.getString("key_UserSeq", "");
        String ret = user_seq + "_" + userId + "_" + prefStore.getString("key_DSN", "");
        return ret;
    }

    /**
     * Original densityDpi, captured on the first applyTextSize call; 0 means not yet captured.
     * Caching it keeps repeated calls from compounding an already reduced density.
     */
    public static float density = 0;
    /**
     * Shrinks layout density and text scale together according to the textSize preference in
     * MyPrefs, compared case-insensitively with the size name strings. An unmatched value keeps
     * both scales at 1.0. fontScale is divided by the density ratio, so text ends up at font_scale
     * of its original size while dp sizes follow dpi_scale. Example: 400 dpi with the normal size
     * gives 320 dpi and fontScale 0.7*400/320 = 0.875.
     */
    public static void applyTextSize(Context context)
    {
        Resources resources = context.getResources();
        if (density == 0) density = resources.getConfiguration().densityDpi;
        SharedPreferences sharedPref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String default_value = context.getResources().getString(R.string.setting_defaultTxtsize_value);
        float font_scale = 1.0f;
        float dpi_scale = 1.0f;
        if (sharedPref.getString("textSize", default_value).equalsIgnoreCase(resources.getString(R.string.textsize_extrasmall))){
            dpi_scale = 0.65f;
            font_scale = 0.6f;
        }
        else if (sharedPref.getString("textSize", default_value).equalsIgnoreCase(resources.getString(R.string.textsize_small))){
            dpi_scale = 0.7f;
            font_scale = 0.65f;
        }
        else if (sharedPref.getString("textSize", default_value).equalsIgnoreCase(resources.getString(R.string.textsize_normal))){
            dpi_scale = 0.8f;
            font_scale = 0.7f;
        }
        else if (sharedPref.getString("textSize", default_value).equalsIgnoreCase(resources.getString(R.string.textsize_big))) {
            dpi_scale = 0.85f;
            font_scale = 0.87f;
        }
        else if (sharedPref.getString("textSize", default_value).equalsIgnoreCase(resources.getString(R.string.textsize_extrabig))) {
            dpi_scale = 1.0f;
            font_scale = 1.0f;
        }
        DisplayMetrics dump = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        // The int cast truncates the fractional part.
        int current_dpi = (int)(density * dpi_scale);
        conf.densityDpi = current_dpi;
        conf.fontScale = font_scale * density / current_dpi;
        resources.updateConfiguration(conf,dump);
    }

    /**
     * Removes one cached JSON file if both the json folder and the file exist; otherwise it does
     * nothing, and it reports no result.
     */
    public static void deleteJsonCache(String filename, Context context){
        File cachePath = context.getCacheDir();
        File new_File = new File(cachePath + File.separator + "json" + File.separator  );
        if (new_File.exists())
        {
            File file = new File(new_File,filename);
            if (file.exists()){
                file.delete();
            }
        }
    }
    /**
     * Writes the string to cacheDir/json/filename in the platform default charset, creating the
     * folder if needed and replacing earlier content. A write failure deletes the partial file; a
     * failure to open the file only prints the trace. The finally block closes the writer a second
     * time, which has no effect after the close in the try.
     */
    public static void saveJsonCache(String cacheResult,String filename, Context context){
        File cachePath = context.getCacheDir();
        OutputStreamWriter outputStreamWriter = null;
        File newFile = new File(cachePath + File.separator + "json" + File.separator);
        if(!newFile.exists()){newFile.mkdirs();}
        File file = new File(newFile,filename);
        try {
            outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(file));
            outputStreamWriter.write(cacheResult);
            outputStreamWriter.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
    /**
     * Sets UrlLoader.loading, submits a request that keeps Glide's default caching and has no
     * listener, then starts the cache-bypassing chain at attempt 0. Both requests use the same
     * square size, taken from the companity_imageContent_height dimension and truncated to int.
     * The callback comes from the chain. The new Handler binds to the calling thread's Looper, so
     * that thread must have one, and retries are posted back to it.
     */
    public static void loadThumbnail(String filename, String subPath, CompletionCallback callback, Context context)
    {
        int size = (int)(context.getResources().getDimension(R.dimen.companity_imageContent_height));

        UrlLoader.loading = true;
        GlideRequestBuilder<byte[]> request = ImageLoader.with(context)
                .as(byte[].class)
                .load(subPath);
        request.transform(GifDrawable.class, new GifDrawableTransformation(new CenterCrop()));
        request.dontAnimate();
        request.override(size);

        request.submit();
        loadThumbnailWithRetry(filename, subPath, 0, new Handler(), callback, context, size);
    }

    /**
     * Builds one attempt that skips the memory and disk caches, so a retry fetches again instead
     * of reusing a cached entry. The listener holds every argument, so a failed attempt can
     * rebuild this call with retryCount + 1.
     */
    static void loadThumbnailWithRetry(final String filename, final String subPath, final int retryCount,
                                       final Handler handler, final CompletionCallback callback,
                                       final Context context, final int size) {
        GlideRequestBuilder<byte[]> request = ImageLoader.with(context)
                .as(byte[].class)
                .load(subPath);
        request.skipMemoryCache(true);
        request.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.transform(GifDrawable.class, new GifDrawableTransformation(new CenterCrop()));
        request.dontAnimate();
        request.override(size);
        request.listener(new ThumbnailLoadListener(retryCount, handler, filename, subPath, callback, context, size)).submit();
    }

    // Deletes the file, or the directory with everything beneath it.
    public static boolean deleteRecursive(File file)
    {
        if (file.isDirectory())
        {
            // listFiles returns null on an I/O error; then only the final delete is tried, and it
            // fails for a non-empty directory.
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    if (child.isDirectory())
                    {
                        // Results from deleting children are ignored; only the top-level delete
                        // result is returned.
                        deleteRecursive(child);
                    }
                    else
                    {
                        child.delete();
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Returns the text of cacheDir/json/fileNames with its line breaks dropped, because readLine
     * strips line endings and the lines are joined directly. A missing file gives null, while an
     * open or read error gives an empty string, so callers can tell the two cases apart.
     */
    public static String readJsonCache(String fileNames, Context context){
        try {
            File cachePath = context.getCacheDir();
            File newFiles = new File(cachePath + File.separator + "json" + File.separator + fileNames);
            if (newFiles.exists()){
                InputStream inputStream = new FileInputStream(newFiles);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    // Closing the reader also closes the file stream beneath it.
                    inputStreamReader.close();
                }
                return stringBuilder.toString();
            }
            return null;
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return "";
    }

    /**
     * Sets the context's theme from the colorSet preference; the default 2 and any unknown value
     * both give GreenTheme.
     */
    public static void applyColorTheme(Context context)
    {
        SharedPreferences sharedPref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        int colorset = sharedPref.getInt("colorSet", 2);

        switch (colorset)
        {
            case 2:
                context.setTheme(R.style.GreenTheme);
                break;
            case 1:
                context.setTheme(R.style.OrangeTheme);
                break;
            case 6:
                context.setTheme(R.style.StrongOrangeTheme);
                break;
            case 5:
                context.setTheme(R.style.BlueTheme);
                break;
            case 4:
                context.setTheme(R.style.LightBlueTheme);
                break;
            case 3:
                context.setTheme(R.style.LightGreenTheme);
                break;
            default:
                context.setTheme(R.style.GreenTheme);
        }
    }

}
