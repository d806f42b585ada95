/*
 * Edits one employee's profile and how its photos are shown. Photos come from two paths. The album
 * path (request 0) turns the picked content URI into a file path and uploads it. The camera path
 * (request 1) writes to a temp file, crops that file in place (request 2), then uploads it. A
 * profile upload is followed by a thumbnail upload, and resetting the profile photo deletes the
 * profile file and then the thumbnail. Uploads and deletes record local paths in static AppConfig
 * fields and call OrgPresenter.refresh. loadProfileImage and the full-screen viewer read those
 * fields to choose a local or remote source.
 */
package kr.co.lanleto.companity.org.list;

import android.Manifest;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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

import app.upload.UploadResult;
import app.dataset.DataSetContainer.DataSet;
import app.dataset2.PrefStore;
import app.login.OrgPresenter;
import app.login.OrgPresenter.OrgView;
import app.session.UserValues;
import service.FileTransfer;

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
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.photoview.PhotoView;
import kr.co.lanleto.companity.common.AppUtils;

/**
 * Shows one employee's profile text and photo and lets the user edit the description or replace or
 * reset the profile or background photo. The OrgView callbacks are empty because this activity is
 * only passed to OrgPresenter so that refresh() can be called. The possibly updated employee goes
 * back to the caller under "DTO_Emplist".
 */
public class EmpProfileManageActivity extends Activity implements OnClickListener, OrgView {
    /**
     * The mode is modeEdit only while the photo menu is open; onBackPressed uses it to decide
     * between closing the menu and finishing the activity.
     */
    private final static int  modeIdle = 0, modeEdit = 1;
    private int               mode = modeIdle;
    /**
     * These sizes start in dp (thumbSize, rowHeight) and are multiplied by the screen density in
     * initViews; profileTextWidth and moreIconSize are also set there.
     */
    private static int        thumbSize = 120, profileTextWidth, moreIconSize, rowHeight = 45;
    /**
     * Either "PROFILE" or "BACKGROUND", set by the button that opened the photo menu; it picks the
     * menu title, the upload type and the delete type, and is kept across recreation in
     * onSaveInstanceState.
     */
    private String            photoType;
    private TextView          profileText;
    /**
     * Read from the launching intent in onCreate and returned to the caller on back;
     * onActivityResult updates its profile content in place.
     */
    private EmpInfo          employee;
    private ImageView         profileImage;
    RelativeLayout            dialogBackground;
    LinearLayout              dialogLayout;
    private ProgressDialog    progressDialog;
    private boolean           pending;
    private Uri               cameraUri;
    private final Handler     handler = new Handler() {
        public void handleMessage(Message msg) {
            pending = false;
        }
    };
    /**
     * Becomes true once Glide has delivered the profile image or after an upload; the tap on the
     * photo opens the full-screen viewer only when it is true.
     */
    private boolean            imageLoaded = false;

    @Override
    public void onRequestStart(DataSet response) { }

    @Override
    public void onRequestRetry(DataSet response) { }

    @Override
    public void onLoadComplete(DataSet response) { }

    @Override
    public void onRequestFinish(DataSet response) { }

    @Override
    public void onRequestCancel(DataSet response) { }

    @Override
    public void onUpdateComplete(DataSet response) { }

    @Override
    public void onDeleteComplete(DataSet response) { }

    @Override
    public void onSaveComplete(DataSet response) { }

    @Override
    public void onRequestError(DataSet response) { }

    /**
     * Resolves a MediaStore content URI to a file path through its DATA column. Returns null when
     * the query yields no cursor, no row or no such column, and the cursor is closed on every
     * path.
     */
    private String getFilePath(Uri gets){
        String[] data = {MediaStore.Images.Media.DATA};
        Cursor c = getContentResolver().query(gets, data, null, null, null);
        if (c == null) return null;
        try {
            if (!c.moveToFirst()) return null;
            int column_index = c.getColumnIndex(data[0]);
            if (column_index < 0) return null;
            return c.getString(column_index);
        } finally {
            c.close();
        }
    }

    /**
     * Relies on dialogLayout, which is only assigned in showDialog, so this must only run after
     * the menu has been shown once.
     */
    private void hideDialog() {
        dialogBackground.setVisibility(View.GONE);
        dialogLayout.setVisibility(View.GONE);
    }

