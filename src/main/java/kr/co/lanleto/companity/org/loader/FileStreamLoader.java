/*
 * Fetches files named by a FileRequest from a remote file service so that Glide can load them as
 * images. buildLoadData pairs a cache key made from the request's type and file name with a
 * fetcher. The fetcher POSTs an XML download request to the request's URL and passes the response
 * body to Glide. It keeps that response stream in a field so that cleanup can close it after Glide
 * has read it. LoaderFactory gives Glide a new loader each time it builds one.
 */
package kr.co.lanleto.companity.org.loader;

import android.util.Log;

import app.session.UserValues;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class FileStreamLoader implements ModelLoader<FileRequest, InputStream> {

    public FileStreamLoader() {
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(FileRequest model, int width, int height, Options options) {
        // Width, height and options are ignored, so the same request and cache key are used at
        // every target size.
        return new ModelLoader.LoadData<>(new DigestKey(model), new StreamFetcher(model));
    }

    @Override
    public boolean handles(FileRequest model) {
        // Every FileRequest is accepted, whatever its type or URL.
        return true;
    }

    // Cache key built from the file's type and name
    private static class DigestKey implements Key {
        private FileRequest model;

        public DigestKey(FileRequest model) {
            this.model = model;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The key text is type, underscore, file name, for example THUMB_a.jpg. The URL is not
            // part of it, so two requests with the same type and name share a cache entry.
            messageDigest.update((model.getType() + "_" + model.getFileName()).getBytes(Charset.defaultCharset()));
        }
    }

    private static class StreamFetcher implements DataFetcher<InputStream> {
        private FileRequest model;
        private InputStream inputStream;

        public StreamFetcher(FileRequest fileRequest) {
            this.model = fileRequest;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            // Each backslash in the base directory is doubled, so a base of C:\Files becomes
            // C:\\Files. A type other than the three below adds no subfolder.
            String strDir = UserValues.fileServerDir.replace("\\", "\\\\");
            if (model.getType().equals("THUMB")) {
                strDir =strDir+ "\\\\Org\\\\Thumbnail\\\\";
            } else if  (model.getType().equals("PROFILE")) {
                strDir =strDir+ "\\\\Org\\\\Profile\\\\";
            } else if  (model.getType().equals("BACKGROUND")) {
                strDir =strDir+ "\\\\Org\\\\Background\\\\";
            }
            // The file name follows the platform separator, so a THUMB request for a.jpg ends in
            // \\Org\\Thumbnail\\, then the separator, then a.jpg.
            strDir = strDir+ File.separator + model.getFileName();
            // XML request asking the file service to send back the file at strDir
            String rawData = "<FileData xmlns= 'MobileFileService'>";
            rawData = rawData + "<type>download</type>";
            // & must be replaced first, or the & in the &lt; and &gt; it produced would be escaped
            // a second time.
            rawData = rawData + "<path>" + strDir.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</path>";
            rawData = rawData + "</FileData>";
            HttpURLConnection urlCon = null;
            URL url = null;
            int retStatusCode = 0;

            OutputStream httpOutputStream = null;
            boolean delivered = false;

            try {
                url = new URL(model.getUrl());
                urlCon = (HttpURLConnection) url.openConnection();
                urlCon.setDoOutput(true);
                urlCon.setDoInput(true);
                urlCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                urlCon.setRequestMethod("POST");
                httpOutputStream = urlCon.getOutputStream();
                httpOutputStream.write(rawData.getBytes("UTF8"));
                urlCon.connect();
                retStatusCode =   urlCon.getResponseCode();
                Log.d("Status line", retStatusCode+"");
                // Only status 200 counts as success. Any other code, including other 2xx codes, is
                // reported as a failure with the code in the message.
                if(retStatusCode==HttpURLConnection.HTTP_OK) {
                   // Kept in a field so that cleanup() can close it later.
                   this.inputStream = urlCon.getInputStream();
                    // This is set before the stream is handed on, so the finally block leaves the
                    // connection open while Glide reads from it.
                    delivered = true;
                    callback.onDataReady(this.inputStream);
                } else {
                    callback.onLoadFailed(new Exception("Status "+retStatusCode));
                }

            } catch (MalformedURLException e) {
                callback.onLoadFailed(e);
            } catch (ProtocolException e) {
                callback.onLoadFailed(e);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            } finally {
                // The request body stream is closed on every path, whether the load succeeded or
                // failed.
                if (httpOutputStream != null) {
                    try {
                        httpOutputStream.close();
                    } catch (IOException e) {
                        Log.w("YlwPhotoLoader", "Could not close stream", e);
                    }
                }
                // The connection is dropped only when no response stream was delivered. On
                // success, it is released when cleanup closes the stream.
                if (urlCon != null && !delivered) {
                    urlCon.disconnect();
                }
            };
        }

        @Override
        public void cleanup() {
            // This does nothing when no stream was delivered. The field is cleared only after a
            // successful close.
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                    this.inputStream = null;
                } catch (IOException e) {
                    Log.w("YlwPhotoLoader", "Could not close stream", e);
                }
            }
        }

        /**
         * A request that is already running is not interrupted. It goes on until it finishes or
         * fails.
         */
        @Override
        public void cancel() {

        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }

    /**
     * The loaders it builds keep no shared state, so a fresh one per build is enough, and teardown
     * has nothing to release.
     */
    public static class LoaderFactory implements ModelLoaderFactory<FileRequest, InputStream> {
        public LoaderFactory() {
        }

        @Override
        public ModelLoader<FileRequest, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new FileStreamLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
