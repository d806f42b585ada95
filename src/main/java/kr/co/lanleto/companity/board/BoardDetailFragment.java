/*
 * Shows one board post in a fragment and lets the user open its attachments. setBoardItem must
 * supply the post before onCreateView, which fills the title, category, body and author/date line.
 * When the post's file sequence is not "0", it also asks AttachFileManager for the attachment rows
 * and appends them to the list the adapter reads. Tapping a row opens a decrypted copy under
 * cache/Temp, or first decrypts a copy found directly under cache, or else fetches a download
 * session once and downloads the file while a full-screen dialog shows. Decrypted files are
 * removed in onDestroyView unless the view is only being rebuilt for a configuration change.
 */
package kr.co.lanleto.companity.board;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DecodeFormat;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.login.AttachFileManager;
import app.dataset.DataSetContainer;
import service.SoapClient;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.model.board.AttachmentItem;
import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.common.DecryptFileTask;

public class BoardDetailFragment extends Fragment
{
    /**
     * Kept as fields because the attachment callback reveals them and updates the count after
     * onCreateView has returned.
     */
    private TextView attachmentLabel, attachmentCount;
    private BoardItem boardItem;
    private RecyclerView attachmentList;
    private AttachmentAdapter attachmentAdapter;
    /**
     * Shared by reference with AttachmentAdapter, so rows appended by loadAttachments appear after
     * notifyDataSetChanged without handing the adapter a new list.
     */
    private ArrayList<AttachmentItem> attachments = new ArrayList<>();
    /**
     * Download session returned by queryConstAttach; once set, later downloads in this fragment
     * skip that first request and call publishFile directly.
     */
    private DataSetContainer.DataSet session = null;
    /**
     * Holds the most recent AttachFileManager; each query or download replaces it.
     */
    private AttachFileManager request;
    /**
     * Progress dialog built by showDownloadDialog and cancelled by the download callback; every
     * download creates a new Dialog and replaces this reference.
     */
    Dialog fileDialog;

    /**
     * Deletes the decrypted copies under cache/Temp. They are kept only while
     * isChangingConfigurations() is true and isRemoving() is false, so a configuration change does not
     * force a second decryption.
     */
    @Override
    public void onDestroyView()
    {
        // Deleting Temp removes the decrypted copies and the files the download callback opens
        // from there, so after the fragment is removed the next tap has to decrypt or download
        // again.
        if (!getActivity().isChangingConfigurations() || isRemoving())
            AppUtils.deleteRecursive(new File(getActivity().getCacheDir(), "Temp"));
        super.onDestroyView();
    }

