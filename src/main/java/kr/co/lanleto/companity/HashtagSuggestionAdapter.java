/*
 * Shows hashtag suggestion rows from a list it keeps by reference and forwards the tapped hashtag
 * to an optional listener. HashSearchFragment creates that list, edits it as the search text
 * changes, and sends the change notifications itself.
 */
package kr.co.lanleto.companity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HashtagSuggestionAdapter extends RecyclerView.Adapter<HashtagSuggestionAdapter.HashtagViewHolder> {
    ArrayList<String> hashtags;
    private OnHashtagClickListener listener;

    class HashtagViewHolder extends RecyclerView.ViewHolder
    {
        TextView hashtagText;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            hashtagText = itemView.findViewById(R.id.hashtag_item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The tapped hashtag is read at the holder's current adapter position;
                        // without a listener, taps are ignored.
                        listener.onHashtagClick(outerAdapter().hashtags.get(getAdapterPosition()));
                    }
                }
            });
        }

        final HashtagSuggestionAdapter outerAdapter()
        {
            return HashtagSuggestionAdapter.this;
        }
    }

    public HashtagSuggestionAdapter(ArrayList<String> hashtagList)
    {
        // No copy is made, so any later change to hashtagList must be followed by a notify call on
        // this adapter.
        hashtags = hashtagList;
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }

    @Override
    public void onBindViewHolder(HashtagViewHolder holder, int position) {
        holder.hashtagText.setText(hashtags.get(position));
    }

    public void setOnHashtagClickListener(OnHashtagClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.companity_hashtag_suggestion_item, parent, false);
        return new HashtagViewHolder(itemView);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnHashtagClickListener
    {
        void onHashtagClick(String hashtag);
    }


}
