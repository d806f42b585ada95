package kr.co.lanleto.companity.org.loader;

import android.util.Log;

import app.session.UserValues;

import c.a.a.r.h;
import c.a.a.r.j;
import c.a.a.r.n.d_2;
import c.a.a.r.p.n;
import c.a.a.r.p.o;
import c.a.a.r.p.r;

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

/**
 * Fetches a file body over HTTP by posting an XML download request to the request's URL.
 */
public class FileStreamLoader implements n<FileRequest, InputStream> {

    public FileStreamLoader() {
    }

    @Override
    public n.a_2<InputStream> a(FileRequest model, int width, int height, j options) {
        // width, height and options affect neither the key nor the fetch, so every size of one
        // file shares one cache key.
        return new n.a_2<>(new DigestKey(model), new StreamFetcher(model));
    }

    @Override
    public boolean a(FileRequest model) {
        return true;
    }

    // Cache key built from the file's type and name
    private static class DigestKey implements h {
        private FileRequest model;

        public DigestKey(FileRequest model) {
            this.model = model;
        }

        @Override
        public void a(MessageDigest messageDigest) {
            // Two requests with the same type and file name give the same key even when their URLs
            // differ.
            messageDigest.update((model.getType() + "_" + model.getFileName()).getBytes(Charset.defaultCharset()));
        }
    }

    private static class StreamFetcher implements d_2<InputStream> {
        private FileRequest model;
        private InputStream inputStream;

        public StreamFetcher(FileRequest fileRequest) {
            this.model = fileRequest;
        }

        @Override
        public void a(c.a.a.j priority, d_2.a_2<? super InputStream> callback) {
            // Backslashes are doubled, and the folder suffixes use doubled backslashes too. Any
            // other type adds no folder. A null type throws here, and that is not caught below.
            String strDir = UserValues.fileServerDir.replace("\\", "\\\\");
            if (model.getType().equals("THUMB")) {
                strDir =strDir+ "\\\\Org\\\\Thumbnail\\\\";
            } else if  (model.getType().equals("PROFILE")) {
                strDir =strDir+ "\\\\Org\\\\Profile\\\\";
            } else if  (model.getType().equals("BACKGROUND")) {
                strDir =strDir+ "\\\\Org\\\\Background\\\\";
            }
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

            try {
                url = new URL(model.getUrl());
                urlCon = (HttpURLConnection) url.openConnection();
                urlCon.setDoOutput(true);
                urlCon.setDoInput(true);
                urlCon.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                urlCon.setRequestMethod("POST");
                httpOutputStream = urlCon.getOutputStream();
                httpOutputStream.write(rawData.getBytes("UTF8"));
                // getOutputStream has already opened the connection, so this call adds nothing.
                urlCon.connect();
                retStatusCode =   urlCon.getResponseCode();
                Log.d("Status line", retStatusCode+"");
                // Only 200 passes the stream on. Any other status, including other 2xx codes, is
                // reported as an exception carrying the code.
                if(retStatusCode==HttpURLConnection.HTTP_OK) {
                   // Kept in a field so that b() can close it later.
                   this.inputStream = urlCon.getInputStream();
                    callback.a(this.inputStream);
                } else {
                    callback.a(new Exception("Status "+retStatusCode));
                }

            } catch (MalformedURLException e) {
                callback.a(e);
            } catch (ProtocolException e) {
                callback.a(e);
            } catch (IOException e) {
                callback.a(e);
            };
        }

        @Override
        public void b() {
            if (this.inputStream != null) {
                try {
                    this.inputStream.close();
                    // Cleared only after a successful close, so further calls do nothing.
                    this.inputStream = null;
                } catch (IOException e) {
                    Log.w("YlwPhotoLoader", "Could not close stream", e);
                }
            }
        }

        @Override
        public void cancel() {

        }

        @Override
        public Class<InputStream> a() {
            return InputStream.class;
        }

        @Override
        public c.a.a.r.a_2 c() {
            return c.a.a.r.a_2.REMOTE;
        }
    }

    public static class LoaderFactory implements o<FileRequest, InputStream> {
        public LoaderFactory() {
        }

        @Override
        public n<FileRequest, InputStream> a(r multiFactory) {
            return new FileStreamLoader();
        }
    }
}
