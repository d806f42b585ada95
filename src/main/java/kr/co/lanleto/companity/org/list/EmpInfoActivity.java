/*
 * Displays one employee's organization profile and, for the signed-in user's own entry, lets them
 * replace or clear the profile and background photos. onCreate reads the passed EmpInfo, builds
 * the layout in initViews, asks an OrgPresenter for the detail rows, which arrive in
 * onLoadComplete, and loads both images through Glide in loadImages. Photo changes go through an
 * in-layout chooser: gallery, or camera followed by a uCrop step, then uploadPhotoFile, which for
 * a profile photo also builds and uploads a thumbnail; clearing removes the server files through
 * deleteImage. dialogState, photoType, cameraImageUri and the shared AppConfig upload paths carry
 * state between these steps. On exit the activity compares the bookmark or profile state with its
 * starting values to choose the result code.
 */
package kr.co.lanleto.companity.org.list;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import com.google.android.material.snackbar.Snackbar;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import app.login.OrgPresenter;
import service.FileTransfer;
import app.session.UserValues;
import app.upload.UploadResult;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

import java.io.File;
import java.io.IOException;

import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.GlideRequests;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.callback.CompletionCallback;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.org.PhotoUploader;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.photoview.PhotoView;
import kr.co.lanleto.companity.common.AppUtils;

/**
 * Shows one employee's details. Request codes: 0 gallery, 1 camera, 2 crop, 5 profile editor, 11
 * and 12 permission prompts. The caller gets the possibly updated EmpInfo back under
 * "DTO_Emplist".
 */
public class EmpInfoActivity extends AppCompatActivity implements OnClickListener, OrgPresenter.OrgView {
    /**
     * Both image views are looked up in initViews and must exist before loadImages or any upload
     * callback writes into them.
     */
    private ImageView profilePhoto;
    private ImageView backgroundPhoto;

    private LinearLayout infoLayout;
    private RelativeLayout backgroundLayout;
    private LinearLayout dialogLayout;
    private RelativeLayout dialogBackground;
    private PrefStore preferences;

    /**
     * Non-null exactly while the spinner is shown; showLoading and dismissLoading use it as their
     * guard, so chained uploads share one dialog.
     */
    private ProgressDialog loadingDialog;

    private EmpInfo empInfo;
    /**
     * A fourteenth of the screen height, set in initViews; the layout heights below are multiples
     * of it.
     */
    private static int rowHeight;
    private static float baseDpSize = 45f;

    private static int STATE_IDLE = 0;
    private static int STATE_DIALOG_OPEN = 1;

    /**
     * Tracks whether the photo chooser is open, so the back key closes it instead of leaving;
     * hideDialog does not change it, so callers reset it themselves.
     */
    private int dialogState = STATE_IDLE;

    /**
     * File URI of the latest camera capture. The crop step reads and overwrites this same file,
     * and onSaveInstanceState keeps it so it survives recreation while the camera app is in front.
     */
    private Uri cameraImageUri;

    /**
     * PROFILE or BACKGROUND, set when a change button opens the chooser; it decides the dialog
     * title, the upload type and what the reset option deletes.
     */
    private String photoType;
    /**
     * Set once a profile image has loaded or been uploaded; the full-screen viewer in onCreate
     * opens only while it is true, and a successful thumbnail delete clears it.
     */
    private boolean profileChanged = false;
    /**
     * True when the shown employee id equals the session's empSeq; it picks the button set and how
     * exit detects changes.
     */
    private boolean isOwnProfile;
    /**
     * Bookmark state at start, compared with the current EmpInfo bookmark on exit to tell whether
     * anything changed.
     */
    private boolean isBookmarked;
    /**
     * Profile text at start, with null stored as empty, compared on exit in the own-profile case.
     */
    private String originalProfile;

