/*
 * Moves attachment files to and from a file service and records them on the server through
 * attachment commands, reporting outcomes to an AttachListener. Uploads and downloads go through
 * FileTransfer, using URLs built from the FileServiceUrl preference. Queries and saves go through
 * MobileQueryClient, with this object or an inline callback receiving the raw reply. The
 * attachment fields are shared state: saveAttachment or a successful upload fills them and
 * buildSaveXml later reads them, so those calls must come before any save. currentCommand holds
 * the last command sent, and onResult uses it to decide how to treat a reply.
 */
package app.login;

import android.content.Context;
import android.text.TextUtils;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import app.session.UserValues;
import app.upload.UploadResult;
import service.FileTransfer;
import service.MobileQueryClient;
import service.SoapClient;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * onResult reads whichever reply arrives against the command most recently stored in
 * currentCommand, not the command that produced that reply.
 */
public class AttachFileManager implements MobileQueryClient.QueryCallback {

    /**
     * onAttachResult carries the query, save and plain download outcomes. onAttachResultWithPath
     * is used when the file service reports a stored path or when an overwriting upload finishes.
     */
    public interface AttachListener {
        void onAttachResult(boolean success, DataSetContainer.DataSet result);
        void onAttachResultWithPath(boolean success, DataSetContainer.DataSet result, String path, String fileName);

    }

    Context context;
    /**
     * Action names such as "download" or "upload" are appended directly to this base, with no
     * separator added.
     */
    String fileServiceUrl;
    private AttachListener listener;
    /**
     * Its "Query" table supplies the master values for buildSaveXml; without that table
     * buildSaveXml returns only the opening prefix.
     */
    private DataSetContainer.DataSet pendingResult;
    /**
     * Last successful dataset sent to the listener by onResult or by a "D" save; it stays null
     * until one arrives.
     */
    private DataSetContainer.DataSet lastResult;
    /**
     * Passed unchanged to every MobileQueryClient this class creates.
     */
    private int retryCount= 1;
    String currentCommand;
    /**
     * Attachment context shared by saveAttachment, the upload callback and buildSaveXml.
     */
    String attachSeq;
    String filePath;
    String fileName;
    String rootPath;
    String attachNo;
    String realFileName;
    /**
     * Set from the upload result; it stays zero until an upload reports back.
     */
    int fileSize;
    private SoapClient.ErrorListener config;

    /**
     * The URL is read once here, so an empty preference leaves every transfer URL as the bare
     * action name.
     */
    public AttachFileManager(Context context, AttachListener listener,  int retryCount, SoapClient.ErrorListener config) {
        this.listener = listener;
        this.context = context;
        this.fileServiceUrl = "";
        this.currentCommand = "";
        this.retryCount = retryCount;
        this.config = config;
        this.fileServiceUrl = new PrefStore(this.context).getString("FileServiceUrl", "");

    }
    /**
     * The data part must parse into a Document, otherwise the result is null; the schema is used
     * only when it also parses.
     */
    private DataSetContainer.DataSet parseTwoParts(String schemaXml, String dataXml) {
        DataSetContainer.DataSet result = null;
        Document schemaDoc = null;
        Document dataDoc = null;

        schemaDoc = DataSetHelper.stringToDocument(schemaXml);
        dataDoc = DataSetHelper.stringToDocument(dataXml);
        if (dataDoc != null) {
            NodeList dataNodes = dataDoc.getChildNodes();
            if(schemaDoc != null) result = DataSetHelper.parseXmlToDataSet(schemaDoc, dataNodes);
            else result = DataSetHelper.parseNodeListToDataSet(dataNodes);
        }
        return result;
    }

    /**
     * JSON variant: the data text goes to the parser with the schema when the schema parses,
     * otherwise it is converted from JSON alone.
     */
    private DataSetContainer.DataSet parseResult(String schemaXml, String dataXml) {
        DataSetContainer.DataSet result = null;
        Document schemaDoc = null;

        schemaDoc = DataSetHelper.stringToDocument(schemaXml);
        if(schemaDoc != null) result = DataSetHelper.parseXmlWithJson(schemaDoc, dataXml);
        else result = DataSetHelper.convertJsonToDataSet(dataXml);

        return result;
    }
    /**
     * Shortcut for saveAttachment with the action tag "BothFiles", which reaches the download as
     * its tags argument.
     */
    public void publishFile(DataSetContainer.DataSet pendingResult, String attachSeq, String attachNo, String realRootPath, String fileName, String realFileName, String filePath) {
        saveAttachment(pendingResult, attachSeq, attachNo, realRootPath, fileName, realFileName, filePath, "BothFiles");
    }

