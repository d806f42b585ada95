package service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * The HTTP transport that the query, file and paper clients share. A request that cannot reach
 * the server, or that the server refuses, goes to the caller's ErrorListener.
 */
public class SoapClient {

    public interface ErrorListener {
        /** isTimeOut: the server did not answer in time (otherwise it could not be reached or refused). */
        void onError(boolean isTimeOut);
    }

    static final int TIMEOUT_MS = 15000;

    /** The answer of one POST: its body and the connection (for headers), or the failure. */
    static class Response {
        byte[] body;
        HttpURLConnection connection;
        boolean timedOut;
    }

    static Response post(String url, String contentType, byte[] body) {
        Response response = new Response();
        HttpURLConnection urlCon = null;
        try {
            urlCon = (HttpURLConnection) new URL(url).openConnection();
            urlCon.setConnectTimeout(TIMEOUT_MS);
            urlCon.setReadTimeout(TIMEOUT_MS);
            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", contentType);
            OutputStream out = urlCon.getOutputStream();
            out.write(body);
            out.close();
            if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response.body = readAll(urlCon.getInputStream());
                response.connection = urlCon;
            }
        } catch (SocketTimeoutException e) {
            response.timedOut = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlCon != null)
                urlCon.disconnect();
        }
        return response;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String escapeXml(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
