/*
 * Binds a list of VoteItem options to vote_add_option_item rows, showing each title, its
 * attachment count, and its vote count or count/limit. The first originalCount positions count as
 * existing options, with black text and no close button. Later positions are red, and their close
 * button passes the position to RemoveListener. The adapter keeps the list it was given and never
 * changes it.
 */
package kr.co.lanleto.companity.Vote;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.model.VoteItem;

public class VoteOptionAdapter extends RecyclerView.Adapter<VoteOptionAdapter.OptionViewHolder> {
    /**
     * Defaults to 0, so every row is treated as new and removable until setOriginalCount is
     * called.
     */
    private int originalCount;

    interface RemoveListener {
        void removeItem(int position);
    }
    private RemoveListener removeListener;
    public class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView optionText;
        ImageView closeButton;
        ImageView attachmentIndicator;
        TextView attachmentCount;
        TextView limitCount;
        public OptionViewHolder(View itemView) {
            super(itemView);
            optionText = itemView.findViewById(R.id.vote_option_txt);
            attachmentIndicator = itemView.findViewById(R.id.attachment_indicator);
            attachmentCount = itemView.findViewById(R.id.attachment_count);
            closeButton = itemView.findViewById(R.id.vote_option_close);
            // Passes this holder's getAdapterPosition() value to removeListener. Clicks do nothing while no
            // listener is set.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (removeListener != null) {
                        removeListener.removeItem(getAdapterPosition());
                    }
                }
            });
            limitCount = itemView.findViewById(R.id.limit_count);

        }
    }

    /**
     * Keeps the caller's list, not a copy. getItemCount and binding read its current contents.
     */
    VoteOptionAdapter(ArrayList<VoteItem> options) {
        this.options = options;
    }
    private ArrayList<VoteItem> options;


    @Override
    public int getItemCount() {
        return options.size();
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        holder.optionText.setText(options.get(position).getVoteTitle());
        // A null attachment list is handled the same as an empty one: both hide the indicator and
        // the count.
        if (options.get(position).getAttachments() != null) {
            int attachments = options.get(position).getAttachments().size();
            holder.attachmentCount.setText(String.valueOf(attachments));
            if (attachments > 0) {
                holder.attachmentIndicator.setVisibility(View.VISIBLE);
                holder.attachmentCount.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIndicator.setVisibility(View.GONE);
                holder.attachmentCount.setVisibility(View.GONE);
            }
        } else {
            holder.attachmentIndicator.setVisibility(View.GONE);
            holder.attachmentCount.setVisibility(View.GONE);
        }
        // With originalCount 3, positions 0 to 2 show black text with no close button, and
        // position 3 onward shows red text with a close button. With originalCount 0, every
        // position is greater than -1, so every row is removable.
        if (position > originalCount - 1) {
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.optionText.setTextColor(0xffff0000);
        } else {
            holder.closeButton.setVisibility(View.GONE);
            holder.optionText.setTextColor(0xff000000);
        }
        // A limit that is null, zero or negative shows only the vote count. For example, count 2
        // with limit 5 shows "2/5", and count 2 with limit 0 shows "2".
        if (options.get(position).getVoteLimit() != null && options.get(position).getVoteLimit() > 0) {
            holder.limitCount.setText(String.format("%d/%d", options.get(position).getVoteCount(), options.get(position).getVoteLimit()));
        } else {
            holder.limitCount.setText(String.valueOf(options.get(position).getVoteCount()));
        }
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vote_add_option_item, parent, false));
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public void setOriginalCount(int originalCount) {
        this.originalCount = originalCount;
    }
}
