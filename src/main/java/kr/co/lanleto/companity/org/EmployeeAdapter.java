/*
 * Fills one department's grid with employee cells, each showing a name and a photo loaded through
 * Glide, and reports clicks with the employee's id. The list of ids decides the order and number
 * of cells, and the shared employees map supplies each EmpInfo. Photos come from a thumbnail URL
 * built once per adapter from stored preferences. The signed-in user's cell instead uses the
 * locally uploaded photo when one is set.
 */
package kr.co.lanleto.companity.org;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import app.session.UserValues;
import app.dataset2.PrefStore;

import java.util.HashMap;
import java.util.List;

import kr.co.lanleto.companity.GlideRequestBuilder;
import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.GlideRequests;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.q0.AppConfig;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeViewHolder> {

    private HashMap<Integer, EmpInfo> employees;
    /**
     * May be null, in which case getItemCount reports no cells. Every id in it must be a key in
     * employees, or onBindViewHolder dereferences null.
     */
    private List<Integer> employeeSeqs;

    private EmployeeClickListener listener;

    /**
     * Static: the first holder ever created fills it, and every later adapter keeps that value.
     */
    private static int thumbnailSize = 0;

    private String thumbUrl;

    public class EmployeeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Id last shown by this holder. It stays -1 until the first bind, so a click before then
         * reports -1.
         */
        private int boundSeq = -1;

        private TextView nameView;
        private ImageView photoView;

        public EmployeeViewHolder(View employeeLayout) {
            super(employeeLayout);
            this.nameView = (TextView) employeeLayout.findViewById(R.id.employee_name);
            this.photoView = (ImageView) employeeLayout.findViewById(R.id.employee_image);
            if (thumbnailSize == 0) {
                thumbnailSize = (int) nameView.getContext().getResources().getDimension(R.dimen.organization_detail_employee_photo_height_width);
            }

            employeeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(boundSeq);
                }
            });
        }
    }

    public EmployeeAdapter(List<Integer> employeeSeqs, HashMap<Integer, EmpInfo> employees,
                           PictureCacheHelper cacheHelper, EmployeeClickListener listener, Context mContext) {
        this.employeeSeqs = employeeSeqs;
        this.employees = employees;
        this.listener = listener;

        PrefStore ps = new PrefStore(mContext);
        // If the preference is missing, the URL is just "downloadWithInfo".
        this.thumbUrl = ps.getString("FileServiceUrl", "") + "downloadWithInfo";
    }

    public interface EmployeeClickListener {
        void onItemClick(int empSeq);
    }

    @Override
    public int getItemCount() {
        return this.employeeSeqs == null ? 0 : this.employeeSeqs.size();
    }

    // photo 추가하는 부분
    @Override
    public void onBindViewHolder(EmployeeViewHolder viewHolder, int position) {
        EmpInfo employee = this.employees.get(this.employeeSeqs.get(position));
        // A holder rebound to the same employee keeps its name and photo request, so scrolling
        // does not start a reload.
        if (viewHolder.boundSeq != employee.getId()) {
            viewHolder.boundSeq = employee.getId();
            viewHolder.nameView.setText(employee.getName());

            GlideRequests req = ImageLoader.with(viewHolder.photoView.getContext());

            // own photo is used when available, otherwise the server thumbnail
            Object photo;
            // Because || short-circuits, photo is taken from AppConfig.uploadedPhotoPath only for the
            // signed-in user. Otherwise the file name is built from the id, e.g. 42 becomes
            // "EmpSeq_42.Jpg".
            if (employee.getId() != UserValues.empSeq || (photo = AppConfig.uploadedPhotoPath) == null) {
                photo = new FileRequest("EmpSeq_"+employee.getId() + ".Jpg", "THUMB", thumbUrl);
            }
            GlideRequestBuilder<Drawable> reqBuilder = req.load(photo);
            // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the image is decoded at its source
            // size before centerCrop fits it to the view.
            reqBuilder.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
            // DATA stores the downloaded bytes on disk rather than the resized results.
            reqBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
            if(employee.getPhotoTime() != null){
                // The photo time becomes part of the cache key, so a changed time fetches a new
                // image instead of the cached one; with no time, the default key is used.
                reqBuilder.signature(new ObjectKey(employee.getPhotoTime()));
            }
            reqBuilder.centerCrop();
            reqBuilder.into(viewHolder.photoView);
        }
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.orgdetail_recycle_gridview, parent, false);
        return new EmployeeViewHolder(view);
    }
}
