/*
 * Shows a company's background photos in a three-column grid and lets the user add photos from a
 * gallery picker or delete their own photos. Server list, save and delete queries all return
 * through a callback to refreshPhotos, which rebuilds photoItems, passes the URL list to the
 * PhotoListListener and re-enables the picker. Uploads count pending files and call saveBackground
 * once the last result arrives. Deletes start one file delete per selected path, shrink
 * selectedPaths as each completes, and send the database update when it empties. refreshPhotos
 * calls the listener without a null check, so setListener must be called before the first query
 * returns.
 */
package kr.co.lanleto.companity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import app.upload.UploadResult;
import app.session.UserValues;
import service.FileTransfer;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.r0.ResultListener;
import kr.co.lanleto.companity.org.WindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class CompanityPhotoFragment extends Fragment implements BackPressHandler {

    /**
     * One grid cell: url is the server file name and the item's identity, and locked is true for
     * photos the current employee created (set in refreshPhotos) or just uploaded.
     */
    public class PhotoItem {
        private String url;
        private boolean locked;
        private String uploader;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSelected(boolean selected) {

        }

        public String getUploader() {
            return uploader;
        }

        public void setUploader(String uploader) {
            this.uploader = uploader;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        /**
         * Equality compares only url, which lets deletePhoto find a listed item with
         * photoItems.indexOf using a temporary item that carries just the path.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            return getUrl().equals(((PhotoItem)obj).url);
        }
    }

    /**
     * Holds the fragment's own photoItems list by reference, so every change the fragment makes to
     * that list must be followed by a notify call here.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private ArrayList<PhotoItem> items;
        public PhotoAdapter(ArrayList<PhotoItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item,parent,false);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            PhotoItem item = items.get(position);

            // The image URL is built from the file service URL, the stored file name and the same
            // Companity folder segment that uploadPhotos and deletePhoto use.
            ImageLoader
                    .with(holder.photoImage.getContext())
                    .load(WindowUtils.buildDownloadUrl(AppConstants.fileServiceUrl,item.getUrl(), "\\\\Companity\\\\"))
                    .into(holder.photoImage);

            // 포토아이템의 선택 여부 확인.
            if (selectedPaths.indexOf(item.getUrl()) != -1) {
                // The mark follows selectedPaths, and the click handler calls notifyItemChanged
                // after toggling, so the cell rebinds with the new state.
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);
            }

            // Own (locked) photos hide the lock icon and uploader name, while other users' photos
            // show both, and only locked items react to clicks.
            if (item.locked) {
                holder.itemView.findViewById(R.id.locked_img).setVisibility(View.GONE);
                holder.uploaderName.setVisibility(View.GONE);
            }
            else {
                holder.itemView.findViewById(R.id.locked_img).setVisibility(View.VISIBLE);
                holder.uploaderName.setVisibility(View.VISIBLE);
            }

            holder.uploaderName.setText(item.getUploader());
        }

        // 포토뷰홀더 클래스
        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoImage; // 이미지
            View selectedMark; // 선택 마크
            TextView uploaderName; // 업로더 이름
            public PhotoViewHolder(@NonNull View itemView) {
                super(itemView);
                photoImage = (ImageView)itemView.findViewById(R.id.photoItem);
                selectedMark = (View)itemView.findViewById(R.id.selected_pic);
                uploaderName = (TextView)itemView.findViewById(R.id.uploader_name);

                // The listener is attached once per holder, and getAdapterPosition is read at
                // click time, so it points at the current item even after inserts or removals
                // shifted positions.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 클릭을 통해 선택 기능 지정
                        // locked 가 true 인 아이템만 선택할 수 있음.
                        if (items.get(getAdapterPosition()).locked == true) {
                            String path = items.get(getAdapterPosition()).getUrl();
                            if (selectedPaths.contains(path)) {
                                selectedPaths.remove(path);
                            } else {
                                selectedPaths.add(path);
                            }

                            // 삭제 버튼 활성화 처리
                            deleteButton.setEnabled(selectedPaths.size() > 0);
                            // 사진 추가버튼 비활성화 처리
                            pickerButton.setEnabled(selectedPaths.size() == 0);

                            PhotoAdapter.this.notifyItemChanged(getAdapterPosition());
                        }

                    }
                });
            }
        }
    }


    /**
     * Receives the full list of photo URLs each time refreshPhotos rebuilds the grid from a server
     * result.
     */
    public interface PhotoListListener {
        void onPhotosChanged(ArrayList<String> paths);
    }

    /**
     * Server urls of photos marked for deletion. Each entry is removed as its delete completes, and
     * the database update runs only when this list becomes empty.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>(); // 선택한 이미지 패스 리스트

    private RecyclerView photoRecycler;
    private PhotoAdapter photoAdapter;
    /**
     * Shared with photoAdapter; refreshPhotos refills it in server order, and each finished upload
     * inserts its item at index 0.
     */
    private ArrayList<PhotoItem> photoItems;

    private PhotoListListener listener;
    private ProgressDialog progressDialog;
    private View deleteButton; //후에 이미지를 삭제하기 위한 삭제 버튼
    private View pickerButton; // 갤러리에서 가져오기 위한 버튼
    /**
     * uploadPhotos recreates this for each batch, and saveBackground sends every name in it.
     */
    private ArrayList<String> uploadedUrls; // 업로드 된 이미지들의 주소가 저장될 URL
    /**
     * Holds one Attachment/MediaURL element per path being deleted; a failed delete cuts its
     * element out, so only successfully deleted paths reach the database query.
     */
    private StringBuilder deleteXml; // 삭제기능 수행 시 만들어지는 XML

    public CompanityPhotoFragment() {
    }

    @Override
    public void onDestroyView() {
        // Switches back to the transparent status bar that onCreateView replaced with a light one.
        WindowUtils.setTransparentStatusBar(getActivity(),getActivity().findViewById(R.id.addcreate));
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WindowUtils.setLightStatusBar(getActivity(), container);

        // 뷰 만들기
        View view = inflater.inflate(R.layout.fragment_companity_photo_editor,container,false);

        // Before API 23 (M) the status bar strip in the layout gets a tinted background instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            view.findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));// Light color
        }

        // Created before the adapter, so the adapter and the fragment share this one list.
        photoItems = new ArrayList<PhotoItem>();

        // 프로그레서 만들기
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until refreshPhotos or an empty upload or delete
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // 모바일 쿼리 수행을 위한 콜백
        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                refreshPhotos(dataSet);
            }
        };

        // 회사 ID를 기본으로 Parameter 입력
        ArrayList<String> parms = new ArrayList<String>();
        parms.add(AppConstants.companySeq);

        // 쿼리서버에서 처리하기 위한 MobileQuery 실행
        MobileQuery query = new MobileQuery(getActivity(),callback,0, null);
        // The only parameter is the company sequence, and refreshPhotos reads the MediaURL,
        // CreatedBy and UserName columns of the first table in the result.
        query.sendListQuery("_SCAMobile_GetCompanyBackgroundImages",parms,true);

        // 리스트를 보여줄 리사이클러 처리
        photoRecycler = (RecyclerView)view.findViewById(R.id.photoreg_recycler);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),3); // 3열 그리드
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setReverseLayout(false);
        // Position 0 spans all three columns. With seven items, item 0 fills the first row and
        // items 1–3 and 4–6 fill the next two, so a freshly uploaded photo appears full-width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    // 첫 항목은 한 줄 전체를 차지
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        photoRecycler.setLayoutManager(layoutManager);

        photoAdapter = new PhotoAdapter(photoItems);
        photoRecycler.setAdapter(photoAdapter);

        // 현재 프레그먼트 닫기
        view.findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        deleteButton = view.findViewById(R.id.delete_image); // 백그라운드 사진 삭제 버튼
        pickerButton = view.findViewById(R.id.image_picker); // 갤러리에서 사진 선택 버튼

        // 초기화 시 삭제버튼은 비활성화
        deleteButton.setEnabled(false);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 이미지를 선택하기 위해 Media Picker 실행
                Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
                intent.putExtra("isSingleSelect", false); // 사진 다중선택을 위한 intent Extra지정
                intent.putExtra("isImagePicker",true);
                // onActivityResult does not check this request code; any result carrying data
                // starts an upload.
                startActivityForResult(intent, 77); // onActivityResult를 통한 결과값 호출
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MessageBox msgBox = new MessageBox(getActivity());
                ResultListener result = new ResultListener() {
                    @Override
                    public void onResult(int msgResult) {
                        // A result of 1 is the confirm choice. For each selected path, a file
                        // delete starts and a matching XML element is appended to deleteXml.
                        if (msgResult == 1) {
                            // 확인을 클릭한 경우 사진 삭제를 요청함.
                            deleteXml = new StringBuilder();
                            progressDialog.show();
                            progressDialog.setMessage(getString(R.string.file_deleting));
                            // The maximum is the number of selected paths, and each delete
                            // completion sets progress to the number still remaining.
                            progressDialog.setMax(selectedPaths.size());
                            for (int i = 0; i < selectedPaths.size(); i++) {
                                deletePhoto(selectedPaths.get(i));

                                deleteXml.append("<Attachment>");
                                deleteXml.append("<MediaURL>");
                                deleteXml.append(selectedPaths.get(i));
                                deleteXml.append("</MediaURL>");
                                deleteXml.append("</Attachment>");
                            }
                        }
                    }
                };

                // The confirmation text is formatted with the number of selected photos.
                msgBox.setMessage(getString(R.string.delete_cmpty_bg, String.valueOf(selectedPaths.size())));
                msgBox.setResultListener(result);
                msgBox.setType("MsgBoxTypeConfirmCancel");
                msgBox.setCancelable(false);
                msgBox.show(getActivity());
            }
        });


        return view;
    }

    // 모바일 미디어 픽커를 통한 onActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // The picker returns the chosen local file paths as a serializable list under the
            // PhotoPath key.
            ArrayList<String> paths = (ArrayList<String>)data.getSerializableExtra("PhotoPath");
            photoAdapter.notifyDataSetChanged();
            uploadPhotos(paths);
        }
    }

    public void setListener(PhotoListListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads each existing local file under a unique server name. Results arrive through
     * onUploadResult, and the last one triggers saveBackground. When no file exists, it dismisses
     * the dialog and closes the fragment instead.
     */
    void uploadPhotos(ArrayList<String> paths) {
        uploadedUrls = new ArrayList<String>();
        progressDialog.show();

        // 전송할 파일 개수 처리
        int[] needToUpload = {0};
        progressDialog.setMessage(getString(R.string.uploading));
        FileTransfer fileTransfer = new FileTransfer(getActivity(), new FileTransfer.TransferListener() {
            @Override
            public void onComplete(boolean success) {

            }

            @Override
            public void onCompleteWithPath(boolean success, String msg, String key) {

            }

            @Override
            public void onUploadResult(UploadResult result) {

                needToUpload[0]--;
                // Progress shows the number of uploads still pending, not the number finished.
                progressDialog.setProgress(needToUpload[0]);
                // A null result counts as finished but adds nothing and shows a toast, so failed
                // files are simply left out of the save.
                if (result != null) {
                    uploadedUrls.add(result.getRealFileName());

                    PhotoItem item = new PhotoItem();
                    item.setUrl(result.getRealFileName());
                    item.setLocked(true);
                    item.setSelected(false);

                    // Inserted at the top so it lands in the full-width first cell that
                    // saveBackground scrolls to.
                    photoItems.add(0,item);
                    photoAdapter.notifyItemInserted(0);
                }
                else {
                    Toast.makeText(getActivity(), R.string.attachment_missing, Toast.LENGTH_SHORT).show();
                }

                // Only the last result reaches zero. If every upload failed, uploadedUrls is empty
                // and the save query gets an empty XML string.
                if (needToUpload[0] == 0) {
                    saveBackground();
                }
            }
        });

        // 데이터 전송 시작
        for (int i = 0; i < paths.size(); i++) {
            File file = new File(paths.get(i));
            if (file.exists()) {
                // The name is the employee sequence, an underscore, the current epoch milliseconds
                // and the original file name, e.g. employee 15, time 1234 and a.jpg give
                // 15_1234a.jpg, so repeated picks of one file do not collide.
                String fileName = UserValues.empSeq + "_" + String.valueOf(new Date().getTime()) + file.getName();
                // Each single backslash in the server directory becomes two, matching the doubled
                // backslashes in the Companity segment appended after it.
                String server = UserValues.fileServerDir.replace("\\","\\\\"); //Master 경로의 역슬래시를 이중으로 바꾼다.

                needToUpload[0]++;
                fileTransfer.upload(AppConstants.fileServiceUrl + "upload", server + "\\\\Companity\\\\" + fileName, file.getAbsolutePath());

            }
        }

        // The maximum can only be known after the loop has counted the existing files.
        progressDialog.setMax(needToUpload[0]);
        if (needToUpload[0] == 0){
            progressDialog.dismiss();
            onBackPressed();
        }
    }


    /**
     * Deletes one server file, whose completion updates the selection, the list and deleteXml. The
     * completion that empties selectedPaths sends the database delete query, or resets the buttons
     * when every delete failed.
     */
    void deletePhoto(String serverPath) {
        // 선택한 개별 아이템에 대해 삭제하는 기능.
        FileTransfer.TransferListener listener = new FileTransfer.TransferListener()
        {
            @Override
            public void onCompleteWithPath(boolean isSuccess, String fileName, String result)
            {
            }

            @Override
            public void onUploadResult(UploadResult result)
            {
            }

            // A failed delete drops the path from the selection and the XML, and leaves the item listed.
            @Override
            public void onComplete(boolean isSuccess) {

                // 삭제 성공 시 리스트에서 해당 항목 제거 처리
                if (isSuccess) {
                    // 선택된 이미지 리스트인지 확인함.
                    int selectedItemIndex = selectedPaths.indexOf(serverPath);

                    // A temporary item carrying only the url is enough for indexOf, because equals
                    // compares url alone.
                    PhotoItem temp = new PhotoItem();
                    temp.setUrl(serverPath); // equals는 url을 비교함.

                    // 선택된 이미지 리스트에서 제거
                    selectedPaths.remove(selectedItemIndex);

                    // 포토 아이템 리스트에서의 항목 인덱스 받아오기
                    int itemIndex = photoItems.indexOf(temp);

                    // 포토 아이템에서 제거
                    photoItems.remove(itemIndex);

                    photoAdapter.notifyItemRemoved(itemIndex);
                    progressDialog.setProgress(selectedPaths.size());
                    // Disabled after each success; the reset or refresh that follows the final
                    // completion decides the buttons' next state.
                    deleteButton.setEnabled(false);
                } else {
                    selectedPaths.remove(serverPath);
                    String entry = "<Attachment><MediaURL>" + serverPath + "</MediaURL></Attachment>";
                    int entryIndex = deleteXml.indexOf(entry);
                    if (entryIndex != -1) {
                        deleteXml.delete(entryIndex, entryIndex + entry.length());
                    }
                    progressDialog.setProgress(selectedPaths.size());
                }

                // Only the completion that empties selectedPaths sends the database update,
                // carrying the XML for every deleted path.
                if (selectedPaths.size() == 0) {
                    // An empty deleteXml means every delete failed, so the UI is reset locally and
                    // no query is sent.
                    if (deleteXml.length() == 0) {
                        progressDialog.dismiss();
                        photoAdapter.notifyDataSetChanged();
                        deleteButton.setEnabled(false);
                        pickerButton.setEnabled(true);
                        return;
                    }
                    progressDialog.setMessage(getString(R.string.updating_database));

                    MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
                        @Override
                        public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                            refreshPhotos(dataSet);
                        }
                    };

                    // 회사 배경화면 삭제를 위한 Parameter
                    ArrayList<String> params = new ArrayList<String>();
                    // Parameter order is company sequence, employee sequence, then the Attachment
                    // XML of the deleted paths.
                    params.add(AppConstants.companySeq);
                    params.add(AppConstants.empSeq);
                    params.add(deleteXml.toString());

                    MobileQuery query = new MobileQuery(getActivity(),callback,0,null);
                    query.sendListQuery("_SCAMobile_DeleteCompanyBackground",params,true);
                }
            }
        };


        FileTransfer task = new FileTransfer(getActivity(), listener);
        String path = UserValues.fileServerDir.replace("\\", "\\\\"); //Master 경로의 역슬래시를 이중으로 바꾼다.
        task.delete(AppConstants.fileServiceUrl + "delete", serverPath, path + "\\\\Companity\\\\" + serverPath);
    }

    /**
     * Rebuilds the whole grid from the first result table, dismissing the progress dialog first.
     * Each item is locked when its CreatedBy equals the current employee sequence. It then reports
     * all URLs to the listener and re-enables the picker.
     */
    void refreshPhotos(DataSetContainer.DataSet dataSet) {
        progressDialog.dismiss();

        photoItems.clear();
        photoAdapter.notifyDataSetChanged();

        ArrayList<String> uris = new ArrayList<String>();
        for (DataSetContainer.DataRow row : dataSet.tables.get(0).rows) {
            PhotoItem item = new PhotoItem();
            item.setUrl(row.getValueByName("MediaURL"));
            item.setLocked(row.getValueByName("CreatedBy").equals(AppConstants.empSeq));
            item.setUploader(row.getValueByName("UserName"));

            photoItems.add(item);

            // The URLs are collected in server row order, the same order as photoItems.
            uris.add(item.url); // 불러온 URI 리스트
        }

        photoAdapter.notifyDataSetChanged();
        listener.onPhotosChanged(uris);

        pickerButton.setEnabled(true); // 갤러리 Picker 활성화


    }

    @Override
    public boolean onBackPressed() {

        // The isAdded check keeps a repeated back press after removal from touching views or the
        // fragment manager.
        if (isAdded()) {

            View statusBar =getView().findViewById(R.id.statusBarSub);
            statusBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));// Light color
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_bottom
                    , R.animator.push_to_bottom
                    , R.animator.slide_from_bottom
                    , R.animator.push_to_bottom);
            transaction.remove(this);
            transaction.commit();


        }
        // Always reports the back press as handled, even when the fragment was not added.
        return true;
    }

    /**
     * Sends the names in uploadedUrls to the server as Attachment XML together with the company
     * and employee sequences. The reply goes to refreshPhotos, which replaces the locally inserted
     * items with the server list.
     */
    void saveBackground() {
        photoRecycler.smoothScrollToPosition(0);
        progressDialog.setMessage(getString(R.string.uploading));

        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                refreshPhotos(dataSet);
            }
        };

        // 회사 배경화면 저장을 위한 Parameter
        ArrayList<String> params = new ArrayList<String>();
        params.add(AppConstants.companySeq);
        params.add(AppConstants.empSeq);

        // 사진들의 URL
        StringBuilder pathBuilder = new StringBuilder();
        // For names a and b this builds
        // <Attachment><MediaURL>a</MediaURL></Attachment><Attachment><MediaURL>b</MediaURL></Attachment>.
        for (int i = 0; i < uploadedUrls.size();i++) {
            pathBuilder.append("<Attachment>");
            pathBuilder.append("<MediaURL>");
            pathBuilder.append(uploadedUrls.get(i));
            pathBuilder.append("</MediaURL>");
            pathBuilder.append("</Attachment>");
        }

        params.add(pathBuilder.toString());

        MobileQuery query = new MobileQuery(getActivity(),callback,0,null);
        query.sendListQuery("_SCAMobile_SaveCompanyBackground",params,true);
    }
}