    /**
     * Does nothing when no spinner is shown; clearing the field lets the next showLoading build a
     * new dialog.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Clears the chooser before launching the picker; the picked image comes back to
     * onActivityResult with request code 0.
     */
    private void openGallery() {
        dialogState = STATE_IDLE;
        hideDialog();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, 0);
    }

    /**
     * Prepares a temp file under Download/MobileERP/Org/Temp on external storage and starts the
     * camera with request code 1 to write into it.
     */
    private void openCamera() {
        dialogState = STATE_IDLE;
        hideDialog();
        // A timestamped name such as tmp_<millis>.JPEG keeps each capture distinct.
        String tempFile = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".JPEG";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File root = Environment.getExternalStorageDirectory();
        File storageDir = new File(root, "Download/MobileERP/Org/Temp");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // Empties the temp folder first, so only the capture about to be taken stays there.
        for (File file : storageDir.listFiles()) {
            file.delete();
        }

        File cameraFile = new File(root, "Download/MobileERP/Org/Temp" + File.separator + tempFile);
        try {
            cameraFile.createNewFile();
            // Two URIs for one file: the file URI is kept for the crop step, while the camera app
            // gets a content URI from the FileProvider registered under the package name plus
            // .provider, because newer Android versions refuse plain file URIs passed to another
            // app.
            cameraImageUri = Uri.fromFile(cameraFile);
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cameraFile);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);

        } catch (IOException e) {
            // If the file cannot be created, the error is only printed and the camera is not
            // launched.
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable ProgressDialog whose content is replaced by a centered LoadingView.
     * A second call while one is showing does nothing, so the thumbnail upload reuses the spinner
     * from the profile upload.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this, R.style.SpinnerTheme);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            FrameLayout frame = new FrameLayout(this);
            LoadingView loadingAnimation = new LoadingView(this);
            int size = (int) getResources().getDimension(R.dimen.loading_anim_size);
            loadingAnimation.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

            frame.addView(loadingAnimation);
            loadingDialog.setContentView(frame);
            loadingAnimation.startAnimation();
        }
    }

    /**
     * Resolves a gallery content URI to a file path through the DATA column. Null when the query
     * returns no row or no such column.
     */
    private String getPathFromUri(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (columnIndex < 0) return null;
            return cursor.getString(columnIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes this employee's stored image of the given type on the file server. A successful
     * PROFILE delete chains into a THUMB delete. A successful THUMB or BACKGROUND delete clears
     * the matching AppConfig path, refreshes OrgPresenter and reloads both images. A failed delete
     * changes nothing on screen.
     */
    private void deleteImage(final String type) {
        FileTransfer.TransferListener listener = new FileTransfer.TransferListener() {
            @Override
            public void onUploadResult(UploadResult result) {
            }

            @Override
            public void onComplete(boolean isSuccess) {
                if (isSuccess) {
                    if (type.equals("PROFILE")) {
                        // the thumbnail goes together with the profile photo
                        deleteImage("THUMB");
                    } else if (type.equals("BACKGROUND")) {
                        AppConfig.uploadedBackgroundPath = "";
                        // A background delete refreshes with false and the thumbnail delete with
                        // true, the same flags used after the matching uploads.
                        new OrgPresenter(EmpInfoActivity.this, EmpInfoActivity.this).refresh(false);
                        loadImages();
                    } else if (type.equals("THUMB")) {
                        AppConfig.uploadedPhotoPath = "";
                        new OrgPresenter(EmpInfoActivity.this, EmpInfoActivity.this).refresh(true);
                        profileChanged = false;
                        loadImages();
                    }
                }
            }

            @Override
            public void onCompleteWithPath(boolean isSuccess, String error, String type) {
            }
        };

        FileTransfer fileTransfer = new FileTransfer(this, listener);
        // Backslashes in the server directory are doubled, and the folder parts are written with
        // doubled backslashes too; e.g. directory D:\Files, type PROFILE and id 42 give
        // D:\\Files\\Org\\Profile\\EmpSeq_42.Jpg. An unknown type adds no folder.
        String serverPath = UserValues.fileServerDir.replace("\\", "\\\\");

        if (type.equals("PROFILE")) {
            serverPath += "\\\\Org\\\\Profile\\\\";
        } else if (type.equals("BACKGROUND")) {
            serverPath += "\\\\Org\\\\Background\\\\";
        } else if (type.equals("THUMB")) {
            serverPath += "\\\\Org\\\\Thumbnail\\\\";
        }
        // Every image type uses the same name pattern, so only the type folder tells the files
        // apart.
        String fileName = "EmpSeq_" + empInfo.getId() + ".Jpg";

        // The delete endpoint is the stored FileServiceUrl with delete appended.
        fileTransfer.delete(preferences.getString("FileServiceUrl", "") + "delete", fileName, serverPath + fileName);
    }

    /**
     * Appends one label/value row to the info layout; nothing clears earlier rows, so each detail
     * load adds to what is already there.
     */
    private void addInfoView(String title, String content) {
        EmpInformationView infoView = new EmpInformationView(this, title, content);
        infoLayout.addView(infoView);
    }

    /**
     * Uploads a local image and updates the screen from the result. A successful PROFILE upload
     * shows the local file, refreshes OrgPresenter, records the path in AppConfig and generates a
     * thumbnail whose completion uploads it as THUMB under the same name; the spinner stays up
     * until that second upload reports. Every other outcome, including a THUMB result or a
     * failure, lands in the else branch, which handles a successful BACKGROUND and dismisses the
     * spinner.
     */
    private void uploadPhotoFile(String fileName, String type, final String attachedPath) {
        PhotoUploader uploader = new PhotoUploader(this, new PhotoUploader.UploadListener() {
            @Override
            public void onUploadResult(boolean isSuccess, String fileName, String type) {
                if (isSuccess && type.equals("PROFILE")) {
                    profileChanged = true;

                    GlideRequestBuilder<Drawable> loadRequest = ImageLoader.with(profilePhoto).load(attachedPath);
                    loadRequest.centerCrop();
                    loadRequest.into(profilePhoto);

                    new OrgPresenter(EmpInfoActivity.this, EmpInfoActivity.this).refresh(true);

                    CompletionCallback callback = new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            // The file uploaded as the thumbnail is taken from
                            // Download/MobileERP/Org/ThumbNail under external storage, with the
                            // same name; the nested call gets its result through a new listener.
                            String thumbPath = Environment.getExternalStorageDirectory().toString() +
                                    File.separator + "Download/MobileERP/Org/ThumbNail" + File.separator + fileName;
                            uploadPhotoFile(fileName, "THUMB", thumbPath);
                        }
                    };

                    AppUtils.loadThumbnail(fileName, attachedPath, callback, EmpInfoActivity.this);
                    // A non-null uploadedPhotoPath makes loadImages and the viewer show this local
                    // file for the own profile, and makes exit report RESULT_OK.
                    AppConfig.uploadedPhotoPath = attachedPath;
                } else {
                    if (isSuccess && type.equals("BACKGROUND")) {
                        ImageLoader.with(backgroundPhoto).load(attachedPath).into(backgroundPhoto);
                        // Same idea as uploadedPhotoPath, for the background image.
                        AppConfig.uploadedBackgroundPath = attachedPath;
                        new OrgPresenter(EmpInfoActivity.this, EmpInfoActivity.this).refresh(false);
                    }
                    dismissLoading();
                }
            }
        });

        // Shown before the upload starts; the listener's else branch dismisses it.
        showLoading();
        uploader.uploadPhoto(fileName, type, attachedPath);
    }

    /**
     * Hides the chooser and its dimmed backdrop and stops the backdrop from taking touches;
     * dialogState is left to the caller.
     */
    private void hideDialog() {
        dialogBackground.setVisibility(View.GONE);
        dialogBackground.setClickable(false);
        dialogLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the chooser with a title chosen by photoType, which must already be set. The backdrop
     * becomes clickable, so a tap outside reaches the dialog_background case of onClick and closes
     * it.
     */
    private void showDialog() {
        TextView title = ((TextView) dialogLayout.findViewById(R.id.org_empinfo_title_tv));

        title.setText(photoType.equals("PROFILE") ? R.string.org_empinfo_dialog_profilephoto : R.string.org_profile_background_photo);

        dialogBackground.setVisibility(View.VISIBLE);
        dialogLayout.setVisibility(View.VISIBLE);

        dialogBackground.setClickable(true);
    }

    /**
     * Sizes the layout from the screen metrics and wires every click target to this activity.
     * Heights are multiples of rowHeight: e.g. a 2240 px screen gives 160, so the background is
     * 640 px tall, the button row 320, the profile block 480 and the main area 800.
     */
    private void initViews() {
        float mDensity = getApplicationContext().getResources().getDisplayMetrics().density;
        int mScreenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        int mScreenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        rowHeight = mScreenHeight / 14;
        baseDpSize = baseDpSize * mDensity;

        TextView nametv = (TextView) findViewById(R.id.org_empinfo_nametv);
        // Name and department sit a quarter of the profile size plus a fixed margin below their
        // parents' top.
        float nameMarginTop = getResources().getDimension(R.dimen.profile_layout) / 4f
                + getResources().getDimension(R.dimen.empname_margin_top);

        nametv.setText(empInfo.getName());
        nametv.setY(nameMarginTop);
        ((TextView) findViewById(R.id.org_empinfo_deptanmetv)).setText(empInfo.getDeptName());
        ((TextView) findViewById(R.id.org_empinfo_profile)).setText(empInfo.getProfileContent());
        Button bookmarkBtn = (Button) findViewById(R.id.org_empinfo_bookmarkbtn);

        // Users cannot bookmark themselves, so the button is hidden on their own entry.
        if (isOwnProfile) {
            bookmarkBtn.setVisibility(View.GONE);
        }

        bookmarkBtn.setBackgroundResource(isBookmarked ? R.drawable.icon_bookmark_on_1 : R.drawable.icon_bookmark);

        RelativeLayout photoLayout = (RelativeLayout) findViewById(R.id.org_empinfo_photo_layout);
        profilePhoto = (ImageView) findViewById(R.id.org_empinfo_photo);

        // Sets the photo 3/4 of the profile size above the 4-row line; e.g. rowHeight 160 and a
        // 120 px profile size give 640 - (60 + 30) = 550.
        float photoMarginTop = (float) (rowHeight) * 4 - (getResources().getDimension(R.dimen.profile_layout) / 2f
                + getResources().getDimension(R.dimen.profile_layout) / 4f);

        photoLayout.setY(photoMarginTop);

        backgroundPhoto = (ImageView) findViewById(R.id.emp_bg_image);
        ((Button) findViewById(R.id.org_empinfo_closebtn)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.org_empinfo_profile_mainlayout))
                .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight * 3));
        ((LinearLayout) findViewById(R.id.org_empinfo_profile_deptlayout)).setY(nameMarginTop);
        infoLayout = (LinearLayout) findViewById(R.id.org_emplinfo_infolayout);
        dialogBackground = (RelativeLayout) findViewById(R.id.org_empinfo_dialog_background);
        dialogLayout = (LinearLayout) findViewById(R.id.org_empinfo_dialog);

        backgroundLayout = (RelativeLayout) findViewById(R.id.org_empinfo_backgroundImg);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.org_empinfo_mainlayout);
        LinearLayout mainbtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_btn_mainlayout);
        LinearLayout extensionBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_extension_btn_layout);
        LinearLayout cellphoneBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_cellphone_btn_layout);
        LinearLayout smsBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_sms_btn_layout);
        LinearLayout mailBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_mail_btn_layout);
        LinearLayout saveBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_save_btn_layout);
        LinearLayout profileChangeBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_profile_change_btn_layout);
        LinearLayout BackgroundChangeBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_background_photo_change_btn_layout);
        LinearLayout photoChangeBtnLayout = (LinearLayout) findViewById(R.id.org_empinfo_profile_photo_change_btn_layout);
        LinearLayout.LayoutParams backgroundParameter = new LinearLayout.LayoutParams(mScreenWidth, rowHeight * 4);
        LinearLayout.LayoutParams mainbtnlayoutParmeter = new LinearLayout.LayoutParams(mScreenWidth, rowHeight * 2);

        RelativeLayout dialogTitle = (RelativeLayout) findViewById(R.id.org_empinfo_dialog_title);
        RelativeLayout dialogAlbum = (RelativeLayout) findViewById(R.id.org_empinfo_dialog_album);
        RelativeLayout dialogCamera = (RelativeLayout) findViewById(R.id.org_empinfo_dialog_camera);
        RelativeLayout dialogDefault = (RelativeLayout) findViewById(R.id.org_empinfo_dialog_init);

        backgroundLayout.setLayoutParams(backgroundParameter);
        mainbtnLayout.setLayoutParams(mainbtnlayoutParmeter);
        mainbtnLayout.setGravity(Gravity.CENTER);

        // The own profile shows the three change buttons at a third of the screen width each; any
        // other employee gets the five contact buttons at a quarter each. The set not chosen keeps
        // the visibility it has in the layout.
        if (isOwnProfile) {
            LinearLayout.LayoutParams ownLayoutParams = new LinearLayout.LayoutParams(mScreenWidth / 3, LinearLayout.LayoutParams.MATCH_PARENT);

            profileChangeBtnLayout.setLayoutParams(ownLayoutParams);
            BackgroundChangeBtnLayout.setLayoutParams(ownLayoutParams);
            photoChangeBtnLayout.setLayoutParams(ownLayoutParams);

            profileChangeBtnLayout.setGravity(Gravity.CENTER);
            BackgroundChangeBtnLayout.setGravity(Gravity.CENTER);
            photoChangeBtnLayout.setGravity(Gravity.CENTER);

            profileChangeBtnLayout.setVisibility(View.VISIBLE);
            BackgroundChangeBtnLayout.setVisibility(View.VISIBLE);
            photoChangeBtnLayout.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams BtnLayoutParmeter = new LinearLayout.LayoutParams(mScreenWidth / 4, LinearLayout.LayoutParams.WRAP_CONTENT);

            extensionBtnLayout.setLayoutParams(BtnLayoutParmeter);
            cellphoneBtnLayout.setLayoutParams(BtnLayoutParmeter);
            smsBtnLayout.setLayoutParams(BtnLayoutParmeter);
            mailBtnLayout.setLayoutParams(BtnLayoutParmeter);
            saveBtnLayout.setLayoutParams(BtnLayoutParmeter);

            extensionBtnLayout.setGravity(Gravity.CENTER);
            cellphoneBtnLayout.setGravity(Gravity.CENTER);
            smsBtnLayout.setGravity(Gravity.CENTER);
            mailBtnLayout.setGravity(Gravity.CENTER);
            saveBtnLayout.setGravity(Gravity.CENTER);

            extensionBtnLayout.setVisibility(View.VISIBLE);
            cellphoneBtnLayout.setVisibility(View.VISIBLE);
            smsBtnLayout.setVisibility(View.VISIBLE);
            mailBtnLayout.setVisibility(View.VISIBLE);
            saveBtnLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout.LayoutParams mainBtnLayoutParmeter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight * 5);

        mainLayout.setLayoutParams(mainBtnLayoutParmeter);

        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        // The chooser starts at half the screen height, so it fills the lower part.
        dialogLayout.setY(mScreenHeight / 2);

        // Each chooser row is 54 dp tall; at density 3 that is 162 px.
        LinearLayout.LayoutParams dialogBtnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (54.0f * mDensity));

        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogAlbum.setGravity(Gravity.CENTER_VERTICAL);
        dialogCamera.setGravity(Gravity.CENTER_VERTICAL);
        dialogDefault.setGravity(Gravity.CENTER_VERTICAL);

        dialogTitle.setLayoutParams(dialogBtnParam);
        dialogAlbum.setLayoutParams(dialogBtnParam);
        dialogCamera.setLayoutParams(dialogBtnParam);
        dialogDefault.setLayoutParams(dialogBtnParam);

        bookmarkBtn.setOnClickListener(this);
        extensionBtnLayout.setOnClickListener(this);
        cellphoneBtnLayout.setOnClickListener(this);
        smsBtnLayout.setOnClickListener(this);
        mailBtnLayout.setOnClickListener(this);
        saveBtnLayout.setOnClickListener(this);
        profileChangeBtnLayout.setOnClickListener(this);
        BackgroundChangeBtnLayout.setOnClickListener(this);
        photoChangeBtnLayout.setOnClickListener(this);
        backgroundLayout.setOnClickListener(this);
        // A view keeps only one click listener, so onCreate replaces this one; onClick has no case
        // for the photo id.
        profilePhoto.setOnClickListener(this);
        dialogBackground.setOnClickListener(this);
        dialogAlbum.setOnClickListener(this);
        dialogCamera.setOnClickListener(this);
        dialogDefault.setOnClickListener(this);
    }

    /**
     * Loads the profile photo and the background into their views. For other employees, or when no
     * upload path is recorded, the source is a FileRequest for EmpSeq_<id>.Jpg against the
     * downloadWithInfo endpoint; for the own profile after an upload it is the local file. The
     * profile request uses the photo time as its cache key and sets profileChanged once an image
     * is ready; the background uses the last queried time from LocalDatabase as its key.
     */
    private void loadImages() {
        String fileServerUrl = preferences.getString("FileServiceUrl", "");
        String resource = fileServerUrl + "downloadWithInfo";
        Object source;

        GlideRequests imgReq = ImageLoader.with(this);

        if (empInfo.getId() != UserValues.empSeq || AppConfig.uploadedPhotoPath == null) {
            source = new FileRequest("EmpSeq_" + empInfo.getId() + ".Jpg", "PROFILE", resource);
        } else {
            source = AppConfig.uploadedPhotoPath;
        }

        GlideRequestBuilder<Drawable> loadRequest = imgReq.load(source);

        loadRequest.placeholder(R.drawable.icon_img_none_map);
        // DATA keeps the fetched source bytes in the disk cache, so a repeat request with the same
        // model and key needs no new download.
        loadRequest.diskCacheStrategy(DiskCacheStrategy.DATA);

        if (empInfo.getPhotoTime() != null) {
            // The photo time is the cache key, so a changed time makes Glide load the image
            // again instead of reusing the cached one.
            loadRequest.signature(new ObjectKey(empInfo.getPhotoTime()));
        }

        loadRequest.centerCrop();

        // Returning false from both callbacks lets Glide go on to set the image or the error state
        // itself.
        loadRequest.listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // Marks that a real image is on screen, which enables the full-screen viewer.
                profileChanged = true;
                return false;
            }
        })
                .into(profilePhoto);

        imgReq = ImageLoader.with(this);

        if (empInfo.getId() != UserValues.empSeq || AppConfig.uploadedBackgroundPath == null) {
            source = new FileRequest("EmpSeq_" + empInfo.getId() + ".Jpg", "BACKGROUND", resource);
        } else {
            source = AppConfig.uploadedBackgroundPath;
        }

        loadRequest = imgReq.load(source);
        loadRequest.diskCacheStrategy(DiskCacheStrategy.DATA);

        LocalDatabase localDb = LocalDatabase.getInstance(this);
        String pInfo = localDb.getLastQueriedTime(
                String.valueOf(empInfo.getId())
                , UserValues.dsnBis
                , UserValues.appKey
                , UserValues.companySeq
                , true
        );
        localDb.close();

        // With no recorded time the background request gets no signature and Glide's default key
        // applies.
        if (pInfo != null) {
            loadRequest.signature(new ObjectKey(pInfo));
        }

        loadRequest.into(backgroundPhoto);
    }

    /**
     * The remaining OrgView callbacks have no effect here; only onLoadComplete is acted on.
     */
    @Override
    public void onRequestStart(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestCancel(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestError(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestRetry(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestFinish(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onUpdateComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onSaveComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onDeleteComplete(DataSetContainer.DataSet dataSet) {

    }

    /**
     * Turns the first table of the detail query into rows: each row's MobileColumnName becomes the
     * label and Value the text, in table order.
     */
    @Override
    public void onLoadComplete(DataSetContainer.DataSet dataSet) {
        DataSetHelper.logDataSet(dataSet);
        int rowSize = dataSet.tables.get(0).rows.size();

        Log.i("skTest", "OnReceiveOrgEmpInfoQuery");

        for (int i = 0; i < rowSize; i++) {
            addInfoView(
                    dataSet.tables.get(0).rows.getRow(i).getValueByName("MobileColumnName"),
                    dataSet.tables.get(0).rows.getRow(i).getValueByName("Value")
            );
        }
    }

    /**
     * Handles results from the picker, camera, crop and profile editor. Gallery (0) and crop (2)
     * results upload under EmpSeq_<id>.Jpg with the type from photoType and then close the chooser
     * below; camera (1) starts the crop and returns, and the editor (5) replaces empInfo and
     * returns. Other codes, and any result that is not OK, leave the chooser as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String path;
            String filename;

            switch (requestCode) {
                case 0:
                    filename = "EmpSeq_" + empInfo.getId() + ".Jpg";
                    // A null path ends the case without an upload, but the chooser is still closed
                    // below.
                    path = getPathFromUri(data.getData());
                    if (path == null) break;

                    if (photoType.equals("BACKGROUND")) {
                        uploadPhotoFile(filename, "BACKGROUND", path);
                    } else {
                        uploadPhotoFile(filename, "PROFILE", path);
                    }
                    break;

                case 1:
                    // uCrop crops the capture in place, since source and destination are the same
                    // file URI, and returns with request code 2. Its toolbar, status bar and
                    // active widgets use the app's green.
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(
                            UCropActivity.SCALE
                            , UCropActivity.ROTATE
                            , UCropActivity.ALL
                    );
                    int color = ContextCompat.getColor(this, R.color.color_set_green);
                    options.setToolbarColor(color);
                    options.setStatusBarColor(color);
                    options.setActiveWidgetColor(color);

                    UCrop uCrop = UCrop.of(cameraImageUri, cameraImageUri);
                    uCrop.withOptions(options);
                    uCrop.start(this, 2);
                    return;

                case 2:
                    // The crop output is uploaded with the type chosen when the chooser opened,
                    // restored from saved state if the activity was recreated.
                    path = UCrop.getOutput(data).getPath();
                    filename = "EmpSeq_" + empInfo.getId() + ".Jpg";

                    if (photoType.equals("BACKGROUND")) {
                        uploadPhotoFile(filename, "BACKGROUND", path);
                    } else {
                        uploadPhotoFile(filename, "PROFILE", path);
                    }
                    break;

                case 5:
                    // If the editor returns no EmpInfo, nothing on screen is updated.
                    empInfo = (EmpInfo) data.getSerializableExtra("DTO_Emplist");

                    if (empInfo != null) {
                        if (empInfo.getProfileContent() != null) {
                            ((TextView) findViewById(R.id.org_empinfo_profile)).setText(empInfo.getProfileContent());
                        }
                        loadImages();
                    }
                    return;

                default:
                    return;
            }

            // Reached only from the gallery and crop cases.
            hideDialog();
            dialogBackground.setVisibility(View.INVISIBLE);
            dialogBackground.setClickable(false);
        } else if (resultCode == Activity.RESULT_CANCELED && (requestCode == 0 ||
                requestCode == 1 || requestCode == 2)) {
            Log.e("skTest", "getProfileImage Failure _ Activity Result canceled");
        }
    }

    /**
     * Closes an open chooser first; otherwise finishes with the current EmpInfo attached.
     * RESULT_CANCELED means nothing changed: for the own profile the text equals the starting text
     * and no upload path is recorded, and for others the bookmark matches its starting state. For
     * example, turning a bookmark on and off again returns RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (dialogState == STATE_DIALOG_OPEN) {
            hideDialog();
            dialogState = STATE_IDLE;
        } else {
            Intent intent = new Intent();
            intent.putExtra("DTO_Emplist", empInfo);
            boolean result;

            if (isOwnProfile) {
                result = originalProfile.equals(empInfo.getProfileContent()) && AppConfig.uploadedPhotoPath == null;
            } else {
                result = isBookmarked == (empInfo.getBookmark() == 1);
            }

            if (result) {
                setResult(Activity.RESULT_CANCELED, intent);
            } else {
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
        }
    }

    /**
     * Resumes the action that asked for permission. Code 11 opens the gallery when its single
     * storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 11:

                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openGallery();
                    }
                }
                break;

            case 12:
                if (grantResults.length == 2) {
                    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only
                    // when both camera and storage were granted; one denial gives -1 and two give
                    // -2.
                    if (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches every click registered in initViews by view id; the close button applies the same
     * change test as onBackPressed.
     */
    @Override
    public void onClick(View v) {
        Button bookmarkBtn;
        String result;

        Uri uri;
        Intent intent;
        String uriKey;

        switch (v.getId()) {
            case R.id.org_empinfo_closebtn:
                Intent backIntent = new Intent();
                backIntent.putExtra("DTO_Emplist", empInfo);

                boolean isExit;

                if (isOwnProfile) {
                    isExit = originalProfile.equals(empInfo.getProfileContent()) && AppConfig.uploadedPhotoPath == null;
                } else {
                    isExit = isBookmarked == (empInfo.getBookmark() == 1);
                }

                if (isExit) {
                    setResult(RESULT_CANCELED, backIntent);
                } else {
                    setResult(RESULT_OK, backIntent);
                }

                finish();

                break;

            case R.id.org_empinfo_profile_change_btn_layout:
                intent = new Intent(this, EmpProfileManageActivity.class);
                intent.putExtra("DTO_Emplist", empInfo);

                startActivityForResult(intent, 5);
                break;

            // Dial and SMS open the apps prefilled, without placing a call or sending. A missing
            // or empty number shows a toast built from the field label plus the not-available
            // text.
            case R.id.org_empinfo_extension_btn_layout:
                if (empInfo.getExtension() != null && !empInfo.getExtension().isEmpty()) {
                    uriKey = "tel:" + empInfo.getExtension();
                    uri = Uri.parse(uriKey);

                    intent = new Intent(Intent.ACTION_DIAL, uri);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.org_empinfo_extension_number) + getResources().getString(R.string.org_data_notexist), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.org_empinfo_cellphone_btn_layout:
                Log.i("skTest", "tel");
                if (empInfo.getCellPhone() != null && !empInfo.getCellPhone().isEmpty()) {
                    uriKey = "tel:" + empInfo.getCellPhone();
                    uri = Uri.parse(uriKey);

                    intent = new Intent(Intent.ACTION_DIAL, uri);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.org_empinfo_cellphonenumber) + getResources().getString(R.string.org_data_notexist), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.org_empinfo_sms_btn_layout:
                if (empInfo.getCellPhone() != null && !empInfo.getCellPhone().isEmpty()) {
                    uriKey = "smsto:" + empInfo.getCellPhone();
                    Log.i("skTest", "cellphone sms" + uriKey);
                    uri = Uri.parse(uriKey);

                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.org_empinfo_cellphonenumber) + getResources().getString(R.string.org_data_notexist), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.org_empinfo_mail_btn_layout:
                if (empInfo.getEmail() != null && !empInfo.getEmail().isEmpty()) {
                    uriKey = "mailto:" + empInfo.getEmail();
                    uri = Uri.parse(uriKey);

                    intent = new Intent(Intent.ACTION_SENDTO, uri);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.org_empinfo_mailaddr) + getResources().getString(R.string.org_data_notexist), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.org_empinfo_save_btn_layout:
                Log.i("skTest", "save");

                // Opens the system contact-insert screen with name and cell phone, adding the
                // email when present; it is offered only when a cell phone number exists.
                if (empInfo.getCellPhone() != null && !empInfo.getCellPhone().isEmpty()) {
                    intent = new Intent(Intent.ACTION_INSERT);

                    intent.setTypeAndNormalize(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, empInfo.getName());
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, empInfo.getCellPhone());
                    if (empInfo.getEmail() != null) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, empInfo.getEmail());
                    }

                    startActivity(intent);
                } else {
                    Toast.makeText(this, getResources().getString(R.string.org_empinfo_cellphonenumber) + getResources().getString(R.string.org_data_notexist), Toast.LENGTH_SHORT).show();
                }
                break;

            // Bookmarks are kept in one preference string as tokens ~,<id>-,. Turning on id 42
            // appends ~,42-,; turning it off removes every ~,42-,, so ~,7-,~,42-, becomes ~,7-,.
            // The closing -, keeps id 4 from matching inside ~,42-,.
            case R.id.org_empinfo_bookmarkbtn:
                result = preferences.getString("Bookmark_EmpSeq", "");
                bookmarkBtn = (Button) findViewById(R.id.org_empinfo_bookmarkbtn);

                if (empInfo.getBookmark() == 1) {
                    bookmarkBtn.setBackgroundResource(R.drawable.icon_bookmark);

                    result = result.replace("~," + empInfo.getId() + "-,", "");
                    empInfo.setBookmark(0);
                } else {
                    bookmarkBtn.setBackgroundResource(R.drawable.icon_bookmark_on_1);

                    result = result + "~," + empInfo.getId() + "-,";
                    empInfo.setBookmark(1);
                }
                preferences.putString("Bookmark_EmpSeq", result);
                break;

            case R.id.org_empinfo_profile_photo_change_btn_layout:
                // Records which image the chooser acts on before showing it.
                photoType = "PROFILE";
                dialogState = STATE_DIALOG_OPEN;
                showDialog();
                break;

            case R.id.org_empinfo_background_photo_change_btn_layout:
                photoType = "BACKGROUND";
                dialogState = STATE_DIALOG_OPEN;
                showDialog();
                break;

            case R.id.org_empinfo_dialog_album:
                // Needs storage read access. After an earlier denial, a persistent snackbar links
                // to the app's settings page; otherwise the system prompt is shown with code 11,
                // and its answer reaches onRequestPermissionsResult.
                int albumPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (albumPermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Permission denied earlier : Show rationale and launch permission setting page
                        Snackbar snackbar = Snackbar
                                .make(
                                        dialogBackground,
                                        R.string.storage_permission_info,
                                        Snackbar.LENGTH_INDEFINITE
                                );
                        snackbar.setAction(getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri albumUri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(albumUri);
                                startActivity(intent);
                            }
                        });
                        snackbar.show();
                    } else {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                11
                        );
                    }
                } else {
                    // Permission Granted
                    openGallery();
                }

                break;

            case R.id.org_empinfo_dialog_camera:
                // Needs both camera and storage write access. If either is missing and either was
                // denied before, the snackbar is shown; otherwise both are requested together
                // under code 12.
                int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
                int storagePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (cameraPermission != PackageManager.PERMISSION_GRANTED ||
                        storagePermission != PackageManager.PERMISSION_GRANTED) {

                    boolean cameraPermissionDenied = ActivityCompat
                            .shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);

                    boolean storagePermissionDenied = ActivityCompat
                            .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (cameraPermissionDenied || storagePermissionDenied) {
                        // Permission denied earlier : Show rationale and launch permission setting page
                        Snackbar snackbar = Snackbar
                                .make(
                                        dialogBackground,
                                        R.string.camera_storage_permission_info,
                                        Snackbar.LENGTH_INDEFINITE
                                );
                        snackbar.setAction(getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri cameraUri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(cameraUri);
                                startActivity(intent);
                            }
                        });
                        snackbar.show();
                    } else {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{
                                        android.Manifest.permission.CAMERA,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                12
                        );
                    }
                } else {
                    // Permission Granted
                    openCamera();
                }
                break;

            case R.id.org_empinfo_dialog_init:
                // Deletes the server image for the type chosen when the chooser opened; the screen
                // updates only after the delete callback reports success.
                deleteImage(photoType);
                dialogState = STATE_IDLE;
                hideDialog();
                break;

            case R.id.org_empinfo_dialog_background:
                hideDialog();
                dialogState = STATE_IDLE;
                break;
        }
    }

    /**
     * Keeps the camera file URI and the chosen type, so onActivityResult still has them if the
     * activity is recreated while the camera or crop screen is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraImageUri", cameraImageUri);
        outState.putString("photoType", photoType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored first, so a pending camera or crop result finds it.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            photoType = savedInstanceState.getString("photoType");
        }
        setContentView(R.layout.org_empinfo);

        preferences = new PrefStore(this);
        empInfo = (EmpInfo) getIntent().getSerializableExtra("DTO_Emplist");
        isOwnProfile = empInfo.getId() == UserValues.empSeq;

        // A stored bookmark token overrides the passed-in flag and turns it on; without a token
        // the flag stays as it came.
        if (preferences.getString("Bookmark_EmpSeq", "").contains("~," + empInfo.getId() + "-,")) {
            empInfo.setBookmark(1);
        }

        isBookmarked = empInfo.getBookmark() == 1;

        if (empInfo.getProfileContent() != null) {
            originalProfile = empInfo.getProfileContent();
        } else {
            originalProfile = "";
        }

        // initViews must run first, because loadImages writes into the views it finds and the
        // presenter's rows go into infoLayout.
        initViews();
        new OrgPresenter(this, this).load(UserValues.companySeq, empInfo.getId());
        loadImages();

        // Replaces the listener set in initViews: tapping the photo opens a full-screen viewer,
        // but only after a profile image has loaded.
        profilePhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!profileChanged)
                    return;

                String fileServerUrl = preferences.getString("FileServiceUrl", "");
                String resource = fileServerUrl + "downloadWithInfo";

                final Dialog dialog = new Dialog(EmpInfoActivity.this, R.style.FullDialogTheme);

                final Button closeBtn = new Button(EmpInfoActivity.this);
                FrameLayout frame = new FrameLayout(EmpInfoActivity.this);
                frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                closeBtn.setBackgroundResource(R.drawable.icon_cancel);

                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                final PhotoView photoView = new PhotoView(EmpInfoActivity.this);
                // The placeholder is shown cropped and not zoomable; once the real image is ready
                // it switches to fit-center with zoom enabled.
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photoView.getIPhotoViewImplementation().setZoomable(false);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A tap outside or the back key also dismisses the viewer.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);

                Object source;
                GlideRequests imgReq = ImageLoader.with(EmpInfoActivity.this);

                // Uses the same source and photo-time key as loadImages, so Glide can answer from
                // its cache.
                if (empInfo.getId() != UserValues.empSeq || AppConfig.uploadedPhotoPath == null) {
                    source = new FileRequest("EmpSeq_" + empInfo.getId() + ".Jpg", "PROFILE", resource);
                } else {
                    source = AppConfig.uploadedPhotoPath;
                }

                GlideRequestBuilder<Drawable> loadRequest = imgReq.load(source);

                loadRequest.placeholder(R.drawable.icon_img_none_map);
                loadRequest.diskCacheStrategy(DiskCacheStrategy.DATA);

                if (empInfo.getPhotoTime() != null) {
                    loadRequest.signature(new ObjectKey(empInfo.getPhotoTime()));
                }

                loadRequest.listener(
                        new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                photoView.getIPhotoViewImplementation().setZoomable(true);

                                return false;
                            }
                        })
                        .into(photoView);

                frame.addView(photoView);

                // The close button is a square of the configured size in the frame's default
                // top-left corner.
                int buttonWidth = (int) getResources().getDimension(R.dimen.close_btn_height_width);
                frame.addView(closeBtn, new FrameLayout.LayoutParams(buttonWidth, buttonWidth));

                dialog.setContentView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                dialog.show();
            }
        });
    }
}