    /**
     * The field filePath takes the rootPath argument and the field rootPath takes realRootPath.
     * The filePath argument is not stored.
     */
    public void saveAttachment(DataSetContainer.DataSet pendingResult, String attachSeq, String attachNo, String realRootPath, String fileName, String realFileName, String rootPath, String actionType) {
        this.pendingResult = pendingResult;
        this.attachSeq = attachSeq;
        this.attachNo = attachNo;
        this.filePath = rootPath;
        this.fileName = fileName;
        this.realFileName = realFileName;
        this.rootPath = realRootPath;

        // The local path is the server directory, the real root path, a backslash and the real
        // file name; for example "docs" and "f1.pdf" give a path ending in "docs\f1.pdf".
        // actionType becomes the tags of downloadFileEx.
        downloadFile(realRootPath, realFileName, UserValues.fileServerDir + realRootPath + "\\" + realFileName, actionType);
    }

    /**
     * The reply comes back to onResult, which parses it because currentCommand is set to the query
     * command.
     */
    public void queryAttach(String attachSeq) {
        currentCommand = "_SCAAttachFileQuery";
        MobileQueryClient queryClient = new MobileQueryClient(context, this, 1, retryCount, config);
        queryClient.execute(currentCommand, attachSeq, false);
    }
    /**
     * Sends the same request as queryAttach; saveAttachRecord calls it after an "A" save to reload
     * the saved record.
     */
    public void queryAttachSeq(String attachSeq) {
        currentCommand = "_SCAAttachFileQuery";
        MobileQueryClient queryClient = new MobileQueryClient(context, this, 1, retryCount, config);
        queryClient.execute(currentCommand, attachSeq, false);
    }
    /**
     * Only replies to the three attachment commands are parsed. The schema comes before the SPLIT
     * marker, and a JSON marker selects JSON parsing over XML. A null or unsuccessful dataset ends
     * the call with no listener notification.
     */
    @Override
    public void onResult(String response, String key) {
        if(currentCommand.equals("_SCAAttachFileConstQuery") || currentCommand.equals("_SCAAttachFileQuery") || currentCommand.equals("_SCAAttachFileSave")) {
            DataSetContainer.DataSet result = null;
            // A reply without the SPLIT marker leaves result null, so the method returns silently.
            if (response.contains("<!--SPLIT--!>")) {
                String schema = response.split("<!--SPLIT--!>")[0];
                if (response.contains("<!--JSON--!>")) {
                    String queryXml = response.split("<!--SPLIT--!>")[1];
                    result = parseResult(schema, queryXml.replace("<!--JSON--!>", ""));
                } else {
                    // The -1 limit keeps a trailing empty part, so "s<!--SPLIT--!>" still gives
                    // ["s",""] and index 1 exists.
                    String data = response.split("<!--SPLIT--!>", -1)[1];
                    result = parseTwoParts(schema, data);
                }
            }
        if (result == null) {
            return;

        } else if (!DataSetHelper.isSuccessDataSet(result)) {
            return;
        }
        // For a save, the first row's AttachFileSeq becomes attachSeq, which later saves write
        // into their master element.
        if(currentCommand == "_SCAAttachFileSave") {
            DataSetContainer.DataTable resultTable = result.tables.get(0);
            if (resultTable != null) {
                attachSeq =
                        resultTable.rows.get(0).getValueByName("AttachFileSeq");
            }
        }
        lastResult = result;
    }
        // This is also reached for other commands, such as the history save; lastResult then still
        // holds the earlier dataset, or null.
        listener.onAttachResult(true, lastResult);
    }


    /**
     * Plain download: the "download" endpoint, no directory replacement, and the history save on
     * success.
     */
    public void downloadFile(String serverAddress, String fileName, String localPath, String overwrite) {
        downloadFileEx(serverAddress, fileName, localPath, false, "", overwrite);
    }
    /**
     * removeSource selects the downloadWithInfo endpoint and also suppresses the download history
     * save; tags carries the action tag from saveAttachment.
     */
    public void downloadFileEx(String serverAddress, String fileName, String localPath,
                               boolean removeSource, String replaceDirs, String tags) {
        final boolean withInfo = removeSource;
        FileTransfer.TransferListener transfer = new FileTransfer.TransferListener() {
            @Override
            public void onUploadResult(UploadResult uploadInfo) {

            }

            @Override
            public void onComplete(boolean success) {
                // attachNo is read when the transfer completes, so the value from the latest
                // saveAttachment call is the one used.
                String attachNo = AttachFileManager.this.attachNo;
                // Save record of this download
                if(!withInfo && success) saveDownloadHistory(attachNo);
                // The listener is told of completion whether or not the history save runs, and it
                // gets no dataset.
                listener.onAttachResult(success, null);
            }
            @Override
            public void onCompleteWithPath(boolean success, String realRootPath, String realFileName) {
                listener.onAttachResultWithPath(success, null, realRootPath, realFileName);
            }
        };
        FileTransfer client = new FileTransfer(context, transfer);
        client.download((withInfo ? this.fileServiceUrl + "downloadWithInfo" : this.fileServiceUrl + "download"),
            serverAddress, fileName, localPath, replaceDirs, tags);
    }

