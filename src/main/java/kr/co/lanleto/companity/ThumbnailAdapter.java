/*
 * Shows a list of image paths as full-size, centre-cropped thumbnails in a RecyclerView. Each
 * bound item loads its image through ImageLoader from a URL built from the file service base URL,
 * the item's path and a folder string. setPaths only replaces the list reference and makes no
 * notify call.
 */
package kr.co.lanleto.companity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.org.WindowUtils;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> {

    ArrayList<String> paths;

    ThumbnailAdapter() {}

    public class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder makes the ImageView itself the item view.
            imageView = (ImageView) itemView;

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no item is bound before setPaths supplies one.
        return paths == null ? 0 : paths.size();
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        GlideRequestBuilder<Drawable> builder = ImageLoader.with(holder.imageView.getContext())
                .load(WindowUtils.buildDownloadUrl(AppConstants.fileServiceUrl, paths.get(position), "\\\\Companity\\\\"));
        builder.override(Integer.MIN_VALUE, Integer.MIN_VALUE);
        builder.into(holder.imageView);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        // Each thumbnail fills the whole parent in both directions.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ThumbnailHolder(imageView);
    }
}
