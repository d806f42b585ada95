/*
 * Lets the user pick photos or videos from a three-column grid and returns the chosen paths to the
 * caller. It runs in one of two modes: across all albums (pickerMode 1) or inside the single album
 * passed as the "AlbumDetails" extra (pickerMode 2). onCreate reads the intent and applies the
 * preference theme. It then either builds the adapter at once for the given album or goes through
 * checkPermissions, which builds it only after storage read permission is granted. The camera tile
 * checks camera and write permissions, creates a DCIM file and starts capture. onActivityResult
 * then returns the captured path, deletes the file, or takes over the selection returned under
 * request code 16.
 */
package kr.co.lanleto.companity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.lanleto.companity.body.Album;

public class MediaPickerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private PhotoPickerAdapter adapter;
    private RecyclerView recyclerView;

    private View rootView;
    /**
     * Absolute path of the file last prepared for camera capture. It is saved in
     * onSaveInstanceState and restored in onCreate, so onActivityResult can still find the file if
     * the activity is recreated while the camera app runs.
     */
    private String outputPath;
    /**
     * In mode 1 this is a new empty list; in mode 2 it is the list from the "PhotoPath" extra. The
     * same list object is handed to the adapter, and okClick and onActivityResult read it.
     */
    private ArrayList<String> selectedPaths;
    private SharedPreferences preferences;

    private boolean singleSelect;
    private boolean imagePicker;
    /**
     * Set to 1 when no album extra is given and to 2 when one album is shown; okClick and
     * onBackPressed branch on it.
     */
    int pickerMode;

    /**
     * Assigned only in checkPermissions, once read permission is held.
     */
    private PhotoPickerAdapter.CameraClickListener permissionListener;

    /**
     * Starts capture with request code 2, but only when some app resolves the intent and
     * createVideoUri succeeds; an IOException is swallowed and nothing starts.
     */
    private void startVideoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the video should go
            Uri photoURI = null;
            try {
                photoURI = createVideoUri();
            } catch (IOException ignored) {
            }

            if (photoURI != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takeVideoIntent, 2);
            }
        }
    }

    private void applyTheme() {
        // Values 1 to 6 of "colorSet" select a theme; 2, a missing key and any other value all
        // fall to GreenTheme. This runs before setContentView in onCreate because a theme set
        // after inflation does not restyle views already built.
        switch (preferences.getInt("colorSet", 2)) {
            case 1:
                setTheme(R.style.OrangeTheme);
                break;
            case 2:
            default:
                setTheme(R.style.GreenTheme);
                break;
            case 3:
                setTheme(R.style.LightGreenTheme);
                break;
            case 4:
                setTheme(R.style.LightBlueTheme);
                break;
            case 5:
                setTheme(R.style.BlueTheme);
                break;
            case 6:
                setTheme(R.style.StrongOrangeTheme);
                break;
        }
    }

    private Uri createImageUri() throws IOException {
        // The prefix is "JPEG_" plus the time to the second. createTempFile adds random digits
        // before ".jpg" and creates the empty file on disk, so two shots in the same second still
        // get different names.
        String photoName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File images = File.createTempFile(photoName, ".jpg", storageDir);
        outputPath = images.getAbsolutePath();
        // The authority is the package name plus ".provider" and has to match the FileProvider
        // declared for the app; the camera app writes through this URI.
        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", images);
    }

    private Uri createVideoUri() throws IOException {
        // Unlike createImageUri, this only names the file and does not create it, so the path
        // depends on the timestamp alone.
        String photoName = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File video = new File(storageDir, photoName + ".mp4");
        outputPath = video.getAbsolutePath();
        return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", video);
    }

    private void checkPermissions() {
        // Without read permission, this method either shows the settings rationale or requests the
        // permission; with it granted, it wires up the camera listener and the album adapter.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                Snackbar snackbar = Snackbar.make(rootView, R.string.storage_permission_info, Snackbar.LENGTH_INDEFINITE);
                // Choosing OK opens this app's system settings page and finishes the picker; the
                // grid is never built on this path.
                snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                        // destroying activity
                        finish();
                    }
                });
                snackbar.show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        12);
            }
        } else {
            // Capture needs both CAMERA and WRITE_EXTERNAL_STORAGE. The rationale is decided by
            // CAMERA alone, and otherwise both are requested together under code 14, which
            // onRequestPermissionsResult handles.
            permissionListener = new PhotoPickerAdapter.CameraClickListener() {
                @Override
                public void onCameraClick() {
                    int hasCameraPermission = ContextCompat.checkSelfPermission(MediaPickerActivity.this, Manifest.permission.CAMERA);
                    int hasWriteStoragePermission = ContextCompat.checkSelfPermission(MediaPickerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                        if (imagePicker) {
                            startImageCapture();
                        } else {
                            startVideoCapture();
                        }
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(MediaPickerActivity.this, Manifest.permission.CAMERA)) {
                        Snackbar snackbar = Snackbar.make(rootView, R.string.camera_permission_info, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                                // destroying activity
                                finish();
                            }
                        });
                        snackbar.show();
                    } else {
                        ActivityCompat.requestPermissions(MediaPickerActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
                    }
                }
            };

            // Albums come from AlbumLoader for images or videos depending on imagePicker, and the
            // mode is passed as the literal 1.
            adapter = new PhotoPickerAdapter(MediaPickerActivity.this, AlbumLoader.loadAlbums(this, imagePicker), permissionListener, singleSelect, imagePicker, 1, selectedPaths);

            recyclerView.setAdapter(adapter);
        }
    }

    private void startImageCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            Uri photoURI = null;
            try {
                photoURI = createImageUri();
            } catch (IOException ignored) {
            }

            // Continue only if the File was successfully created
            if (photoURI != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    }

    /**
     * Routes through onBackPressed so that a mode-2 picker still returns its selection when
     * cancelled.
     */
    public void cancelClick(View v) {
        onBackPressed();
    }

    public void okClick(View v) {
        // Mode 2 always sets a result, even with an empty selection. Mode 1 sets one only when
        // something is selected; otherwise the caller receives the default RESULT_CANCELED.
        if (pickerMode == 2 || (pickerMode == 1 && selectedPaths.size() > 0)) {
            Intent data = new Intent();
            if (selectedPaths.size() > 0) {
                if (adapter.isImagePicker()) {
                    // A single-select image picker sends one String, while multi-select sends the
                    // whole ArrayList under the same key, so the caller must expect the type that
                    // matches its request. Videos always send the adapter's first selected path.
                    if (adapter.isSingleSelect()) {
                        data.putExtra("PhotoPath", selectedPaths.get(0));
                    } else {
                        data.putExtra("PhotoPath", selectedPaths);
                    }
                } else {
                    data.putExtra("VideoPath", adapter.getSelectedPaths().get(0));
                }
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 16 expects a "PhotoPath" list and, on cancel, a "Count" int, the same extras
        // onBackPressed puts in mode 2.
        if (requestCode == 16) {
            Intent result = new Intent();
            Serializable paths = data.getSerializableExtra("PhotoPath");
            if (paths != null) {
                // The existing list is cleared and refilled rather than replaced, so the object
                // the adapter holds stays the same.
                selectedPaths.clear();
                selectedPaths.addAll((Collection<String>) paths);
            }
            // In single-select, any selection finishes at once with its first path. With nothing
            // selected, the activity finishes only on RESULT_OK, so a cancel keeps this screen
            // open.
            if (singleSelect) {
                if (selectedPaths.size() > 0) {
                    result.putExtra("PhotoPath", selectedPaths.get(0));
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    if (resultCode == RESULT_OK)
                        finish();
                }
            } else {

                if (resultCode == RESULT_OK) {
                    if (selectedPaths.size() > 0) {
                        result.putExtra("PhotoPath", selectedPaths);
                        setResult(RESULT_OK, result);
                    }
                    finish();
                } else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                    int pos = adapter.getSelectedPosition();
                    int count = data.getIntExtra("Count", 0);
                    adapter.getAlbums().get(pos).setSelectedCount(count);
                    adapter.setSelectedPosition(pos + 1);
                }
            }
        } else {
            // All other request codes use the capture file named by outputPath, which may have
            // been restored from saved state.
            File tempFile = new File(outputPath);
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    // Scanning registers the new file with the media store so that galleries list
                    // it.
                    MediaScannerConnection.scanFile(this, new String[]{tempFile.getAbsolutePath()}, null, null);
                    Intent result = new Intent();
                    if (singleSelect) {
                        // The shape matches okClick: a bare String for single-select, a
                        // one-element list otherwise.
                        result.putExtra("PhotoPath", outputPath);
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(outputPath);
                        result.putExtra("PhotoPath", list);
                    }
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    // Otherwise, delete the temporary image file
                    if (tempFile.exists()) {
                        // The file is deleted and rescanned so that the media store drops any
                        // entry for it; createTempFile had already created an empty image file.
                        tempFile.delete();
                        MediaScannerConnection.scanFile(this, new String[]{tempFile.getAbsolutePath()}, null, null);
                    }
                }
            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    Intent result = new Intent();
                    result.putExtra("VideoPath", outputPath);
                    MediaScannerConnection.scanFile(this, new String[]{tempFile.getAbsolutePath()}, null, null);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    // Otherwise, delete the temporary video file
                    if (tempFile.exists()) {
                        tempFile.delete();
                        MediaScannerConnection.scanFile(this, new String[]{tempFile.getAbsolutePath()}, null, null);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In mode 2 the current selection goes back with RESULT_CANCELED. For images this includes
        // the selected count of album 0, the only album in this mode; this is the shape the
        // code-16 branch of onActivityResult reads.
        if (pickerMode == 2) {
            Intent data = new Intent();
            if (adapter.isImagePicker()) {
                data.putExtra("PhotoPath", adapter.getSelectedPaths());
                data.putExtra("Count", adapter.getAlbums().get(0).getSelectedCount());
            } else if (adapter.getSelectedPaths().size() > 0) {
                data.putExtra("VideoPath", adapter.getSelectedPaths().get(0));
            }
            setResult(RESULT_CANCELED, data);
        }
        // Clears the transition name that onCreate set to the album's bucket id. Single-select
        // finishes immediately; otherwise finishAfterTransition lets a shared-element exit
        // transition run.
        androidx.core.view.ViewCompat.setTransitionName(recyclerView, "");
        if (singleSelect) finish();
        else finishAfterTransition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("outputPath", outputPath);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            outputPath = savedInstanceState.getString("outputPath");
        }

        preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        applyTheme();

        setContentView(R.layout.companity_activity_photo_picker);
        rootView = findViewById(R.id.picker);

        recyclerView = findViewById(R.id.photoRecyclerView);
        // Three columns, scrolling vertically, not reversed.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        Album album = (Album) getIntent().getSerializableExtra("AlbumDetails");
        TextView title = findViewById(R.id.toolbar_heading);

        singleSelect = getIntent().getBooleanExtra("isSingleSelect", true);
        imagePicker = getIntent().getBooleanExtra("isImagePicker", true);

        // The presence of the album extra alone decides the mode. In mode 2 the permission check
        // is skipped and the adapter receives permissionListener before it has been assigned.
        if (album != null) {
            pickerMode = 2;
            ((ImageView) findViewById(R.id.close_fragment)).setImageResource(R.drawable.icon_back_board);
            selectedPaths = (ArrayList<String>) getIntent().getSerializableExtra("PhotoPath");
            ArrayList<Album> albumArrayList = new ArrayList<>();
            albumArrayList.add(album);
            adapter = new PhotoPickerAdapter(this, albumArrayList, permissionListener, singleSelect, imagePicker, pickerMode, selectedPaths);
            recyclerView.setAdapter(adapter);
            title.setText(album.getName());
            // The bucket id becomes the grid's transition name for the shared-element entry.
            androidx.core.view.ViewCompat.setTransitionName(recyclerView, album.getBucketId());

        } else {
            pickerMode = 1;
            selectedPaths = new ArrayList<>();
            title.setText(getString(imagePicker ? R.string.photo_all : R.string.video_all));
            checkPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Code 12 is the storage read request from checkPermissions. On grant,
            // checkPermissions runs again and this time builds the grid; an empty result array
            // means the request was cancelled and is treated as a denial.
            case 12:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    // permission denied, destroying activity
                    finish();
                }
                break;
            case 14:
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // both are granted: 0 + 0 = 0 passes, while 0 + -1 = -1 fails. A denial starts
                // nothing and leaves the picker open.
                if (grantResults.length == 2
                        && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (imagePicker) {
                        startImageCapture();
                    } else {
                        startVideoCapture();
                    }
                }
                break;
        }
    }
}
