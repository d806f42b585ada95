/*
 * Parses a server reply into a dataset on an AsyncTask background thread and delivers it to a
 * ParseListener on the main thread. execute expects three strings: the mode ("xml", with any other
 * value meaning JSON), the schema XML, and the data. When enabled, the first cell of a successful
 * result is treated as escaped XML and parsed again.
 */
package app.login;

import android.os.AsyncTask;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ParseTask extends AsyncTask<String, Integer, DataSetContainer.DataSet> {
    public interface ParseListener
    {
        void onParsed(DataSetContainer.DataSet results);
    }
    private boolean unwrapNested = false;
    private ParseListener listener;
    public ParseTask(ParseListener listener)
    {
        this.listener = listener;
    }
    public void setUnwrapNested(boolean unwrap)
    {
        unwrapNested = unwrap;
    }

    @Override
    protected DataSetContainer.DataSet doInBackground(String... params) {
        DataSetContainer.DataSet result = null;
        Document schemaDoc = DataSetHelper.stringToDocument(params[1]);
        if(params[0].equals("xml")) {
            Document queryDoc = DataSetHelper.stringToDocument(params[2]);
            if (queryDoc != null) {
                NodeList queryNodes = queryDoc.getChildNodes();
                if(schemaDoc != null)
                // Parse received XML
                    result = DataSetHelper.parseXmlToDataSet(schemaDoc, queryNodes);
                else result = DataSetHelper.parseNodeListToDataSet(queryNodes);
            }
        } else {
            if(schemaDoc != null) result = DataSetHelper.parseXmlWithJson(schemaDoc, params[2]);
            else result = DataSetHelper.convertJsonToDataSet(params[2]);
        }
        if (unwrapNested && DataSetHelper.isSuccessDataSet(result)) {
            ArrayList tables = result.tables;
            if (tables != null && tables.size() > 0 && result.tables.get(0).rows.size() > 0) {
                // Get the first value from the first row of the first table
                String nestedXml = result.tables.get(0).rows.get(0).getValueAt(0);
                // Unescape XML tags and escape ampersands in the value
                nestedXml = nestedXml.replace("&lt;", "<").replace("&gt;", ">").replace("&", "&amp;");
                // Parse the nested XML value as a new result
                Document nestedDoc = DataSetHelper.stringToDocument(nestedXml);
                // A nested value that fails to parse gives null instead of falling back to the
                // outer dataset.
                result = nestedDoc != null ? DataSetHelper.parseNodeListToDataSet(nestedDoc.getChildNodes()) : null;
            }
        }
        return result;
    }
    @Override
    protected void onPostExecute(DataSetContainer.DataSet result) {
        // Runs on the main thread; null results are passed on as well.
        listener.onParsed(result);
    }
}