    /**
     * Builds the detail view from boardItem, which must already be set through setBoardItem; with
     * a null boardItem the getFileSeq call below throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View inflate = inflater.inflate(R.layout.activity_menu_board_detail, container, false);
        TextView boardCatagory = inflate.findViewById(R.id.board_catagory_txt);
        TextView boardDetailTitle = inflate.findViewById(R.id.board_detail_title);
        TextView boardDetailUserAndDateTxt = inflate.findViewById(R.id.board_detail_user_and_date_txt);
        TextView boardUserBody = inflate.findViewById(R.id.board_detail_body);

        attachmentLabel = inflate.findViewById(R.id.tv_attachment);
        attachmentCount = inflate.findViewById(R.id.tv_attachment_count);
        attachmentList = inflate.findViewById(R.id.attachment_list);

        // 첨부파일 리스트와 어댑터
        attachmentAdapter = new AttachmentAdapter(attachments);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        attachmentList.setLayoutManager(llm);
        attachmentList.setItemAnimator(new DefaultItemAnimator());

        // Both stay hidden until the attachment query returns, so a post whose file sequence is
        // "0" never shows the heading.
        attachmentLabel.setVisibility(View.GONE);
        attachmentCount.setVisibility(View.GONE);

        // 첨부파일 리스트의 사이즈 고정, 스크롤
        if (attachments.size() > 4)
        {
            // Only when more than four attachments are already held as the view is built does the
            // list get the fixed maximum height from resources and scroll inside it; otherwise it
            // keeps the layout's own height.
            ViewGroup.LayoutParams attachmentListParams = attachmentList.getLayoutParams();
            attachmentListParams.height = (int) getResources().getDimension(R.dimen.board_detail_recycler_view_max_height);
            attachmentList.setLayoutParams(attachmentListParams);
        }

        attachmentList.setAdapter(attachmentAdapter);

        attachmentLabel.setText("Attachments");
        // The count is the number followed by a space; loadAttachments rewrites it after the query
        // returns.
        attachmentCount.setText(attachments.size() + " ");

        // 폰트 컬러 설정
        attachmentLabel.setTextColor(getResources().getColor(R.color.light_gray));
        attachmentCount.setTextColor(getResources().getColor(R.color.black));
        // The category text follows the current theme's theme_color attribute instead of a fixed
        // colour.
        boardCatagory.setTextColor(AppUtils.resolveAttribute2(getActivity(), R.attr.theme_color));

        // 닫기 버튼
        inflate.findViewById(R.id.board_detail_close_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removing the fragment makes isRemoving() true, so onDestroyView then deletes the
                // decrypted files.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(BoardDetailFragment.this);
                transaction.commit();
            }
        });
        // Any value other than "0" starts the attachment query.
        if (!"0".equals(boardItem.getFileSeq()))
            loadAttachments(boardItem.getFileSeq());
        // 등록 일시
        String beg = boardItem.getBegDateTime();
        // Parses the server timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS and reprints only
        // the day as yyyy.MM.dd, after the user name and three spaces.
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        SimpleDateFormat transFormatDate = new SimpleDateFormat("yyyy.MM.dd");
        try
        {
            Date date = transFormat.parse(beg);
            boardDetailUserAndDateTxt.setText(boardItem.getUserName() + "   " + transFormatDate.format(date));
        }
        catch (ParseException e)
        {
            // On a parse failure the user/date line keeps its layout text, so the author name is
            // not shown either; the rest of the view is still filled.
            e.printStackTrace();
        }
        // 게시물 분류
        boardCatagory.setText(boardItem.getCategoryName());
        boardDetailTitle.setText(boardItem.getTitle());
        boardUserBody.setText(boardItem.getBody());
        return inflate;
    }

    /**
     * Queries the attachment rows for fileSeq and appends one AttachmentItem per row of the table
     * named Query; the result arrives through the listener after onCreateView has returned.
     */
    private void loadAttachments(String fileSeq)
    {
        // 첨부파일 목록 정보 가져오기
        AttachFileManager.AttachListener attachListener = new AttachFileManager.AttachListener()
        {
            @Override
            public void onAttachResult(boolean error, DataSetContainer.DataSet resultObj)
            {
                // 첨부파일 목록 정보
                DataSetContainer.DataTable table = resultObj.tables.getTableByName("Query");
                int workingTagIndex = table.indexOfColumn("WorkingTag");
                int attachFileSeqIndex = table.indexOfColumn("AttachFileSeq");
                int attachFileNoIndex = table.indexOfColumn("AttachFileNo");
                int isRepFileIndex = table.indexOfColumn("IsRepFile");
                int filePathIndex = table.indexOfColumn("FilePath");
                int fileNameIndex = table.indexOfColumn("FileName");
                int realFilePathIndex = table.indexOfColumn("RealFilePath");
                int realFileNameIndex = table.indexOfColumn("RealFileName");
                int fileExtIndex = table.indexOfColumn("FileExt");
                int fileSizeIndex = table.indexOfColumn("FileSize");
                int constSeqIndex = table.indexOfColumn("AttachFileConstSeq");
                int remarkIndex = table.indexOfColumn("Remark");
                int fileUploadDateTimeIndex = table.indexOfColumn("FileUploadDateTime");
                for (DataSetContainer.DataRow row : table.rows)
                {
                    // Rows are appended to the existing list; each call adds its rows after any
                    // already held.
                    attachments.add(new AttachmentItem(row.values[workingTagIndex], row.values[attachFileSeqIndex], row.values[attachFileNoIndex], row.values[isRepFileIndex], row.values[filePathIndex], row.values[fileNameIndex],
                            row.values[realFilePathIndex], row.values[realFileNameIndex], row.values[fileExtIndex], row.values[fileSizeIndex], row.values[constSeqIndex], row.values[remarkIndex], row.values[fileUploadDateTimeIndex]));
                }
                // The heading and count appear only now, and the count is rewritten from the list
                // size, so three rows show "3 ".
                attachmentLabel.setVisibility(View.VISIBLE);
                attachmentCount.setVisibility(View.VISIBLE);
                attachmentAdapter.notifyDataSetChanged();
                attachmentCount.setText(attachments.size() + " ");
                // 첨부파일 목록 정보 가져 오기 e
            }

            @Override
            public void onAttachResultWithPath(boolean error, DataSetContainer.DataSet resultObj, String filePath, String fileName)
            {
            }
        };

        // onError changes nothing in the view.
        SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener()
        {
            @Override
            public void onError(boolean error)
            {
            }
        };
        request = new AttachFileManager(getActivity(), attachListener, 0, errorListener);
        request.queryAttach(fileSeq);
    }


