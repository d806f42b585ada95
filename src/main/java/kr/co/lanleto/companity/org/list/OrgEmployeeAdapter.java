/*
 * Backs a RecyclerView of employees that starts empty and shows only rows matching a search
 * keyword. Callers register employees with addEmployee. filter then rebuilds the visible list from
 * that full set, and clearFilter empties it again. Each bound row loads a thumbnail through Glide:
 * either the user's own uploaded photo or a server file request. In selection mode a check image
 * toggles a checked flag on the row's item and collects the item in selectedItems.
 * getSelectedEmployees turns that list into EmpInfo objects, and setSelectionMode(false) resets
 * it.
 */
package kr.co.lanleto.companity.org.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import app.dataset2.PrefStore;
import app.session.UserValues;

import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.GlideRequests;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.model.EmpInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OrgEmployeeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows currently shown, in ranked order; getItemCount and onBindViewHolder index into this
     * list, not allItems.
     */
    private List<EmployeeItem> items = new ArrayList<>();
    /**
     * Every employee added, in insertion order; filter reads it but never changes it.
     */
    private List<EmployeeItem> allItems = new ArrayList<>();
    /**
     * Keyed by EmpInfo id, so adding a repeated id overwrites the map entry while allItems keeps
     * both items.
     */
    private LinkedHashMap<Integer, EmployeeItem> itemsById = new LinkedHashMap<>();
    /**
     * Holds the same item objects as allItems and items, so a checked flag survives refiltering
     * and still shows when the row reappears.
     */
    private List<EmployeeItem> selectedItems = new ArrayList<>();
    private boolean selectionMode;
    private Context context;
    private String downloadUrl;

    private OnEmployeeClickListener listener;

    public interface OnEmployeeClickListener {
        void onEmployeeClick(EmpInfo employee);
    }

    public OrgEmployeeAdapter(Context context, OnEmployeeClickListener listener) {
        this.context = context;
        this.listener = listener;
        PrefStore prefs = new PrefStore(context);
        // A missing preference leaves just "downloadWithInfo"; a stored "svc/" gives
        // "svc/downloadWithInfo", so the stored value must carry its own trailing separator.
        String domain = prefs.getString("FileServiceUrl", "");
        this.downloadUrl = domain + "downloadWithInfo";
    }

    /**
     * Unchecks each item before emptying the list, so rows bound later draw the off state.
     */
    private void clearSelection() {
        for (EmployeeItem selItem : selectedItems) {
            selItem.setChecked(false);
        }
        selectedItems.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Ranks matches into four buckets: name prefix, name substring, department prefix, department
     * substring. For keyword "kim", "Kim Lee" lands in the first bucket, "Park Kim" in the second,
     * and someone in department "Kimpo" in the third.
     */
    public void filter(String keyword) {
        // Lowercasing both sides with the default locale makes matching case-insensitive.
        keyword = keyword.toLowerCase();
        items.clear();

        List<EmployeeItem> nameMatches1 = new ArrayList<>();
        List<EmployeeItem> nameMatches2 = new ArrayList<>();
        List<EmployeeItem> deptMatches1 = new ArrayList<>();
        List<EmployeeItem> deptMatches2 = new ArrayList<>();
        for (int i = 0; i < allItems.size(); i++) {
            // An empty keyword adds nothing, so the visible list ends up empty rather than showing
            // everyone.
            if (keyword.length() == 0)
                continue;

            String nameMatch = allItems.get(i).getEmployee().getName().toLowerCase();
            String deptMatch = allItems.get(i).getEmployee().getDeptName().toLowerCase();

            // The else-if chain puts each employee in at most one bucket, the highest-ranked one
            // it qualifies for.
            if (nameMatch.startsWith(keyword)) {
                nameMatches1.add(allItems.get(i));
            } else if (nameMatch.contains(keyword)) {
                nameMatches2.add(allItems.get(i));
            } else if (deptMatch.startsWith(keyword)) {
                deptMatches1.add(allItems.get(i));
            } else if (deptMatch.contains(keyword)) {
                deptMatches2.add(allItems.get(i));
            }
        }
        // Appending the buckets in order keeps name hits above department hits, and preserves
        // insertion order within each bucket.
        items.addAll(nameMatches1);
        items.addAll(nameMatches2);
        items.addAll(deptMatches1);
        items.addAll(deptMatches2);

        notifyDataSetChanged();
    }

    /**
     * Only registers the employee; nothing appears until filter runs, and no change notification
     * is sent.
     */
    public void addEmployee(EmpInfo employee) {
        EmployeeItem newItem = new EmployeeItem();
        newItem.setEmployee(employee);
        allItems.add(newItem);
        itemsById.put(employee.getId(), newItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.org_emplist_item, parent, false);
        return new EmployeeViewHolder(view);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // position refers to the filtered list, so it is only valid after filter has populated
        // items.
        final EmployeeItem item = items.get(position);
        OrgEmployeeAdapter.EmployeeViewHolder holder = (OrgEmployeeAdapter.EmployeeViewHolder) viewHolder;


        holder.setEmpName(item.getName());
        Log.i("skTest", "setEmpNameTv " + item.getName());

        holder.setDeptName(item.getDeptName());

        holder.setWorkPosition(item.getWorkPosition());

        holder.setProfile(item.getProfile());


        // The user's own row never gets a check box, so the user cannot select themselves.
        holder.setCheckVisible(selectionMode && UserValues.empSeq != item.getEmployee().getId());


        GlideRequests imgRequestBuilder = ImageLoader.with(holder.thumbnail.getContext());

        Object requestValue;
        // The user's own row uses AppConfig.uploadedPhotoPath when it is set, instead of fetching the
        // server thumbnail.
        if (item.getEmployee().getId() == UserValues.empSeq && AppConfig.uploadedPhotoPath != null) {
            requestValue = AppConfig.uploadedPhotoPath;
        } else {
            // For employee id 42 this requests "EmpSeq_42.Jpg" as a THUMB file from downloadUrl.
            String thumbFileName = "EmpSeq_" + item.getEmployee().getId() + ".Jpg";
            requestValue = new FileRequest(thumbFileName, "THUMB", downloadUrl);
        }
        GlideRequestBuilder<Drawable> requestBuilder = imgRequestBuilder.load(requestValue);

        // 글라이드 로딩
        requestBuilder.placeholder(R.drawable.image_not_found_gridview);
        // Integer.MIN_VALUE is Glide's original-size value, so the image is decoded at its source
        // dimensions before centerCrop.
        requestBuilder.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        // DATA caches the fetched source bytes on disk rather than the transformed result.
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
        // Keying the cache on photo time makes a changed photo time bypass the cached thumbnail;
        // without a time, the default key is used.
        if (item.getEmployee().getPhotoTime() != null) {
            requestBuilder.signature(new ObjectKey(item.getEmployee().getPhotoTime()));
        }
        requestBuilder.centerCrop();
        requestBuilder.into(holder.thumbnail);

        // Reassigned on every bind so the callback always reports the item currently shown in this
        // recycled holder.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEmployeeClick(item.getEmployee());
            }
        });

        // Outside selection mode the check image is GONE via setCheckVisible, so its background is
        // left untouched.
        if (selectionMode) {
            boolean isChecked = item.isChecked();
            holder.checkImage.setBackgroundResource((isChecked) ? R.drawable.icon_mode_check_on : R.drawable.icon_mode_check_off);
        }
    }

    /**
     * Rebinds all rows so check images appear or disappear; leaving the mode also drops every
     * selection.
     */
    public void setSelectionMode(boolean isSelection) {
        this.selectionMode = isSelection;
        if (!this.selectionMode)
            clearSelection();
        notifyDataSetChanged();
    }

    /**
     * Empties only the visible list; allItems and any selection are kept.
     */
    public void clearFilter() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in the order the items were checked.
     */
    public ArrayList<EmpInfo> getSelectedEmployees() {
        ArrayList<EmpInfo> result = new ArrayList<>();
        for (EmployeeItem selItem : selectedItems) {
            result.add(selItem.getEmployee());
        }
        return result;
    }

    public class EmployeeViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView jobText;
        private TextView deptText;
        private TextView profileText;
        private ImageView thumbnail;
        private RelativeLayout rootLayout;
        private ImageView checkImage;

        public EmployeeViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.orglist_child_empnametv);
            jobText = (TextView) view.findViewById(R.id.orglist_child_workpostv);
            deptText = (TextView) view.findViewById(R.id.orglist_child_deptnametv);
            profileText = (TextView) view.findViewById(R.id.orglist_child_profiletv);
            rootLayout = (RelativeLayout) view.findViewById(R.id.emplistview_emplistlo);
            thumbnail = (ImageView) view.findViewById(R.id.emplistview_thumbnail);

            // A click on the row view opens EmpInfoActivity, looking up the holder's current
            // adapter position in items.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EmpInfoActivity.class);
                    intent.putExtra("DTO_Emplist", items.get(getAdapterPosition()).getEmployee());
                    context.startActivity(intent);
                }
            });

            checkImage = (ImageView) view.findViewById(R.id.orglist_child_isselectimg);
            checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles both the flag and selectedItems together and repaints only this
                    // image, so no adapter notification is needed.
                    EmployeeItem selectedItem = items.get(getAdapterPosition());
                    if (selectedItem.isChecked()) {
                        selectedItems.remove(selectedItem);
                        selectedItem.setChecked(false);
                        checkImage.setBackgroundResource(R.drawable.icon_mode_check_off);
                    } else {
                        selectedItem.setChecked(true);
                        selectedItems.add(selectedItem);
                        checkImage.setBackgroundResource(R.drawable.icon_mode_check_on);
                    }
                }
            });
        }

        /**
         * A null value leaves the previous text, which in a recycled holder may belong to another
         * row.
         */
        public void setDeptName(String text) {
            if (text != null)
                this.deptText.setText(text);
        }

        public void setEmpName(String text) {
            if (text != null)
                this.nameText.setText(text);
        }

        public void setCheckVisible(boolean visible) {
            if (visible)
                checkImage.setVisibility(View.VISIBLE);
            else
                checkImage.setVisibility(View.GONE);
        }

        /**
         * Unlike the other setters, null clears the field, so a recycled row never shows another
         * employee's profile.
         */
        public void setProfile(String text) {
            if (text != null)
                this.profileText.setText(text);
            else
                this.profileText.setText("");
        }

        public void setWorkPosition(String text) {
            if (text != null)
                this.jobText.setText(text);
        }
    }

    /**
     * Pairs an EmpInfo with a checked flag. Every getter except isChecked delegates to the
     * employee, so setEmployee must be called first.
     */
    public static class EmployeeItem {
        private boolean checked;
        private EmpInfo employee;

        public String getDeptName() {
            return employee.getDeptName();
        }

        public void setEmployee(EmpInfo value) {
            this.employee = value;
        }

        public void setChecked(boolean selected) {
            this.checked = selected;
        }

        public String getName() {
            return employee.getName();
        }

        public EmpInfo getEmployee() {
            return this.employee;
        }

        public String getProfile() {
            return employee.getProfileContent();
        }

        public String getWorkPosition() {
            return employee.getPosition();
        }

        public boolean isChecked() {
            return this.checked;
        }

    }
}
