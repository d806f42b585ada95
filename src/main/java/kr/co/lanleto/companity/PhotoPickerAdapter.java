/*
 * Feeds a photo picker grid in one of two modes chosen at construction. In mode 1, the first tile
 * calls the camera listener. Each further tile shows an album's first path as thumbnail along with
 * its selected count, and tapping it starts MediaPickerActivity for that album with a
 * shared-element transition named by the bucket id. In mode 2, the grid lists the paths of the
 * first album, and taps add or remove them in the caller's selectedPaths list while keeping that
 * album's selected count in step. The context must be an Activity, because click handling casts it
 * to start activities and go back.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;

import kr.co.lanleto.companity.body.Album;

public class PhotoPickerAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<Album> albums;
    /**
     * Shared with the caller and changed in place by mode 2 clicks. The same list is also passed
     * to the media picker as an extra.
     */
    private ArrayList<String> selectedPaths;
    private CameraClickListener listener;
    private boolean singleSelect;
    private boolean imagePicker;
    // 1: camera tile followed by one tile per album, 2: the photos of the first album
    private int displayMode;
    /**
     * An index into albums, not an adapter position: the album last opened from mode 1, which is
     * one less than the tapped tile's position.
     */
    private int selectedPosition;

    public PhotoPickerAdapter(Context c, ArrayList<Album> data, CameraClickListener listener,
                              boolean isSingleSelect, boolean isImage, int displayMode,
                              ArrayList<String> selectedPaths)
    {
        this.albums = data;
        this.listener = listener;
        this.singleSelect = isSingleSelect;
        this.imagePicker = isImage;
        this.displayMode = displayMode;
        this.context = c;
        this.selectedPaths = selectedPaths;
    }

    @Override
    public int getItemCount() {
        if (displayMode == 1) {
            // The extra slot is the camera tile at position 0, so album i is shown at position i +
            // 1.
            return albums.size() + 1;
        } else {
            // Requires albums to hold at least one album, because only the first album's paths are
            // listed.
            return albums.get(0).getPaths().size();
        }
    }

    public int dimenToPixels(Context context, int dimen){
        return (int) context.getResources().getDimension(dimen);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item,parent,false);

        return new PhotoViewHolder(v,viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (displayMode == 1) {
            PhotoViewHolder vh = (PhotoViewHolder) holder;

            if(position > 0) {
                vh.albumName.setText(albums.get(position - 1).getName());
                com.bumptech.glide.Glide.with(vh.thumbnail.getContext()).
                        load(albums.get(position - 1).getPaths().get(0)).into(vh.thumbnail);
                // A count of zero shows an empty label rather than 0. The text is always set so
                // that a recycled holder does not keep the previous tile's count.
                int selectedCount = albums.get(position - 1).getSelectedCount();
                if (selectedCount > 0) {
                    vh.selectedCount.setText(String.valueOf(albums.get(position - 1).getSelectedCount()));
                } else {
                    vh.selectedCount.setText("");
                }

                // Matches the name passed to makeSceneTransitionAnimation in the click handler,
                // which pairs this tile with the opened picker.
                holder.itemView.setTransitionName(albums.get(position - 1).getBucketId());
            }
            else{
                com.bumptech.glide.Glide.with(vh.thumbnail.getContext()).
                        load(R.drawable.icon_add_photography).into(vh.thumbnail);
                // Both labels are cleared so that a holder reused for the camera tile shows no
                // album text.
                vh.selectedCount.setText("");
                vh.albumName.setText("");
            }
        }
        else if (displayMode == 2) {
            // Only the first photo carries the album's bucket id as its transition name. Every
            // other position is reset to empty, so a recycled holder does not keep the name.
            if (position == 0) {
                holder.itemView.setTransitionName(albums.get(0).getBucketId());
            } else {
                holder.itemView.setTransitionName("");
            }

            PhotoViewHolder vh = (PhotoViewHolder) holder;
            com.bumptech.glide.Glide.with(vh.thumbnail.getContext())
                    .load(albums.get(0).getPaths().get(position))
                    .into(vh.thumbnail);

            // The check mark follows membership in the shared selectedPaths list, so changes made
            // elsewhere show up on the next bind.
            if (selectedPaths.contains(albums.get(0).getPaths().get(position))) {
                vh.selectedCheck.setVisibility(View.VISIBLE);
            } else {
                vh.selectedCheck.setVisibility(View.GONE);
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is only the camera tile. RecyclerView reuses holders only within one view
        // type, so the layout changes made for the camera tile stay on that tile.
        if (position == 0 && displayMode == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    public interface CameraClickListener{
        void onCameraClick();
    }


    public class PhotoViewHolder extends RecyclerView.ViewHolder{
        ImageView thumbnail;
        TextView albumName;
        TextView selectedCount;
        View selectedCheck;

        public PhotoViewHolder(View v, int viewType) {
            super(v);

            thumbnail = (ImageView) v.findViewById(R.id.photoItem);
            albumName = (TextView) v.findViewById(R.id.albumname);
            selectedCount = (TextView) v.findViewById(R.id.album_selected_count);

            // Pins the camera icon to the parent's bottom edge with a fixed size from dimension
            // resources. This cast requires the root of photo_item to be a ConstraintLayout.
            if (viewType == 1) {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.camera_icon_bg));

                ConstraintSet constraintSet = new ConstraintSet();
                ConstraintLayout cl = (ConstraintLayout) v;
                constraintSet.clone(cl);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                constraintSet.connect(R.id.photoItem,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM);
                constraintSet.constrainHeight(R.id.photoItem,
                        dimenToPixels(context,R.dimen.photo_picker_camera_icon_height));
                constraintSet.constrainWidth(R.id.photoItem,
                        dimenToPixels(context,R.dimen.photo_picker_camera_icon_width));
                constraintSet.applyTo(cl);
            } else if (displayMode == 1) {
                albumName.setVisibility(View.VISIBLE);
                selectedCount.setVisibility(View.VISIBLE);
            }

            selectedCheck = v.findViewById(R.id.selected_pic);

            // getAdapterPosition is read at click time, so the handler follows whichever item the
            // holder is currently bound to.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (displayMode == 1) {
                        if (getAdapterPosition() == 0) {
                            listener.onCameraClick();
                        } else {
                            Intent intent = new Intent(context, MediaPickerActivity.class);
                            // Album must be Serializable for this cast, and the result comes back
                            // to the activity with request code 16.
                            intent.putExtra("AlbumDetails", (Serializable) albums.get(getAdapterPosition() - 1));
                            intent.putExtra("isSingleSelect", singleSelect);
                            intent.putExtra("isImagePicker", imagePicker);
                            intent.putExtra("PhotoPath", selectedPaths);

                            ActivityOptions compat = ActivityOptions.makeSceneTransitionAnimation(
                                    (Activity) context,
                                    view,
                                    albums.get(getAdapterPosition() - 1).getBucketId()
                            );
                            ((Activity) context).startActivityForResult(intent, 16, compat.toBundle());

                            selectedPosition = getAdapterPosition() - 1;
                        }
                    } else {
                        String path = albums.get(0).getPaths().get(getAdapterPosition());
                        // Tapping an already selected photo deselects it and lowers the album's
                        // count by one.
                        if (selectedPaths.contains(path)) {
                            selectedPaths.remove(path);
                            albums.get(0).setSelectedCount(albums.get(0).getSelectedCount() - 1);
                        } else {
                            // In single-select mode a new pick replaces the earlier one: the
                            // earlier path is cleared, its row is redrawn, the new path is added,
                            // and the activity is closed through onBackPressed.
                            if (singleSelect && selectedPaths.size() > 0) {
                                // indexOf returns -1 when the earlier pick is not among this
                                // album's paths, and in that case the count below is left
                                // unchanged.
                                int position = albums.get(0).getPaths().indexOf(selectedPaths.get(0));
                                selectedPaths.clear();
                                if (position >= 0) {
                                    albums.get(0).setSelectedCount(albums.get(0).getSelectedCount() - 1);
                                }
                                PhotoPickerAdapter.this.notifyItemChanged(position);
                            }

                            selectedPaths.add(path);
                            albums.get(0).setSelectedCount(albums.get(0).getSelectedCount() + 1);

                            if (singleSelect) {
                                ((Activity) context).onBackPressed();
                            }
                        }
                        // Redraws the tapped tile so its check mark matches the new selection.
                        PhotoPickerAdapter.this.notifyItemChanged(getAdapterPosition());
                    }
                }
            });

        }
    }

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public boolean isImagePicker() {
        return imagePicker;
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

}
