/*
 * Binds a list of remarks to rows that show the writer's name, the remark text, a date line and a
 * profile photo. The date line gains a modified suffix when the item is flagged. The photo is
 * loaded through the app's Glide-based ImageLoader.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

public class RemarkAdapter extends RecyclerView.Adapter<RemarkAdapter.RemarkViewHolder> {

    /**
     * A plain holder filled by callers. modified has only a setter and is read directly by
     * onBindViewHolder.
     */
    public static class RemarkItem {
        private String remark;
        private String date;
        private boolean modified;
        private String userName;
        private String photoUrl;

        RemarkItem(){}

        public String getPhotoUrl() { return this.photoUrl;}
        public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl;}

        public void setModified(boolean modified) {this.modified = modified;}

        public String getRemark() { return remark; }
        public void setRemark(String remark) { this.remark = remark; }

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }

        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }

    }

    // 의견이 기록될 리스트
    private ArrayList<RemarkItem> remarks;
    private Context context;

    /**
     * Keeps the caller's list by reference, so the caller must notify this adapter after changing
     * it.
     */
    RemarkAdapter(ArrayList<RemarkItem> remarkItems, Context context) {
        this.remarks = remarkItems;
        this.context = context;
    }


    public class RemarkViewHolder extends RecyclerView.ViewHolder {

        TextView remarkText;
        TextView userNameText;
        ImageView photoImage;
        TextView dateText;

        public RemarkViewHolder(View view) {
            super(view);

            remarkText = (TextView)view.findViewById(R.id.remarks);
            userNameText = (TextView)view.findViewById(R.id.tv_user_name);
            photoImage = (ImageView)view.findViewById(R.id.remark_dp);
            dateText = (TextView)view.findViewById(R.id.tv_remark_date);


        }

    }

    @Override
    public int getItemCount() {
        return remarks.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RemarkViewHolder holder, int position) {

        RemarkItem item = remarks.get(position);
        holder.userNameText.setText(item.getUserName());
        holder.remarkText.setText(item.getRemark());

        // For a modified remark whose date is yesterday, the line reads "yesterday Modified " with
        // a trailing space.
        if (item.modified) {
            holder.dateText.setText(String.format("%s Modified ", item.getDate()));
        } else {
            holder.dateText.setText(item.getDate());
        }

        // The avatar URL comes from PaperHelper.buildImageUrl applied to the item's photoUrl.
        GlideRequestBuilder<Drawable> requestBuilder = ImageLoader.with(context).load(PaperHelper.buildImageUrl(remarks.get(position).getPhotoUrl()));
        requestBuilder.centerCrop();
        // The user drawable is shown while the photo loads.
        requestBuilder.placeholder(R.drawable.user);
        // DATA caches the originally fetched image data on disk rather than the cropped result.
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);

        requestBuilder.into(holder.photoImage);

    }

    @NonNull
    @Override
    public RemarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.remark_item_layout, parent, false);
        return new RemarkViewHolder(view);
    }
}
