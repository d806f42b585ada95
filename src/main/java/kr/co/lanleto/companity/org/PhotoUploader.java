/*
 * Sends a picture file to the file server through AttachFileManager and reports the outcome to an
 * UploadListener. uploadPhoto builds the remote path from the stored server folder plus a
 * subfolder chosen by category. The manager's result arrives in onAttachResultWithPath, which
 * passes success, category and the SQL text on unchanged.
 */
package kr.co.lanleto.companity.org;

import android.content.Context;
import android.util.Log;

import java.io.File;

import app.login.AttachFileManager;
import app.session.UserValues;
import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import service.SoapClient;

public class PhotoUploader implements AttachFileManager.AttachListener {

    private AttachFileManager uploader;
    /**
     * Must be non-null, because onAttachResultWithPath calls it without a check.
     */
    private UploadListener listener;

    public PhotoUploader(Context context, UploadListener listener) {
        PrefStore prefStore = new PrefStore(context);
        this.listener = listener;

        uploader = new AttachFileManager(context, this,0, newUploadCallback());
    }

    public interface UploadListener {
        void onUploadResult(boolean success, String category, String temp_sql);
    }

    private SoapClient.ErrorListener newUploadCallback() {
        return new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean hasError) {

            }
        };
    }

    @Override
    public void onAttachResult(boolean success, DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onAttachResultWithPath(boolean success, DataSetContainer.DataSet data, String file_category, String temp_sql) {
        listener.onUploadResult(success, file_category, temp_sql);
    }

    public void uploadPhoto(String fileName, String fileCategory, String temp_sql) {
        // Each backslash is doubled; for example, a folder X:\data becomes X:\\data.
        String serverPath = UserValues.fileServerDir.replace("\\", "\\\\");

        // The category is matched exactly and case-sensitively, any other value keeps the base
        // folder, and null throws. For THUMB the path becomes X:\\data\\Org\\Thumbnail\\, since
        // each Java "\\\\" is two backslashes.
        if (fileCategory.equals("THUMB")) {
            String tempTargetDir = serverPath + "\\\\Org\\\\Thumbnail\\\\";
            serverPath = tempTargetDir;
        }else if(fileCategory.equals("PROFILE")){
            String tempTargetDir = serverPath + "\\\\Org\\\\Profile\\\\";
            serverPath = tempTargetDir;
        }else if(fileCategory.equals("BACKGROUND")){
            String tempTargetDir = serverPath + "\\\\Org\\\\Background\\\\";
            serverPath = tempTargetDir;
        }
        Log.i("skTest","uploadPhoto" + serverPath);

        // File.separator is "/" on Android, so a slash is placed after the trailing backslashes
        // and before the file name.
        String fullServerPath = serverPath + File.separator + fileName;
        uploader.uploadFile(fullServerPath, temp_sql, true, fileCategory);
    }
}
