package service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

import app.dataset2.PrefStore;

/**
 * Sends one query command with its "~,"-joined parameters to the ERP server (base URL in the
 * "ServerUrl" setting) and hands the answer, schema XML and data joined by "<!--SPLIT--!>", to
 * the QueryCallback. When the server cannot be reached after retryCount tries, the ErrorListener
 * is told instead.
 */
public class MobileQueryClient {

    public interface QueryCallback {
        void onResult(String response, String key);
    }

    private Context context;
    private QueryCallback callback;
    private int requestId;
    private int retryCount;
    private SoapClient.ErrorListener errorListener;

    public MobileQueryClient(Context context, QueryCallback callback, int requestId, int retryCount, SoapClient.ErrorListener errorListener) {
        this.context = context;
        this.callback = callback;
        this.requestId = requestId;
        this.retryCount = retryCount;
        this.errorListener = errorListener;
    }

    public void execute(String command, String params, boolean wait) {
        execute(command, params, wait, (String) null);
    }

    /** isFunction is false at every caller; the query is sent the same way. */
    public void execute(String command, String params, boolean wait, boolean isFunction) {
        execute(command, params, wait, (String) null);
    }

    /** wait shows a waiting dialog (with networkMsg, if given) over an Activity until the answer comes. */
    public void execute(String command, String params, boolean wait, String networkMsg) {
        String url = new PrefStore(context).getString("ServerUrl", "") + "MobileQuery";
        String body = "<QueryData xmlns='MobileService'>"
                + "<command>" + SoapClient.escapeXml(command) + "</command>"
                + "<params>" + SoapClient.escapeXml(params) + "</params>"
                + "</QueryData>";
        ProgressDialog dialog = null;
        if (wait && context instanceof Activity && !((Activity) context).isFinishing())
            dialog = ProgressDialog.show(context, null, networkMsg == null ? "" : networkMsg, true);
        new QueryTask(url, body, dialog).execute();
    }

    private class QueryTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String body;
        private final ProgressDialog dialog;
        private boolean timedOut;

        QueryTask(String url, String body, ProgressDialog dialog) {
            this.url = url;
            this.body = body;
            this.dialog = dialog;
        }

        @Override
        protected String doInBackground(Void... voids) {
            int tries = Math.max(1, retryCount);
            for (int i = 0; i < tries; i++) {
                SoapClient.Response response = SoapClient.post(url, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                if (response.body != null)
                    return new String(response.body, StandardCharsets.UTF_8);
                timedOut = response.timedOut;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the window went away with its activity
                }
            }
            if (response != null) {
                if (callback != null)
                    callback.onResult(response, String.valueOf(requestId));
            } else if (errorListener != null) {
                errorListener.onError(timedOut);
            }
        }
    }
}
