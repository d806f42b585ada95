/*
 * Lays out hashtag strings as equal-width cells and reports taps through an optional listener.
 * Each cell is as wide as the screen divided by the column count. The list is kept by reference,
 * so callers that change it must notify the adapter.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HashtagGridAdapter extends RecyclerView.Adapter<HashtagGridAdapter.GridHashtagViewHolder> {
    /**
     * The constructor's list itself, not a copy.
     */
    ArrayList<String> hashtags;
    private OnGridHashtagClickListener listener;
    int itemWidth;


    class GridHashtagViewHolder extends RecyclerView.ViewHolder
    {
        TextView hashtagText;

        public GridHashtagViewHolder(View itemView) {
            super(itemView);
            // Relies on the layout params that inflating with the parent supplies; every cell gets
            // the same fixed width.
            itemView.getLayoutParams().width = itemWidth;
            hashtagText = itemView.findViewById(R.id.hashtag);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Looks up the tapped string by the holder's current adapter position;
                        // with no listener set, taps do nothing.
                        listener.onHashtagClick(outerAdapter().hashtags.get(getAdapterPosition()));
                    }
                }
            });
        }

        final HashtagGridAdapter outerAdapter()
        {
            return HashtagGridAdapter.this;
        }
    }

    public HashtagGridAdapter(ArrayList<String> hashtagList, Context context, int numColumns)
    {
        hashtags = hashtagList;
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division: a 1080-pixel-wide screen with 3 columns gives 360-pixel cells, and any
        // leftover pixels are dropped. numColumns must not be 0.
        itemWidth = size.x / numColumns;
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }

    @Override
    public void onBindViewHolder(GridHashtagViewHolder holder, int position) {
        holder.hashtagText.setText(hashtags.get(position));
    }

    public void setOnHashtagClickListener(OnGridHashtagClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public GridHashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.hashtag_suggestion_layout, parent, false);
        return new GridHashtagViewHolder(view);
    }

    public interface OnGridHashtagClickListener
    {
        void onHashtagClick(String hashtag);
    }
}