    /**
     * On a server result, the real name and size are stored and the record is saved with working
     * tag "A". With removeSource, the overwrite endpoint is used and the listener also gets the
     * real file name and tags.
     */
    public void uploadFile(String file, String fileName, boolean removeSource, String tags) {

        FileTransfer.TransferListener transfer = new FileTransfer.TransferListener() {
            @Override
            public void onComplete(boolean success) {
            }

            @Override
            public void onUploadResult(UploadResult result) {
                if(result != null) {
                    // Both values must be set before saveAttachRecord, because buildSaveXml writes
                    // them into the data element.
                    realFileName = result.getRealFileName();
                    fileSize = result.getFileSize();
                    saveAttachRecord("A");
                    if(removeSource) {
                        listener.onAttachResultWithPath(true, null, realFileName, tags);
                    }
                } else {
                    // A null upload result is reported as failure; no record save is attempted.
                    listener.onAttachResult(false, null);
                }
            }

            @Override
            public void onCompleteWithPath(boolean success, String realRootPath, String realFileName) {
            }

        };
        FileTransfer client = new FileTransfer(context, transfer);
        client.upload((removeSource ? this.fileServiceUrl + "uploadWithOverwrite" : this.fileServiceUrl + "upload"),
        file, fileName);
    }

    /**
     * Values are comma-joined, for example const sequence 7 and company 100 give "7,100,1".
     */
    public void queryConstAttach(String attachConstSeq) {
        currentCommand = "_SCAAttachFileConstQuery";
        String cmdValue = attachConstSeq + "," + UserValues.companySeq + ",1" + "";
        MobileQueryClient queryClient = new MobileQueryClient(context, this, 1, retryCount, config);
        queryClient.execute(currentCommand, cmdValue, false);
    }

    /**
     * The reply goes to an empty callback. The attachment number is passed as fileSaveCmd, so
     * WorkingTag carries that number, and Request is "DN" unless the number is "A" or "D".
     */
    public void saveDownloadHistory(String attachFileNo) {
        MobileQueryClient.QueryCallback historyClient = new MobileQueryClient.QueryCallback() {
            @Override
            public void onResult(String s, String str) {
            }
        };

        // Overwriting currentCommand means a reply to an earlier query that arrives after this
        // point is no longer parsed by onResult.
        currentCommand = "_SCAAttachFileDownHistorySave";
        String value = buildSaveXml(attachFileNo);
        MobileQueryClient queryClient = new MobileQueryClient(context, historyClient, 1, retryCount, config);
        queryClient.execute(currentCommand, value, false);
    }

    /**
     * Sends _SCAAttachFileSave and handles the reply inline. Only a "D" save notifies the
     * listener, on failure or success. An "A" save instead queries the saved record again through
     * queryAttachSeq, whose reply notifies the listener through onResult.
     */
    public void saveAttachRecord(String fileSaveCmd) {
        MobileQueryClient.QueryCallback saveClient = new MobileQueryClient.QueryCallback() {
                @Override
                public void onResult(String response, String key) {
                    DataSetContainer.DataSet result = null;
                    boolean sendResult = fileSaveCmd.equals("D");
                    if (response.contains("<!--SPLIT--!>")) {
                        String schema = response.split("<!--SPLIT--!>")[0];
                        if (response.contains("<!--JSON--!>")) {
                            String queryXml = response.split("<!--SPLIT--!>")[1];
                            result = parseResult(schema, queryXml.replace("<!--JSON--!>", ""));
                        } else {
                            String data = response.split("<!--SPLIT--!>", -1)[1];
                            result = parseTwoParts(schema, data);
                        }
                    }
                    if (result == null) {
                        if(sendResult) listener.onAttachResult(false, null);
                        return;

                    } else if (!DataSetHelper.isSuccessDataSet(result)) {
                        if(sendResult) listener.onAttachResult(false, null);
                        return;
                    }
                    // get(0) expects the reply to hold at least one table with at least one row.
                    DataSetContainer.DataTable resultTable = result.tables.get(0);
                    if (resultTable != null) {
                        attachSeq =
                                resultTable.rows.get(0).getValueByName("AttachFileSeq");
                        // The new sequence is used right away, so the follow-up query loads the
                        // record this save just created.
                        if(fileSaveCmd.equals("A")) queryAttachSeq(attachSeq);
                    }
                    if(sendResult) {
                        lastResult = result;
                        listener.onAttachResult(true, lastResult);
                    }
                }
            };

        // Set before sending; after an "A" save, queryAttachSeq replaces it with the query
        // command.
        currentCommand = "_SCAAttachFileSave";
        String value = buildSaveXml(fileSaveCmd);
        MobileQueryClient queryClient = new MobileQueryClient(this.context, saveClient, 1, retryCount, config);
        queryClient.execute(currentCommand, value, false);
    }

