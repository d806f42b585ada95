package service;

import android.content.Context;
import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

/**
 * Sends a paper as JSON (OperationType 1 create, 2 edit, 3 notify the receivers again) to the
 * ERP server's PaperCreate service. The server answers with the saved paper as an XML document,
 * which goes to onRawResponse; an answer in the query form (schema and data joined by
 * "<!--SPLIT--!>") goes to onResult as a DataSet, and no answer at all to onResult(null).
 */
public class PaperCreateTask extends AsyncTask<String, Void, String> {

    public interface PaperCreateCallback {
        void onResult(DataSetContainer.DataSet result);

        void onRawResponse(String response);
    }

    private PaperCreateCallback callback;
    private String url;

    public PaperCreateTask(PaperCreateCallback callback, Context context) {
        this.callback = callback;
        this.url = new PrefStore(context).getString("ServerUrl", "") + "PaperCreate";
    }

    @Override
    protected String doInBackground(String... params) {
        SoapClient.Response response = SoapClient.post(url, "application/json; charset=utf-8", params[0].getBytes(StandardCharsets.UTF_8));
        return response.body == null ? null : new String(response.body, StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(String response) {
        if (response == null) {
            callback.onResult(null);
        } else if (response.contains("<!--SPLIT--!>")) {
            Document schemaDoc = DataSetHelper.stringToDocument(response.split("<!--SPLIT--!>", -1)[0]);
            Document dataDoc = DataSetHelper.stringToDocument(response.split("<!--SPLIT--!>", -1)[1]);
            DataSetContainer.DataSet result = null;
            if (dataDoc != null)
                result = schemaDoc != null ? DataSetHelper.parseXmlToDataSet(schemaDoc, dataDoc.getChildNodes())
                        : DataSetHelper.parseNodeListToDataSet(dataDoc.getChildNodes());
            callback.onResult(result);
        } else {
            callback.onRawResponse(response);
        }
    }
}
