package service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

import app.dataset2.DataSetHelper;
import app.upload.UploadResult;
import kr.co.lanleto.companity.common.DecryptFileTask;

/**
 * Moves files to and from the file service (base URL in the "FileServiceUrl" setting). Each
 * request is a FileData XML posted to url (…upload, …uploadWithOverwrite, …download,
 * …downloadWithInfo, …delete); paths on the server are the app's Windows-style paths.
 * One listener for every caller:
 * upload reports onUploadResult (null when it failed), download and delete report onComplete,
 * a download from …downloadWithInfo reports onCompleteWithPath with the server's folder and name.
 */
public class FileTransfer {

    public interface TransferListener {
        void onUploadResult(UploadResult result);

        void onComplete(boolean success);

        void onCompleteWithPath(boolean success, String realRootPath, String realFileName);
    }

    private Context context;
    private TransferListener listener;

    public FileTransfer(Context context, TransferListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Sends the local file to remotePath on the server. */
    public void upload(final String url, final String remotePath, final String localPath) {
        new AsyncTask<Void, Void, UploadResult>() {
            @Override
            protected UploadResult doInBackground(Void... voids) {
                try {
                    byte[] data = SoapClient.readAll(new FileInputStream(localPath));
                    String body = fileData("upload", remotePath)
                            .replace("</FileData>", "<data>" + java.util.Base64.getEncoder().encodeToString(data) + "</data></FileData>");
                    SoapClient.Response response = SoapClient.post(url, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                    if (response.body == null)
                        return null;
                    Document doc = DataSetHelper.stringToDocument(new String(response.body, StandardCharsets.UTF_8));
                    if (doc == null || doc.getElementsByTagName("FileName").getLength() == 0)
                        return null;
                    return new UploadResult(text(doc, "FileName"), text(doc, "RealFileName"),
                            DataSetHelper.parseIntOrDefault(text(doc, "FileSize"), 0));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UploadResult result) {
                listener.onUploadResult(result);
            }
        }.execute();
    }

    /**
     * Fetches remotePath from the server into the app's cache folder Temp/localFolder/fileName
     * (replaceDirs, when not empty, stands in place of localFolder). tags are not sent; with tags
     * "BothFiles" (board attachments, kept encrypted) the file is kept as it came in the cache
     * folder localFolder/fileName and its decrypted copy goes to Temp/localFolder/fileName.
     */
    public void download(final String url, final String localFolder, final String fileName, final String remotePath,
                         final String replaceDirs, String tags) {
        final boolean withInfo = url.endsWith("downloadWithInfo");
        final boolean bothFiles = "BothFiles".equals(tags);
        final String folder = replaceDirs != null && !replaceDirs.equals("") ? replaceDirs : localFolder;
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... voids) {
                SoapClient.Response response = SoapClient.post(url, "text/xml; charset=utf-8",
                        fileData("download", remotePath).getBytes(StandardCharsets.UTF_8));
                if (response.body == null)
                    return null;
                File dir = new File(context.getCacheDir() + (bothFiles ? "" : File.separator + "Temp") + folder.replace("\\", File.separator));
                try {
                    dir.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
                        out.write(response.body);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return new String[] { response.connection.getHeaderField("RealRootPath"), response.connection.getHeaderField("RealFileName") };
            }

            @Override
            protected void onPostExecute(final String[] info) {
                if (bothFiles && info != null) {
                    new DecryptFileTask(context, success -> report(success ? info : null)).execute(fileName, folder);
                    return;
                }
                report(info);
            }

            private void report(String[] info) {
                if (withInfo)
                    listener.onCompleteWithPath(info != null, info == null ? null : info[0], info == null ? null : info[1]);
                else
                    listener.onComplete(info != null);
            }
        }.execute();
    }

    /** Removes remotePath (whose name is fileName) from the server. */
    public void delete(final String url, String fileName, final String remotePath) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                SoapClient.Response response = SoapClient.post(url, "text/xml; charset=utf-8",
                        fileData("delete", remotePath).getBytes(StandardCharsets.UTF_8));
                return response.body != null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                listener.onComplete(success);
            }
        }.execute();
    }

    private static String fileData(String type, String path) {
        return "<FileData xmlns= 'MobileFileService'><type>" + type + "</type><path>" + SoapClient.escapeXml(path) + "</path></FileData>";
    }

    private static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0) == null ? "" : doc.getElementsByTagName(tag).item(0).getTextContent();
    }
}