    /**
     * Binds AttachmentItem rows to the attachment_list layout with a single view type; its list is
     * the fragment's attachments list.
     */
    class AttachmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        private List<AttachmentItem> items;

        public AttachmentAdapter(List<AttachmentItem> aItems)
        {
            items = aItems;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_list, parent, false);
            return new AttachmentViewHolder(v);
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder
        {

            public final TextView attachmentName;
            public final TextView attachmentSize;

            public AttachmentViewHolder(View v)
            {
                super(v);
                attachmentName = v.findViewById(R.id.attachment_name);
                attachmentSize = v.findViewById(R.id.attachment_size);

                ImageView iv_attachment = v.findViewById(R.id.iv_icon_attachment);

                //폰트 컬러
                attachmentName.setTextColor(getResources().getColor(R.color.black));

            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            final AttachmentViewHolder viewHolder = (AttachmentViewHolder) holder;
            final AttachmentItem item = items.get(position);

            viewHolder.attachmentName.setText(item.getFileName());
            // Size is whole kilobytes by integer division: a FileSize of 5000 shows 4KB, and
            // anything under 1024 shows 0KB. FileSize must parse as an int, or parseInt throws
            // NumberFormatException.
            viewHolder.attachmentSize.setText(Integer.parseInt(item.getFileSize()) / 1024 + "KB");

            // The listener is set on every bind and captures this position's item, so a recycled
            // row opens the file it currently shows.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Two candidate paths are built: the decrypted copy under cache/Temp and the
                    // copy directly under cache. FilePath's backslashes become the platform
                    // separator and it is appended to the directory string as is, so FilePath
                    // "\Board\Files" gives <cache>/Temp/Board/Files/<FileName>.
                    File cacheDir = getActivity().getCacheDir();
                    File file = new File(cacheDir + File.separator + "Temp"
                            + item.getFilePath().replace("\\", File.separator), item.getFileName());
                    File cachedFile = new File(cacheDir + item.getFilePath().replace("\\", File.separator), item.getFileName());
                    // If FilePath or FileName resolves outside those folders, for example through
                    // ".." segments, the tap does nothing.
                    if (!isInsideFolder(new File(cacheDir, "Temp"), file) || !isInsideFolder(cacheDir, cachedFile))
                        return;
                    // 복호화된 캐시파일이 있는 경우 바로 실행
                    if (file.exists())
                        openFile(file);
                    else
                    {
                        // 복호화된 파일이 없으나 파일은 있는 경우
                        file = new File(cacheDir + item.getFilePath().replace("\\", File.separator), item.getFileName());
                        if (file.exists())
                        {
                            // 파일 복호화
                            DecryptFileTask decryptFileTask = new DecryptFileTask(getContext(), new DecryptFileTask.DecryptListener()
                            {
                                @Override
                                public void onDone(boolean success)
                                {
                                    // Decryption finishes later and the fragment may have been
                                    // removed by then; openFile needs the activity, so it runs
                                    // only while the fragment is added.
                                    if (success && isAdded())
                                    {
                                        File file = new File(cacheDir + File.separator + "Temp"
                                                + item.getFilePath().replace("\\", File.separator), item.getFileName());
                                        openFile(file);
                                    }
                                }
                            });
                            // Arguments go as FileName, then FilePath; onDone rebuilds the Temp
                            // path from the same FilePath, so it opens the file at that path.
                            decryptFileTask.execute(new String[]{item.getFileName(), item.getFilePath()});
                        }
                        else
                        {
                            // 파일 다운로드해서 보여줌
                            downloadAttachment(item.getConstSeq(), item.getAttachSeq(), item.getAttachNo(),
                                    item.getFilePath(), item.getRemark(), item.getFileName(), item.getUploadDate());
                        }
                    }
                }
            });
        }
    }

    // 첨부파일 열기
    public void openFile(File file)
    {
        // getUriForFile needs the file to lie under a path configured for the packageName +
        // ".provider" authority, or it throws IllegalArgumentException. The intent carries only
        // the content URI, with no MIME type, and grants the receiving app read and write access.
        Uri fileUri = FileProvider.getUriForFile(getActivity(), getContext().getPackageName() + ".provider", file);
        Intent showFile = new Intent(Intent.ACTION_VIEW);
        showFile.setData(fileUri);
        showFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When no installed app can view the URI, a toast is shown instead of starting an activity
        // that would fail.
        if (showFile.resolveActivity(getActivity().getPackageManager()) != null)
            startActivity(showFile);
        else
            Toast.makeText(getContext(), R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs in two passes. With no session it asks queryConstAttach for one and, when that arrives,
     * calls itself again with the same arguments. With a session it calls publishFile and shows
     * the download dialog, and the callback opens the file from cache/Temp plus FilePath.
     */
    private void downloadAttachment(final String constSeq, final String attachSeq, final String attachNo, final String filePath,
                                    final String remark, final String fileName, final String uploadDate)
    {
        if (session == null)
        {
            // 파일 다운로드 세션정보 받아옴
            AttachFileManager.AttachListener attachListener = new AttachFileManager.AttachListener()
            {
                @Override
                public void onAttachResult(boolean error, DataSetContainer.DataSet resultObj)
                {
                    // The detail may have been closed while the request ran.
                    if (!isAdded())
                        return;
                    // Stored before the second call, so that call takes the publishFile branch.
                    session = resultObj;
                    downloadAttachment(constSeq, attachSeq, attachNo, filePath, remark, fileName, uploadDate);
                }

                @Override
                public void onAttachResultWithPath(boolean error, DataSetContainer.DataSet resultObj, String filePath, String fileName)
                {

                }
            };
            request = new AttachFileManager(getActivity(), attachListener, 0, null);
            request.queryConstAttach(constSeq);
        }
        else
        {
            AttachFileManager.AttachListener attachListener = new AttachFileManager.AttachListener()
            {
                @Override
                public void onAttachResult(boolean error, DataSetContainer.DataSet resultObj)
                {
                    // Dismisses the dialog opened below. The file is opened from cache/Temp plus
                    // FilePath, the first place the click handler looks, so a later click opens it
                    // directly, unless the detail was closed while it downloaded.
                    fileDialog.cancel();
                    if (!isAdded())
                        return;
                    File file = new File(getActivity().getCacheDir() + File.separator + "Temp" + filePath.replace("\\", File.separator), fileName);
                    openFile(file);
                }

                @Override
                public void onAttachResultWithPath(boolean error, DataSetContainer.DataSet resultObj, String filePath, String fileName) {

                }
            };
            request = new AttachFileManager(getActivity(), attachListener, 0, null);
            request.publishFile(session, attachSeq, attachNo, filePath, remark, fileName, uploadDate);
            // Passing true selects the download animation for the dialog.
            showDownloadDialog(true);
        }
    }

    /**
     * Must be called before the view is created, because onCreateView reads boardItem directly.
     */
    public void setBoardItem(BoardItem boardItem)
    {
        this.boardItem = boardItem;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that a sibling with a longer name does not match: base
     * <cache>/Temp accepts <cache>/Temp/a.txt but rejects <cache>/Temp2/a.txt. Returns false when
     * resolving either path fails.
     */
    private static boolean isInsideFolder(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public void showDownloadDialog(boolean isDownload)
    {
        // Full-screen dialog without a title that a tap outside does not close; it stays until the
        // download callback cancels it.
        fileDialog = new Dialog(getContext(), R.style.FullDialogTheme);
        fileDialog.setCanceledOnTouchOutside(false);
        fileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fileDialog.setContentView(R.layout.file_input_dialog);

        // Loads an animated GIF: the download or upload image is chosen by isDownload, the cancel
        // image is shown if loading fails, and both source and result are cached on disk.
        ImageLoader.with(getContext()).asGif().format(DecodeFormat.PREFER_ARGB_8888).load(isDownload ? R.drawable.file_download : R.drawable.file_upload)
                .error(R.drawable.cancel).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) fileDialog.findViewById(R.id.file_control_img));
        fileDialog.show();
    }
}