    /**
     * Request maps "A" to UP, "D" to DEL and anything else to DN. The payload is a single-quoted
     * ROOT string with one master element and one data element.
     */
    public String buildSaveXml(String fileSaveCmd) {
        String cmd = fileSaveCmd.equals("A") ? "UP" : (fileSaveCmd.equals("D") ? "DEL" : "DN");
        PrefStore prefStore = new PrefStore(this.context);
        prefStore.getString("key_UserSeq", "");
        final String tagPrefix = "'<ROOT>";
        String command = tagPrefix;
        // Only the "Query" table of the pending result supplies the master values
        if (pendingResult != null && pendingResult.tables.hasTable("Query")) {
            DataSetContainer.DataTable table = pendingResult.tables.getTableByName("Query");
            if (!table.rows.isEmpty()) {
                DataSetContainer.DataRow row = table.rows.get(0);
                String tablePk = row.getValueByName("AttachFileConstSeq");
                row.getValueByName("RootPath");
                String serverAddr = row.getValueByName("ServerAddr");
                String accountName = row.getValueByName("AccountName");
                String accountKey = row.getValueByName("AccountKey");
                String guid = row.getValueByName("Guid");
                String serverType = row.getValueByName("ServerType");
                String cacheKey = prefStore.getString("key_PgmSeq", "");
                // LoginPgmSeq comes from the local database under the program key stored in
                // preferences; only the first returned value is used.
                String[] loginPgmSeqValue = DataSetHelper.getDatabaseCursorValue(context, cacheKey,"_SCAGetPage2", new String[]{"LoginPgmSeq"});
                String loginPgmSeq = loginPgmSeqValue[0];
                String resultXml = "<_AttachFileMaster>";
                resultXml += "<AttachFileConstSeq>" + tablePk + "</AttachFileConstSeq>";
                resultXml += "<AttachFileSeq>" + attachSeq + "</AttachFileSeq>";
                resultXml += "<LoginPgmSeq>" + loginPgmSeq + "</LoginPgmSeq>";
                resultXml += "<RootPath>" + rootPath + "</RootPath>";
                resultXml += "<ServerAddr>" + serverAddr + "</ServerAddr>";
                resultXml += "<UserSeq>" + UserValues.userSeq + "</UserSeq>";
                resultXml += "<PcName>PHONE</PcName>";
                resultXml += "<ServerType>" + serverType + "</ServerType>";
                resultXml += "<Guid>" + guid + "</Guid>";

                resultXml += "<AccountName>" + accountName + "</AccountName>";
                resultXml += "<AccountKey>" + accountKey + "</AccountKey>";
                resultXml += "<HostIp></HostIp>";
                resultXml += "</_AttachFileMaster>";

                // The prefix and master element are kept apart so the data element can be built
                // next in the same variable.
                final String header = tagPrefix + resultXml;

                resultXml = "<_AttachFileData>";
                resultXml += "<IDX_NO>0</IDX_NO>";
                resultXml += "<WorkingTag>" + fileSaveCmd + "</WorkingTag>";
                resultXml += "<AttachFileNo>" + attachNo + "</AttachFileNo>";
                resultXml += "<IsRepFile>1</IsRepFile>";

                // File fields are HTML-encoded, so characters such as & or < in paths and names
                // keep the payload well formed.
                resultXml += "<FilePath>" + escapeXml(filePath) + "</FilePath>";
                resultXml += "<FileName>" + escapeXml(fileName) + "</FileName>";
                // The extension is the text after the last dot, so "report.v2.pdf" gives "pdf" and
                // a name without a dot gives an empty string. fileName must not be null here.
                resultXml += "<FileExt>" + escapeXml(fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.') + 1) : "") + "</FileExt>";
                resultXml += "<FileSize>" + fileSize + "</FileSize>";
                resultXml += "<RealFilePath>" + escapeXml(rootPath) + "</RealFilePath>";
                resultXml += "<RealFileName>" + escapeXml(realFileName) + "</RealFileName>";
                resultXml += "<Remark />";
                resultXml += "<Request>" + cmd + "</Request>";
                resultXml += "<Result>OK</Result>";

                resultXml += "</_AttachFileData>";

                // The final shape is a quote, <ROOT>, the master element, the data element,
                // </ROOT> and a closing quote.
                command = header + resultXml + "</ROOT>'";
            }
        }
        return command;
    }

    /**
     * TextUtils.htmlEncode escapes <, >, & and quotes; a null argument is returned as null.
     */
    private static String escapeXml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

}
