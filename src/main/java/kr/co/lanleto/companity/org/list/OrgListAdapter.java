/*
 * Builds a RecyclerView list of organization data from one flat list of section headers,
 * department headers and employee rows, each row's kind choosing its holder. Tapping an expandable
 * department stores it as expandedParent, gives it an empty child list and asks the listener to
 * load employees; updateEmployee with display false fills that child list, expandChildren splices
 * it in under the department, and a second tap moves those rows back out. Employees can also be
 * staged in pendingEmployees and inserted from position 3 by showPendingEmployees, and that map
 * and cachedEmployees share EmpInfo objects keyed by employee sequence. In selection mode employee
 * rows show check images and tapped rows collect in selectedItems. A background task decodes a
 * profile image, saves it and a circular thumbnail to external storage, and hands both files to
 * PhotoUploader when a file service URL is stored.
 */
package kr.co.lanleto.companity.org.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import app.dataset.DataSetContainer;
import app.login.OrgPresenter;
import app.session.UserValues;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.org.PhotoUploader;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.common.AppUtils;

public class OrgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Rows in display order; an index here is the adapter position, and each row's viewType
     * decides its holder.
     */
    private List<OrgListItem> items = new ArrayList<>();
    /**
     * Staged employees keyed by employee sequence; the LinkedHashMap keeps insertion order, which
     * showPendingEmployees uses as display order.
     */
    private HashMap<Integer, OrgListItem> pendingEmployees = new LinkedHashMap<>();
    /**
     * Every item built by updateEmployee, keyed by employee sequence, so a later
     * addPendingEmployee for the same sequence reuses that EmpInfo.
     */
    private HashMap<Integer, OrgListItem> cachedEmployees = new LinkedHashMap<>();
    /**
     * Rows checked in selection mode, in tap order; getSelectedEmployees maps them to EmpInfo.
     */
    private List<OrgListItem> selectedItems = new ArrayList<>();

    private OrgListAdapter.OrgItemListener listener;
    /**
     * Department whose employees are loading, set by a header tap just before onDeptExpand;
     * updateEmployee with display false and expandChildren both read it, so they work only after
     * such a tap.
     */
    private OrgListItem expandedParent;
    /**
     * Thumbnail endpoint built once here; with no stored FileServiceUrl it is just
     * "downloadWithInfo".
     */
    private String downloadUrl;
    /**
     * Latest started profile task; onPostExecute clears it only while it is still the latest.
     */
    private ProfileImageTask profileTask;
    
    /**
     * When true, employee rows other than the signed-in user show a check image, and row touches
     * are swallowed.
     */
    private boolean selectionMode;

    public OrgListAdapter(Context context, OrgListAdapter.OrgItemListener listener) {
        this.context = context;
        this.listener = listener;

        PrefStore prefs = new PrefStore(context);
        // An empty default keeps the concatenation below from producing "null".
        String root = prefs.getString("FileServiceUrl", "");
        downloadUrl = root + "downloadWithInfo";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends a department header row at the end without sending a change notification; a null or
     * empty name adds nothing.
     */
    public void addDepartment(int seq, String deptName, boolean isExpandable) {
        DeptInfo dept = new DeptInfo(seq,deptName, isExpandable);
        if (deptName == null || deptName.isEmpty()) {
            return;
        }
        OrgListAdapter.OrgListItem ch = new OrgListAdapter.OrgListItem();
        ch.setDeptInfo(OrgListAdapter.OrgListItem.VIEWTYPE_DEPT, dept);
        items.add(ch);
    }

    public void addPendingEmployee(int empSeq,EmpInfo employee) {
        // An employee already cached by updateEmployee keeps its cached EmpInfo, and the passed
        // one is ignored.
        if(cachedEmployees.get(empSeq) != null) {
            employee = cachedEmployees.get(empSeq).getEmployeeInfo();
        }
        // The item is only staged here and appears in the list once showPendingEmployees runs.
        OrgListAdapter.OrgListItem ch = new OrgListAdapter.OrgListItem();
        ch.setEmployeeInfo(OrgListAdapter.OrgListItem.VIEWTYPE_EMPLOYEE, employee);
        pendingEmployees.put(empSeq,ch);
    }

    /**
     * Appends a section header row at the end without sending a change notification.
     */
    public void addSection(String section) {
        OrgListAdapter.OrgListItem ch = new OrgListAdapter.OrgListItem();
        ch.setText(OrgListAdapter.OrgListItem.VIEWTYPE_SECTION,section);
        items.add(ch);
    }

    /**
     * path is the image file to decode and url is handed to the thumbnail upload; starting a new
     * task replaces the stored reference without cancelling an earlier one.
     */
    public void startProfileDownload(String path, String url) {
        profileTask = new ProfileImageTask(url);
        profileTask.execute(path);
    }

    /**
     * Moves the run of employee rows right after the department into its child list, then drops
     * that list so getChildren returns null and the header binds as collapsed. Example: department
     * at 4, employees at 5 to 7, a section at 8: start is 5, three rows move, and
     * notifyItemRangeRemoved(5, 3) fires. Each removal shifts the next row into start, which is
     * why start never advances.
     */
    public void collapseItem(OrgListAdapter.OrgListItem item) {

        int index = items.indexOf(item); // 기존 부서의 위치를 찾는다.
        int count = 0;
        int start = index + 1; // 시작 위치는 기존 부서의 다음부터
        while (items.size() > start && items.get(start).getViewType() == OrgListAdapter.OrgListItem.VIEWTYPE_EMPLOYEE) // 사원이 아닐때까지 계속
        {
            item.addChild(items.remove(start)); // 사원을 children에 담고 리스트에서 제거한다.
            count++;
        }
        notifyItemChanged(index); // 변경된 부서 정보를 업데이트 한다.
        notifyItemRangeRemoved(start,count); // 담겨 있던 항목을 모두 제거한다.
        if (item != null) {
            item.clearChildren();
        }
    }

    /**
     * Builds a fresh row for an employee result: with display true it goes straight into the list
     * at position 1, otherwise it goes into expandedParent's child list for expandChildren to
     * insert.
     */
    public void updateEmployee(boolean isPending, boolean display, int empSeq,EmpInfo employee) {
        // A pending entry's EmpInfo wins over the passed one and is marked as bookmarked (1).
        if(pendingEmployees.get(empSeq) != null) {
            employee = pendingEmployees.get(empSeq).getEmployeeInfo();

        }
        OrgListAdapter.OrgListItem item = new OrgListAdapter.OrgListItem();
        item.setEmployeeInfo(OrgListAdapter.OrgListItem.VIEWTYPE_EMPLOYEE, employee);
        if(pendingEmployees.get(empSeq) != null) {
            // This EmpInfo is the same object the pending item holds, so the staged row carries
            // the bookmark too.
            employee.setBookmark(1);
        }
        if (display) {
            items.add(1, item);
            notifyItemInserted(1);
        } else {
            // expandedParent must be set and still expanded, since addChild needs a non-null child
            // list.
            expandedParent.addChild(item);
        }

        // Cached whatever display is, so a later addPendingEmployee reuses this EmpInfo.
        cachedEmployees.put(empSeq, item);
    }

    /**
     * Picks layout and holder by view type; any other type leaves the holder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        switch (viewType) {
            case OrgListAdapter.OrgListItem.VIEWTYPE_SECTION:
                v = inflater.inflate(R.layout.org_emplist_header, viewGroup, false);
                viewHolder = new OrgListAdapter.SectionViewHolder(v);
                break;
            case OrgListAdapter.OrgListItem.VIEWTYPE_DEPT:
                v = inflater.inflate(R.layout.org_list_header_dept, viewGroup, false);
                viewHolder = new OrgListAdapter.DeptViewHolder(v);
                break;
            case OrgListAdapter.OrgListItem.VIEWTYPE_EMPLOYEE:
                v = inflater.inflate(R.layout.org_emplist_item, viewGroup, false);
                viewHolder = new OrgListAdapter.EmployeeViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The row kind comes from the same list getItemViewType reads, so the holder type and the
        // item payload agree.
        OrgListAdapter.OrgListItem item = items.get(position);
        if (viewHolder instanceof OrgListAdapter.SectionViewHolder) {
            OrgListAdapter.SectionViewHolder sectionHolder = (OrgListAdapter.SectionViewHolder) viewHolder;

            sectionHolder.setSectionTitle(item.getText());

        } else if (viewHolder instanceof OrgListAdapter.DeptViewHolder) {
            OrgListAdapter.DeptViewHolder deptHolder = (OrgListAdapter.DeptViewHolder) viewHolder;

            deptHolder.setDeptName(item.getDeptName());

            // A null child list means collapsed; a non-null one, even empty right after the tap,
            // binds as expanded.
            if (item.isExpandable()) {
                deptHolder.expandImage.setVisibility(View.VISIBLE);
                if(item.getChildren() == null) {
                    deptHolder.setExpanded(false);
                } else {
                    deptHolder.setExpanded(true);
                }

            } else {
                deptHolder.expandImage.setVisibility(View.GONE);
            }

        } else if (viewHolder instanceof OrgListAdapter.EmployeeViewHolder) {
            OrgListAdapter.EmployeeViewHolder empHolder = (OrgListAdapter.EmployeeViewHolder) viewHolder;

            empHolder.setContext(context);
            // getEmpSeq returns the EmpInfo name, getEmpPosition its department name, getEmpName
            // its position and getEmpDept its profile content, so each value lands in the text
            // view of the same kind.
            empHolder.setEmpName(item.getEmpSeq());
            empHolder.setDeptName(item.getEmpPosition());

            empHolder.setPositionText(item.getEmpName());
            empHolder.setProfileText(item.getEmpDept());

            // The signed-in user's own row never shows a check image, so it can't be selected.
            if(UserValues.empSeq != item.getEmployeeInfo().getId()){
                empHolder.setCheckVisible(selectionMode);
            } else{
                empHolder.setCheckVisible(false);
            }
            GlideRequestBuilder<Drawable> builder;

            // 본인이면 저장된 이미지를, 아니면 서버의 썸네일을 불러온다.
            Object thumbnailObject;
            // The locally stored upload path is used only for the user's own row, and only once it
            // has been set.
            if(item.getEmployeeInfo().getId() == UserValues.empSeq && AppConfig.uploadedPhotoPath != null){
                thumbnailObject = AppConfig.uploadedPhotoPath;
            } else{
                // The server thumbnail is requested by a file name built from the employee id,
                // e.g. id 42 gives "EmpSeq_42.Jpg", with type "THUMB".
                thumbnailObject = new FileRequest("EmpSeq_" + item.getEmployeeInfo().getId() + ".Jpg", "THUMB", downloadUrl);
            }
            builder = ImageLoader.with(empHolder.thumbnailImage.getContext()).load(thumbnailObject);

            builder.placeholder(R.drawable.image_not_found_gridview);
            // Integer.MIN_VALUE is Glide's original-size marker, so the source is not downscaled
            // to a fixed size before the crop.
            builder.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            // DATA caches the fetched source bytes on disk rather than the transformed result.
            builder.diskCacheStrategy(DiskCacheStrategy.DATA);

            // Using the photo time as the cache signature means a changed time gives a new cache
            // key, so a replaced photo is fetched again; with no time the default key applies.
            if(item.getEmployeeInfo().getPhotoTime() != null) {
                builder.signature(new ObjectKey(item.getEmployeeInfo().getPhotoTime()));
            }

            builder.centerCrop();

            builder.into(empHolder.thumbnailImage);
            // The check icon is refreshed only in selection mode, because outside it
            // setCheckVisible has already hidden the image.
            if(selectionMode){
                boolean isChecked = item.isChecked();
                empHolder.checkImage.setBackgroundResource(
                        isChecked ? R.drawable.icon_mode_check_on : R.drawable.icon_mode_check_off);

            }
        }


    }

    /**
     * Leaving selection mode unchecks and forgets every selected row before the full rebind, so no
     * stale check survives the next selection session.
     */
    public void setSelectionMode(boolean isSelection) {
        selectionMode = isSelection;
        if(!selectionMode){
            clearSelection();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * One row of any of the three kinds; the setter that was called fixes viewType and which
     * payload is non-null, so a department getter on another kind of row throws a
     * NullPointerException, as does an employee getter on a non-employee row.
     */
    public static class OrgListItem {

        public static final int VIEWTYPE_SECTION = 0;
        public static final int VIEWTYPE_DEPT = 1;
        public static final int VIEWTYPE_EMPLOYEE = 2;
        private int viewType;
        private String text;
        private EmpInfo employeeInfo;
        private DeptInfo deptInfo;
        /**
         * Null means collapsed; DeptViewHolder assigns a new list on expand and clearChildren sets
         * it back to null.
         */
        private List<OrgListAdapter.OrgListItem> children;
        private boolean checked;

        public void setText(int viewType, String text) {
            this.viewType = viewType;
            this.text = text;
        }

        public void setChecked(boolean isChecked) {
            this.checked = isChecked;
        }

        public boolean isChecked() {
            return checked;
        }
        public void setDeptInfo(int viewType, DeptInfo deptInfo) {
            this.viewType = viewType;
            this.deptInfo = deptInfo;
        }

        public void setEmployeeInfo(int viewType, EmpInfo employeeInfo) {
            this.viewType = viewType;
            this.employeeInfo = employeeInfo;
        }

        public int getDeptSeq(){
            return deptInfo.getSeq();
        }
        public String getDeptName() {
            return deptInfo.getName();
        }

        public boolean isExpandable() {
            return deptInfo.isExpandable();
        }
        
        /**
         * Needs a non-null child list, i.e. the department must be expanded.
         */
        public void addChild(OrgListAdapter.OrgListItem item) {
            children.add(item);
        }

        /**
         * Ending with null is what marks the department as collapsed; calling this while already
         * null throws.
         */
        public void clearChildren() {
            children.clear();
            children = null;
        }

        public List<OrgListAdapter.OrgListItem> getChildren() {
            return children;
        }

        public int getViewType() {
            return viewType;
        }

        public String getEmpPosition() {
            return employeeInfo.getDeptName();
        }

        public String getEmpSeq() {
            return employeeInfo.getName();
        }

        public EmpInfo getEmployeeInfo() {
            return employeeInfo;
        }

        public String getEmpDept() {
            return employeeInfo.getProfileContent();
        }

        public String getText() {
            return text;
        }

        public String getEmpName() {
            return employeeInfo.getPosition();
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        private TextView sectionText;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionText = (TextView) itemView.findViewById(R.id.orglist_sectiontv);
        }

        public void setSectionTitle(String title) {
            sectionText.setText(title);
        }
    }
    /**
     * onEmployeeClick2 fires on a row tap with its EmpInfo; onDeptExpand receives the department
     * sequence when a collapsed expandable department is tapped.
     */
    public interface OrgItemListener {
        public void onEmployeeClick2(EmpInfo employee);
        public void onDeptExpand(int deptSeq);
    }

    /**
     * Inner, not static, because its click handler reads items, expandedParent and listener of the
     * enclosing adapter.
     */
    public class DeptViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout headerLayout;
        private TextView deptText;
        private ImageView expandImage;

        public DeptViewHolder(View itemView) {
            super(itemView);
            headerLayout = (LinearLayout) itemView.findViewById(R.id.orglist_header);
            deptText = (TextView) itemView.findViewById(R.id.orglist_header_depttv);
            expandImage = (ImageView) itemView.findViewById(R.id.orglist_expandableimg);

            headerLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OrgListItem item = items.get(getAdapterPosition());

                    // Non-expandable departments ignore taps entirely.
                    if (item.isExpandable()) {
                        if (item.getChildren() == null) {
                            // The empty list must exist before onDeptExpand, since updateEmployee
                            // adds to it and the rebind below reads it to show the expanded icon.
                            item.children = new ArrayList<OrgListItem>();
                            int empSeq = item.getDeptSeq();
                            expandedParent = item;
                            // 사원 리스트 불러오기
                            listener.onDeptExpand(empSeq);
                            items.indexOf(item);
                            // Rebinds only this header so the arrow flips; the employees arrive
                            // later through expandChildren.
                            OrgListAdapter.this.notifyItemChanged(getAdapterPosition());
                        } else {
                            collapseItem(item);
                        }

                    }
                }
            });
        }

        public void setDeptName(String title) {
            deptText.setText(title);
        }

        public void setExpanded(boolean expanded) {
            // Down arrow for expanded, up arrow for collapsed.
            int icon = expanded ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up;
            expandImage.setBackgroundResource(icon);
        }
    }

    public class EmployeeViewHolder extends RecyclerView.ViewHolder {

        private ImageView checkImage;
        private TextView nameText;
        private TextView positionText;
        private TextView deptText;
        private TextView profileText;
        private ImageView thumbnailImage;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.orglist_child_empnametv);
            positionText = (TextView) itemView.findViewById(R.id.orglist_child_workpostv);
            deptText = (TextView) itemView.findViewById(R.id.orglist_child_deptnametv);
            profileText = (TextView) itemView.findViewById(R.id.orglist_child_profiletv);
            checkImage = (ImageView) itemView.findViewById(R.id.orglist_child_isselectimg);
            RelativeLayout employeeLayout = (RelativeLayout) itemView.findViewById(R.id.emplistview_emplistlo);
            thumbnailImage = (ImageView) itemView.findViewById(R.id.emplistview_thumbnail);

            // A row tap reports the employee, but only when not in selection mode, because the
            // touch listener below swallows touches then.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrgListItem item = items.get(getAdapterPosition());
                    listener.onEmployeeClick2(item.getEmployeeInfo());
                }
            });

            // Toggles the check state, selectedItems and the icon directly, without a rebind; the
            // row and the list entry stay in step.
            checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrgListItem item = items.get(getAdapterPosition());
                    if(item.isChecked()){
                        item.setChecked(false);
                        selectedItems.remove(item);
                        checkImage.setBackgroundResource(R.drawable.icon_mode_check_off);
                    }
                    else{
                        item.setChecked(true);
                        selectedItems.add(item);
                        checkImage.setBackgroundResource(R.drawable.icon_mode_check_on);
                    }
                }
            });
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the row's own touches so its click never fires; the
                    // check image is a child view, so its taps reach it first and still toggle.
                    if(selectionMode){
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * A null value leaves whatever text the view already shows; the same holds for setDeptName
         * and setPositionText.
         */
        public void setEmpName(String title) {
            if(title != null)
                nameText.setText(title);
        }
        public void setCheckVisible(boolean visible) {
            checkImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        public void setDeptName(String deptName) {
            if(deptName != null)
                deptText.setText(deptName);
        }

        
        public void setPositionText(String positionName) {
            if(positionName != null)
                positionText.setText(positionName);
        }

        public void setContext(Context context) {

        }

        /**
         * Unlike the other setters, a null profile clears the text.
         */
        public void setProfileText(String profile) {
            if(profile != null) {
                profileText.setText(profile);
            } else{
                profileText.setText("");
            }
        }

    }

    /**
     * Inserts expandedParent's children right after it, skipping null entries, and notifies
     * exactly the inserted range. Example: parent at 2 with three children fills 3 to 5 and calls
     * notifyItemRangeInserted(3, 3). The children also stay in the child list until collapseItem.
     */
    public void expandChildren() {
        int index = items.indexOf(expandedParent);
        Log.i("skTest","pos"+index);

        int pos = index+1; // 부서 하위에 삽입한다.
        for(OrgListItem child : expandedParent.getChildren()){
            if(child != null) {
                items.add(pos++, child); // 받아온 사원정보를 리스트에 반영한다.
            }
        }

        notifyItemRangeInserted(index + 1,pos - (index+1));
    }
    /**
     * Returns a new list in tap order, so changing it does not touch the selection.
     */
    public ArrayList<EmpInfo> getSelectedEmployees(){
        ArrayList<EmpInfo> employees = new ArrayList<>();
        for(OrgListItem item : selectedItems){
            employees.add(item.getEmployeeInfo());
        }
        return employees;
    }

    /**
     * Inserts every staged employee from position 3 onward in staging order, so the list must
     * already hold at least three rows. Example: two staged employees land at 3 and 4, and
     * notifyItemRangeInserted(3, 2) fires.
     */
    public void showPendingEmployees() {
        int pos = 3;
        Iterator<Integer> iter = pendingEmployees.keySet().iterator();
        while(iter.hasNext()){
            OrgListItem item = pendingEmployees.get(iter.next());
            items.add(pos++, item); // 받아온 사원정보를 리스트에 반영한다.
        }
        notifyItemRangeInserted(3,pos-3);
    }

    /**
     * Sends no notification itself; setSelectionMode follows it with a full rebind.
     */
    public void clearSelection() {
        for(OrgListItem item : selectedItems){
            item.setChecked(false);
            item.setChecked(false);
        }
        selectedItems.clear();
    }

    /**
     * Decodes the image off the main thread; onPostExecute, on the main thread, saves both bitmaps
     * and starts the uploads.
     */
    private class ProfileImageTask extends AsyncTask<String, Void, Bitmap[]> {
        String imageUrl;
        private PhotoUploader downloader;

        public ProfileImageTask(String url) {
            imageUrl = url;
        }

        @Override
        protected Bitmap[] doInBackground(String... strings) {
            // Slot 0 holds the decoded image and slot 1 a circular, center-cropped thumbnail sized
            // from the thumbnail dimension; if decoding gives null, both slots stay null.
            Bitmap[] result = new Bitmap[2];
            try {
                result[0] = DataSetHelper.decodeBitmap(strings[0]);
                if (result[0] != null) {
                    result[1] = AppUtils.centerCrop(result[0], (int) context.getResources().getDimension(R.dimen.companity_photo_thumbnail_size));
                    result[1] = AppUtils.toCircle(result[1]);
                } else {
                    result[1] = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e("BitmapTask", e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            if (bitmaps != null) {
                // The name comes from the employee at list position 1, e.g. id 42 gives
                // "EmpSeq_42.Jpg", and both folders reuse that same name.
                String fileNameWithType = "EmpSeq_"+ items.get(1).getEmployeeInfo().getId()+".Jpg";
                DataSetHelper.saveBitmapToSdCard("Download/MobileERP/Org/Profile",fileNameWithType,bitmaps[0]);
                DataSetHelper.saveBitmapToSdCard("Download/MobileERP/Org/ThumbNail", fileNameWithType, bitmaps[1]);

                // Uploads run only when a file service URL is stored.
                if(!(new PrefStore(context).getString("FileServiceUrl", "").isEmpty())) {
                    String existingImagePath = Environment.getExternalStorageDirectory().toString() + File.separator;
                    // 저장 : 파일명 : EmpSeq_사번.Jpg
                    downloadImage("", fileNameWithType, "PROFILE", existingImagePath + "Download/MobileERP/Org/Profile" + File.separator + fileNameWithType);
                    // The profile upload above passes an empty url, so only this thumbnail
                    // upload's callback refreshes data and rebinds row 1.
                    downloadImage(imageUrl, fileNameWithType, "THUMB", existingImagePath + "Download/MobileERP/Org/ThumbNail" + File.separator + fileNameWithType);
                }
            }
            Log.e("StringToBitmapTask", "Complete");
            // A newer task started meanwhile is kept, since only the task that is still current
            // clears the reference.
            if (profileTask == this) {
                profileTask = null;
            }
        }
        /**
         * Uploads the local file under localImageName with the given type; the downloader field is
         * overwritten on each call. In the callback a non-empty url triggers a presenter refresh
         * and a rebind of row 1, and any non-THUMB file is deleted from local storage.
         */
        private void downloadImage(String url, String localImageName, String uploadType, String localpath){
            downloader = new PhotoUploader(context, new PhotoUploader.UploadListener() {
                @Override
                public void onUploadResult(boolean result, String localPath, String fileType) {
                    if(!url.isEmpty()) {
                        // All view callbacks are empty, so only the refresh request matters here.
                        new OrgPresenter(context, new OrgPresenter.OrgView() {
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
                            public void onLoadComplete(DataSetContainer.DataSet dataSet) {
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
                        }).refresh(true);
                        // Row 1 is the row whose employee id named the uploaded file.
                        notifyItemChanged(1);
                    }
                    // 업로드 완료시 로컬에서 파일 삭제
                    if (!fileType.equals("THUMB")) {
                        String sourceFolderName = "\\\\Org\\\\Profile\\\\";
                        DataSetHelper.deleteSdCardFile(sourceFolderName, localPath);
                    }
                }
            });
            downloader.uploadPhoto(localImageName, uploadType, localpath);
        }
    }
}