    /**
     * Deletes one server copy of this employee's photo. The type chooses the server folder; no
     * folder is added for an unknown type. On success a PROFILE delete chains into a THUMB delete.
     * The THUMB step clears the stored photo path, refreshes with true and reloads the image,
     * while a BACKGROUND delete clears the background path and refreshes with false. A failed
     * delete does nothing further.
     */
    private void deleteImage(final String type) {
        FileTransfer.TransferListener listener = new FileTransfer.TransferListener() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    if(type.equals("PROFILE")) {
                        deleteImage("THUMB");
                    }else if(type.equals("BACKGROUND")){
                        AppConfig.uploadedBackgroundPath = "";
                        new OrgPresenter(EmpProfileManageActivity.this, EmpProfileManageActivity.this).refresh(false);
                    }else if(type.equals("THUMB")){
                        AppConfig.uploadedPhotoPath = "";
                        new OrgPresenter(EmpProfileManageActivity.this, EmpProfileManageActivity.this).refresh(true);
                        imageLoaded = false;
                        loadProfileImage();
                    }
                }
            }

            @Override
            public void onCompleteWithPath(boolean success, String fileName, String path) { }

            @Override
            public void onUploadResult(UploadResult res) { }
        };
        FileTransfer task = new FileTransfer(this, listener);

        String uploadApi = "delete";
        // the server expects the path with escaped backslashes
        String serverUrl = UserValues.fileServerDir.replace("\\", "\\\\");
        if (type.equals("PROFILE")) {
            serverUrl += "\\\\Org\\\\Profile\\\\";
        } else if (type.equals("BACKGROUND")) {
            serverUrl += "\\\\Org\\\\Background\\\\";
        } else if (type.equals("THUMB")) {
            serverUrl += "\\\\Org\\\\Thumbnail\\\\";
        }
        // The file name is the same for all three types; only the folder tells the profile,
        // background and thumbnail copies apart.
        String filename = "EmpSeq_" + employee.getId() + ".Jpg";
        serverUrl += filename;
        // The endpoint is the stored FileServiceUrl preference with "delete" appended.
        uploadApi = new PrefStore(EmpProfileManageActivity.this).getString("FileServiceUrl", "") + uploadApi;
        task.delete(uploadApi, filename, serverUrl);
    }

    /**
     * Uploads a local image and reacts by the type echoed back in path2. For PROFILE the new file
     * is shown at once, the presenter is refreshed and a thumbnail is built. Its callback then
     * uploads the thumbnail as THUMB, so the profile copy always goes first. BACKGROUND success
     * records the path and refreshes with false. Any other result, including failure, only hides
     * the progress.
     */
    private void uploadImage(final String fileName, final String type, final String filePath) {
        PhotoUploader uploader = new PhotoUploader(EmpProfileManageActivity.this, new PhotoUploader.UploadListener() {
            @Override
            public void onUploadResult(boolean success, final String fileName, String path2) {
                if (success && path2.equals("PROFILE")) {
                    imageLoaded = true;
                    // Shows the local file right away instead of waiting for the server, and
                    // imageLoaded is set so the full-screen viewer can open it.
                    GlideRequestBuilder<Drawable> requestBuilder = ImageLoader.with(profileImage).load(filePath);
                    requestBuilder.centerCrop();
                    requestBuilder.into(profileImage);
                    new OrgPresenter(EmpProfileManageActivity.this, EmpProfileManageActivity.this).refresh(true);
                    CompletionCallback callback = new CompletionCallback() {
                        @Override
                        public void onComplete() {
                            // The thumbnail is read back from Download/MobileERP/Org/ThumbNail
                            // under external storage, using the same file name as the profile
                            // photo.
                            String filePath2 = Environment.getExternalStorageDirectory().toString() + File.separator + "Download/MobileERP/Org/ThumbNail" + File.separator + fileName;
                            uploadImage(fileName, "THUMB", filePath2);
                        }
                    };
                    AppUtils.loadThumbnail(fileName, filePath, callback, EmpProfileManageActivity.this);
                    // Stores the local path so that later loads of the signed-in user's own photo
                    // use this file instead of downloading it.
                    AppConfig.uploadedPhotoPath = filePath;
                } else if (success && path2.equals("BACKGROUND")) {
                    AppConfig.uploadedBackgroundPath = filePath;
                    new OrgPresenter(EmpProfileManageActivity.this, EmpProfileManageActivity.this).refresh(false);
                    // The PROFILE branch does not hide the progress; the dialog stays up through
                    // the thumbnail upload, whose own result reaches the final else and hides it.
                    hideProgress();
                }else {
                    hideProgress();
                }
            }
        });

        // showProgress creates a dialog only when none exists, so the nested thumbnail upload
        // reuses the spinner already shown.
        showProgress();
        uploader.uploadPhoto(fileName, type, filePath);
    }

    private void initViews(){
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        final float scale = getResources().getDisplayMetrics().density;
        // Computed but not used further in this method.
        int profileMenuHeight = displayHeight/13;
        moreIconSize = (int)getResources().getDimension(R.dimen.organization_list_profile_more_icon_width_height);
        // The text column takes the screen width minus the more-icon size, e.g. 1080 px wide with
        // a 96 px icon gives 984 px.
        profileTextWidth = displayWidth - moreIconSize;
        thumbSize *= scale;
        rowHeight *= scale;

        RelativeLayout editProfile = (RelativeLayout)findViewById(R.id.org_profile_update_btn_lo);
        RelativeLayout editProfileBackground = (RelativeLayout)findViewById(R.id.org_profile_update_background_btn_lo);
        RelativeLayout profileTextLayout = (RelativeLayout)findViewById(R.id.org_profile_profiletv_lo);
        RelativeLayout editProfilePhoto = (RelativeLayout)findViewById(R.id.org_profile_update_profile_photo_btn_lo);
        profileText = (TextView)findViewById(R.id.org_profile_profiletv);
        profileImage = (ImageView)findViewById(R.id.org_profile_photo);
        dialogBackground = (RelativeLayout)findViewById(R.id.org_profile_dialog_background);

        Button backBtn = (Button)findViewById(R.id.org_profile_backbutton);
        Button editBtn = (Button)findViewById(R.id.org_profile_update_btn);
        Button editPhotoBtn = (Button)findViewById(R.id.org_profile_update_profile_photo_btn);
        Button editBackgroundBtn = (Button)findViewById(R.id.org_profile_update_background_btn);

        // The row layouts and their inner buttons share one listener, and onClick treats each pair
        // as the same action.
        editProfile.setOnClickListener(this);
        editProfileBackground.setOnClickListener(this);
        editProfilePhoto.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        editPhotoBtn.setOnClickListener(this);
        editBackgroundBtn.setOnClickListener(this);
        profileTextLayout.setLayoutParams(new RelativeLayout.LayoutParams((profileTextWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the photo menu (album, camera, reset) over a clickable backdrop; tapping the backdrop
     * closes it. The layout is placed at half the screen height, and each row is 54 dp high, e.g.
     * 162 px at density 3.
     */
    private void showDialog() {
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        final float scale = getResources().getDisplayMetrics().density;
        // These half sizes are computed but not used further here.
        int profileMenuHalfHeight = displayHeight/(6*2);
        int profileMenuHalfWidth = displayWidth/8;

        dialogBackground.setOnClickListener(this);
        dialogBackground.setVisibility(View.VISIBLE);

        // Assigned here, not in initViews, so hideDialog depends on this having run.
        dialogLayout = (LinearLayout)findViewById(R.id.org_profile_dialog);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setY(displayHeight /2);
        dialogLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(54*scale));

        RelativeLayout dialogTitle = (RelativeLayout)findViewById(R.id.org_profile_dialog_title);
        RelativeLayout dialogAlbum = (RelativeLayout)findViewById(R.id.org_profile_dialog_album);
        RelativeLayout dialogCamera = (RelativeLayout)findViewById(R.id.org_profile_dialog_camera);
        RelativeLayout dialogInit = (RelativeLayout)findViewById(R.id.org_profile_dialog_init);

        dialogTitle.setGravity(Gravity.CENTER_VERTICAL);
        dialogAlbum.setGravity(Gravity.CENTER_VERTICAL);
        dialogCamera.setGravity(Gravity.CENTER_VERTICAL);
        dialogInit.setGravity(Gravity.CENTER_VERTICAL);

        dialogTitle.setLayoutParams(params);
        dialogAlbum.setLayoutParams(params);
        dialogCamera.setLayoutParams(params);
        dialogInit.setLayoutParams(params);

        dialogAlbum.setOnClickListener(this);
        dialogCamera.setOnClickListener(this);
        dialogInit.setOnClickListener(this);

        TextView dialogTitleTv = (TextView)dialogTitle.findViewById(R.id.org_profile_title_tv);
        dialogTitleTv.setText(photoType.equals("PROFILE")?R.string.org_empinfo_dialog_profilephoto:R.string.org_profile_background_photo);
    }

    /**
     * Closes the menu and opens the gallery picker; the chosen image comes back to
     * onActivityResult as request 0.
     */
    private void pickFromAlbum() {
        mode = modeIdle;
        hideDialog();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 0);
    }

    /**
     * Clears Download/MobileERP/Org/Temp, creates an empty tmp_<millis>.JPEG there and asks the
     * camera to write into it (request 1). The camera gets a FileProvider URI whose authority is
     * the package name plus ".provider", while cameraUri keeps the plain file URI for the crop and
     * upload steps.
     */
    private void takePhoto() {
        mode = modeIdle;
        hideDialog();

        File[] tmpFiles;
        String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".JPEG";

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "Download/MobileERP/Org/Temp");


        if(!dir.exists())
            dir.mkdirs();

        // clear previous temporary captures
        tmpFiles = dir.listFiles();

        // Removing older captures keeps only the current temp file in the folder.
        for (File tmpFile : tmpFiles) {
            tmpFile.delete();
        }

        File file = new File(root, "Download/MobileERP/Org/Temp" + File.separator + fileName);

        try {
            // If creating the file fails, the exception is printed and the camera is not started,
            // leaving cameraUri as it was.
            file.createNewFile();
            cameraUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(EmpProfileManageActivity.this, getApplicationContext().getPackageName() + ".provider", file));
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a non-cancelable dialog holding only a centred LoadingView; repeated calls while it
     * is shown do nothing.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.SpinnerTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // set progress animation
            FrameLayout layout = new FrameLayout(this);
            LoadingView av = new LoadingView(this);
            int size = (int) getResources().getDimension(R.dimen.loading_anim_size);
            av.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            layout.addView(av);
            progressDialog.setContentView(layout);
            av.startAnimation();
        }
    }

    /**
     * Clearing the field lets the next showProgress build a fresh dialog.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Loads the profile photo into profileImage and returns the download endpoint (FileServiceUrl
     * plus "downloadWithInfo") so the full-screen viewer can request the same file.
     */
    private String loadProfileImage() {
        String fileService = new PrefStore(this).getString("FileServiceUrl", "");
        fileService += "downloadWithInfo";
        GlideRequests request = ImageLoader.with(this);
        Object fileInfo;
        // the signed-in user's own photo is loaded from the locally stored path when available
        if (employee.getId() == UserValues.empSeq &&
                AppConfig.uploadedPhotoPath != null) {
            fileInfo = AppConfig.uploadedPhotoPath;
        }
        else {
            fileInfo = new FileRequest("EmpSeq_" + employee.getId() + ".Jpg", "PROFILE", fileService);
        }
        // DATA caching stores the fetched source bytes, and the photo-time signature below changes
        // the cache key whenever the employee's photo time changes, so a replaced photo is fetched
        // again.
        GlideRequestBuilder<Drawable> builder = request.load(fileInfo);
        builder.placeholder(R.drawable.icon_img_none_map);
        builder.diskCacheStrategy(DiskCacheStrategy.DATA);
        if (employee.getPhotoTime() != null)
            builder.signature(new ObjectKey(employee.getPhotoTime()));
        builder.centerCrop();
        builder.listener(new RequestListener() {
                             @Override
                             public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) {
                                 return false;
                             }

                             @Override
                             public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                 // Returning false lets Glide still place the image into the view;
                                 // the listener only records that loading succeeded.
                                 imageLoaded = true;
                                 return false;
                             }
                         })
                .into(profileImage);
        return fileService;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:{
                    // A missing extra leaves both the shown text and the employee unchanged.
                    String updateContent = data.getStringExtra("ProfileContent");
                    if(updateContent != null){
                        profileText.setText(updateContent);
                        employee.setProfileContent(updateContent);
                    }
                    break;
                }
                case 2:
                {
                    // The crop wrote its output over the camera file, so the same path now holds
                    // the cropped image.
                    String filePath = cameraUri.getPath();
                    String fileName = "EmpSeq_" + employee.getId() + ".Jpg";

                    // Any photoType other than BACKGROUND is uploaded as the profile photo.
                    if(photoType.equals("BACKGROUND")) {
                        uploadImage(fileName, "BACKGROUND", filePath);
                    }else {
                        uploadImage(fileName, "PROFILE", filePath);
                    }
                    break;
                }
                case 1: {
                    UCrop.Options options = new UCrop.Options();
                    options.setAllowedGestures(1, 2, 3);
                    int color = ContextCompat.getColor(this, R.color.color_set_green);
                    options.setToolbarColor(color);
                    options.setStatusBarColor(color);
                    options.setActiveWidgetColor(color);

                    // Source and destination are the same URI, so the crop replaces the captured
                    // file; its result returns as request 2.
                    UCrop ucrop = UCrop.of(cameraUri, cameraUri);
                    ucrop.withOptions(options);
                    ucrop.start(this, 2);
                    break;
                }
                case 0: {
                    String fileName = "EmpSeq_" + employee.getId() + ".Jpg";
                    // When the picked URI cannot be resolved to a file path, nothing is uploaded.
                    String filePath = getFilePath(data.getData());
                    if (filePath == null) break;

                    if(photoType.equals("BACKGROUND")) {
                        uploadImage(fileName, "BACKGROUND", filePath);
                    }else {
                        uploadImage(fileName, "PROFILE", filePath);
                    }
                    break;
                }
            }
        }else if(resultCode == Activity.RESULT_CANCELED && (requestCode == 1 || requestCode == 0 || requestCode == 2)){
            Log.e("skTest", "getProfileImage Failure _ Activity Result canceled");
        }
    }

    @Override
    public void onBackPressed() {
        if(mode == modeIdle) {
            Intent intent = new Intent();
            intent.putExtra("DTO_Emplist", employee);
            setResult(RESULT_OK, intent);
            finish();
        }
        if(mode == modeEdit){
            hideDialog();
            mode = modeIdle;
        }
    }

    @Override
    public void onClick(View v) {
        // Set only when a permission rationale is needed; it then offers a shortcut to this app's
        // system settings.
        Snackbar snackbar = null;
        switch (v.getId()){
            case R.id.org_profile_backbutton: {
                Intent intent = new Intent();
                intent.putExtra("DTO_Emplist", employee);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.org_profile_update_profile_photo_btn_lo:
            case R.id.org_profile_update_profile_photo_btn:
            {
                mode = modeEdit;
                photoType = "PROFILE";
                showDialog();
                break;
            }
            case R.id.org_profile_update_background_btn_lo:
            case R.id.org_profile_update_background_btn:
            {
                Log.i("skTest", "update_background_btn");
                mode = modeEdit;
                photoType = "BACKGROUND";
                showDialog();
                break;
            }
            case R.id.org_profile_update_btn_lo:
            case R.id.org_profile_update_btn: {
                // The current text is passed to ProfileEditActivity, and its result comes back as
                // request 3.
                Intent intent = new Intent(this, ProfileEditActivity.class);
                intent.putExtra("ProfileContent", employee.getProfileContent());
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.org_profile_dialog_background: {
                mode = modeIdle;
                hideDialog();
                break;
            }
            case R.id.org_profile_dialog_camera:{
                // The camera needs both camera and write-storage permission. If either is missing,
                // a rationale snackbar is shown or both are requested under code 12, and
                // onRequestPermissionsResult then calls takePhoto.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    boolean request1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    boolean request2 =  ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (request1 || request2) {
                        snackbar = Snackbar.make(dialogBackground, R.string.camera_storage_permission_info, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        snackbar.show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
                    }
                } else {
                    takePhoto();
                }
                break;
            }
            case R.id.org_profile_dialog_album:{
                // Reading the gallery needs read-storage permission; a missing grant is requested
                // under code 11, which leads back to pickFromAlbum.
                if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    boolean request = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (request) {
                        snackbar = Snackbar.make(dialogBackground, R.string.storage_permission_info, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
                        snackbar.show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
                    }
                }else {
                    pickFromAlbum();
                }
                break;
            }
            case R.id.org_profile_dialog_init:{
                // Uses the photoType of the open menu, so reset deletes the profile photo and its
                // thumbnail, or the background photo.
                deleteImage(photoType);
                mode = modeIdle;
                hideDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
            photoType = savedInstanceState.getString("photoType");
        }
        setContentView(R.layout.org_emp_profile_manage);

        initViews();


        // Must be read before loadProfileImage(), which uses the employee id and photo time.
        employee = (EmpInfo)getIntent().getSerializableExtra("DTO_Emplist");

        // An empty or missing description shows the default prompt text instead.
        if(employee.getProfileContent() != null && !employee.getProfileContent().isEmpty())
            profileText.setText(employee.getProfileContent().toString());
        else
            profileText.setText(getResources().getString(R.string.org_profile_ment));

        // This runs after employee is set, since the load uses its id and photo time.
        final String url = loadProfileImage();

        profileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer opens only after the photo has loaded or been uploaded, so it never
                // shows just the placeholder.
                if(!imageLoaded) return;
                final Dialog dialog = new Dialog(EmpProfileManageActivity.this, R.style.FullDialogTheme);
                Button closeBtn = new Button(EmpProfileManageActivity.this);
                FrameLayout layout = new FrameLayout(EmpProfileManageActivity.this);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                closeBtn.setBackgroundResource(R.drawable.icon_back);

                FrameLayout.LayoutParams params;
                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                PhotoView photoView = new PhotoView(EmpProfileManageActivity.this);
                // The placeholder is first shown unscaled and not zoomable; the listener below
                // switches to FIT_CENTER and enables zoom once the real image arrives.
                photoView.setScaleType(ImageView.ScaleType.CENTER);
                photoView.getIPhotoViewImplementation().setZoomable(false);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                GlideRequests request = ImageLoader.with(EmpProfileManageActivity.this);
                Object fileInfo;
                // The source is chosen the same way as in loadProfileImage and with the same
                // signature, so the full-size request can use the cached source data.
                if (employee.getId() == UserValues.empSeq &&
                        AppConfig.uploadedPhotoPath != null) {
                    fileInfo = AppConfig.uploadedPhotoPath;
                }
                else {
                    fileInfo = new FileRequest("EmpSeq_" + employee.getId() + ".Jpg", "PROFILE", url);
                }
                GlideRequestBuilder<Drawable> builder = request.load(fileInfo);
                builder.placeholder(R.drawable.icon_img_none_map);
                // load in the original size
                builder.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
                builder.diskCacheStrategy(DiskCacheStrategy.DATA);
                if (employee.getPhotoTime() != null)
                    builder.signature(new ObjectKey(employee.getPhotoTime()));
                builder.listener(new RequestListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target target, boolean b) { return false; }
                    @Override
                    public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        photoView.getIPhotoViewImplementation().setZoomable(true);
                        return false;
                    }
                }).into(photoView);

                layout.addView(photoView);
                int size = (int)getResources().getDimension(R.dimen.close_btn_height_width);
                params = new FrameLayout.LayoutParams(size, size);
                // Added after the photo view, so the close button is drawn on top, at the frame's
                // default top-start corner.
                layout.addView(closeBtn, params);
                dialog.setContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                dialog.show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
        outState.putString("photoType", photoType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 11:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromAlbum();
                }
                break;
            }
            case 12: {
                // Each grant result is 0 (granted) or -1 (denied), so a sum of 0 over both entries
                // means both were granted; e.g. 0 + -1 = -1, and the camera does not start.
                if (grantResults.length == 2 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
            }
        }
    }
}
