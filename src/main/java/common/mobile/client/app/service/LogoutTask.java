/*
 * Runs the POST off the main thread in doInBackground and then passes the body, or null, to the
 * callback on the main thread through onPostExecute. params[0] is the service path and params[1]
 * the JSON body. AppConstants.serverUrl must already hold the base URL ending in "/", which
 * LoginManager sets at sign-in.
 */
package common.mobile.client.app.service;

import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.lanleto.companity.q0.AppConstants;

/**
 * execute(service, json): posts the JSON to the ERP server's service (AppConstants.serverUrl +
 * service, e.g. "logOut") and hands the JSON answer, or null when there was none, to the callback.
 */
public class LogoutTask extends AsyncTask<String, Void, String> {

    public interface LogoutCallback {
        void onResult(String result);
    }

    private LogoutCallback callback;

    public LogoutTask(LogoutCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlCon = null;
        try {
            urlCon = (HttpURLConnection) new URL(AppConstants.serverUrl + params[0]).openConnection();
            // Each timeout is 15 seconds. Hitting one throws, and the catch turns that into null.
            urlCon.setConnectTimeout(15000);
            urlCon.setReadTimeout(15000);
            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = urlCon.getOutputStream();
            out.write(params[1].getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 gives null without reading the body, so the callback
            // cannot tell a refusal from a dropped connection.
            if (urlCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = urlCon.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                body.write(buffer, 0, n);
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnects on every path, including early returns and exceptions.
            if (urlCon != null)
                urlCon.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result);
    }
}
