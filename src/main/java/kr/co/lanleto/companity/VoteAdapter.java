/*
 * Drives a vote screen's RecyclerView: the first rows are vote options, taken from the options map
 * in the order of orderedIds, and any rows after them come from items, which hold the add-option
 * and close buttons. Binding draws each option's tick, count text and a count bar whose length is
 * set through a ConstraintSet guideline. What a row shows depends on status and on whether the
 * user is the writer. Tapping an option sends the vote through MobileQuery; the reply replaces the
 * options, rescales the bars and redraws the list. applyDeadline and setFrozen decide whether the
 * button rows are enabled or dropped, and the first constructor tracks an online flag from a local
 * broadcast until the list detaches.
 */
package kr.co.lanleto.companity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;

import com.google.android.exoplayer2.SimpleExoPlayer;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.model.VoteItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class VoteAdapter extends RecyclerView.Adapter<VoteAdapter.ButtonViewHolder> {
    /**
     * Keyed by option id, and only ids in orderedIds are shown. Every id in orderedIds must be a
     * key here, because view types, binding and recomputeMaxCount look them up without a null
     * check. The second constructor keeps the caller's map itself, so updateOptions clears and
     * refills that same map.
     */
    private HashMap<String, VoteItem> options = new HashMap<>();
    /**
     * Button rows shown after the options. applyDeadline clears this same list when the vote
     * closes, and setFrozen needs it to be non-null.
     */
    private ArrayList<VoteItem> items;
    private ArrayList<String> orderedIds;
    private String userId;
    private boolean online = false;
    private boolean canVote;
    private String writerId;
    /**
     * Chooses which parts of each option row are visible. Values 0 to 3 are handled in
     * onBindViewHolder; any other value leaves the row as the holder's ConstraintSet last had it.
     */
    private int status;
    private VoteListener listener;
    private SimpleExoPlayer player;
    AttachmentAdapter.VideoHost playbackHost;
    private int imageWidth;
    private BroadcastReceiver onlineReceiver;
    /**
     * When true, bars are scaled against each option's own vote limit instead of the largest
     * count.
     */
    private boolean fixedMaxCount;
    /**
     * Largest vote count, meaningful only after recomputeMaxCount; it stays 0 while fixedMaxCount
     * is set.
     */
    private int maxVoteCount;
    private boolean closed;
    private String noticeId;
    private boolean opinionAllowed;
    private int voteItemType;
    /**
     * Set when the close button is tapped and cleared by applyDeadline; while it is set, button
     * rows bind as disabled.
     */
    private boolean frozen;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOrderedIds(ArrayList<String> orderedIds) {
        // Sorts the caller's list in place, shorter ids first, so "9" sorts before "10".
        Collections.sort(orderedIds, new StringComparator());
        this.orderedIds = orderedIds;
    }

    public class StringComparator implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            // Lengths are compared first, which gives numeric order for digit-only ids. Equal
            // lengths fall back to compareTo, so "12" and "10" put "10" first.
            return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
        }
    }


    public void setWriterId(String writerId) {
        this.writerId = writerId;
    }

    public void setCanVote(boolean canVote) {
        this.canVote = canVote;
    }

    public void setFixedMaxCount(boolean fixedMaxCount) {
        this.fixedMaxCount = fixedMaxCount;
    }

    public interface VoteListener {
        void onAddOption();

        void onVoteLoaded(Paper paper);

        void onCloseClick(View view);
    }

    public class OptionViewHolder extends ButtonViewHolder {
        TextView optionText;
        TextView countText;
        View countIndicator;
        RecyclerView attachmentList;
        AttachmentAdapter attachmentAdapter;
        ConstraintSet constraints;
        ImageView userIndicator;
        /**
         * Filled in only when binding rows that have attachments.
         */
        int position;
        String optionId;


        /**
         * Reads listener, canVote, imageWidth, player and playbackHost when the holder is created.
         * Holders that already exist keep the old behaviour, so the setters must run before the
         * list is laid out.
         */
        public OptionViewHolder(View view, boolean hasAttachments) {
            super(view);

            optionText = view.findViewById(R.id.vote_option_txt);
            countText = view.findViewById(R.id.vote_count_txt);
            ImageView tickMark = view.findViewById(R.id.vote_item_tick);
            Guideline guideline = view.findViewById(R.id.vote_count_index_guideline);
            userIndicator = view.findViewById(R.id.vote_user_indicator);
            countIndicator = view.findViewById(R.id.vote_count_index);
            attachmentList = view.findViewById(R.id.vote_attachment_recycler);


            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION comes back when the row is being removed or the data changed
                        // before a new layout pass, so the tap is ignored instead of reading the
                        // wrong id.
                        int i = getAdapterPosition();
                        if (i != RecyclerView.NO_POSITION) {
                            String voteId = orderedIds.get(i);
                            boolean hasVoted = options.get(voteId).isVoted();
                            if (!closed) {
                                // Voting again is allowed to withdraw a vote, otherwise the limit applies
                                if (hasVoted || options.get(voteId).getVoteLimit() == null || options.get(voteId).getVoteLimit() <= 0 || options.get(voteId).getVoteCount() < options.get(voteId).getVoteLimit()) {
                                    submitVote(voteId, view.getContext());
                                } else {
                                    Toast.makeText(view.getContext(), R.string.vote_limit_exceeded, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(view.getContext(), R.string.vote_closed_warning, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // These taps open VoteListFragment, and they exist only if canVote was true when the
            // holder was made.
            if (canVote) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = getAdapterPosition();
                        if (i == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Bundle args=new Bundle();
                        args.putString("noticeId", noticeId);
                        args.putString("VoteID", orderedIds.get(i));
                        args.putInt(AppConstants.voteTypeKey, voteItemType);
                        // writerId must be non-null here. Opinions are enabled only for the vote's
                        // writer, and only when opinionAllowed is set.
                        args.putBoolean("OpinionEnabled", writerId.equals(userId) && opinionAllowed);
                        boolean containsAppCompatActivity = view.getContext() instanceof AppCompatActivity;
                        Context context = view.getContext();
                        // The row's context must be the activity itself or a ContextThemeWrapper
                        // directly around it; any other context makes this cast fail.
                        AppCompatActivity activity =  (AppCompatActivity) ((containsAppCompatActivity) ? context : ((ContextThemeWrapper) context).getBaseContext());
                        // Checking the container first stops repeated taps from stacking several
                        // list fragments on top of each other.
                        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.addcreate) instanceof VoteListFragment)) {
                            Fragment fragment = new VoteListFragment();
                            fragment.setArguments(args);
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom,
                                    R.animator.slide_from_bottom, R.animator.push_to_bottom);
                            ft.add(R.id.addcreate, fragment);
                            ft.commit();    //Show the fragment
                        }
                    }
                };
                userIndicator.setOnClickListener(onClickListener);
                countText.setOnClickListener(onClickListener);
            }
            // Attachment rows page horizontally one item at a time, with a page indicator drawn by
            // the decoration.
            if (hasAttachments) {
                attachmentList.setItemViewCacheSize(2);
                attachmentAdapter = new AttachmentAdapter(imageWidth, player, playbackHost, (canVote) ? 2 : 1, false);
                PageIndicatorDecoration decoration = new PageIndicatorDecoration(attachmentList.getContext());
                attachmentList.addItemDecoration(decoration);
                SnapHelper snapHelper = new PagerSnapHelper();
                // PagerSnapHelper refuses to attach when the RecyclerView already has an
                // OnFlingListener, so any existing one is cleared first.
                attachmentList.setOnFlingListener(null);
                snapHelper.attachToRecyclerView(attachmentList);
                LinearLayoutManager layoutManager = new CustomLinearlayoutManager(view.getContext());

                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                layoutManager.setReverseLayout(false);
                attachmentList.setLayoutManager(layoutManager);
                attachmentList.setAdapter(attachmentAdapter);
            }
            // The set is cloned once from the inflated layout and edited on every bind, then
            // applied. Values that a bind does not touch keep what the last bind left.
            constraints = new ConstraintSet();
            constraints.clone((ConstraintLayout) view);
        }
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public ButtonViewHolder(View view) {
            super(view);

            // Only Button rows get a listener. The listener field is read at tap time here, unlike
            // option rows, which read it when the holder is created.
            if (view instanceof Button) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            switch (view.getId()) {
                                case R.id.vote_close_btn:
                                    // Freezing first disables the button rows before the listener
                                    // handles the close.
                                    setFrozen(true);
                                    listener.onCloseClick(view);
                                    break;
                                case R.id.vote_add_btn:
                                    listener.onAddOption();
                                    break;

                            }
                        }
                    }
                });
            }
        }
    }

    public void setStatus(int status) {
        this.status = status;

    }

    public void setItems(ArrayList<VoteItem> items) {
        this.items = items;

    }

    public VoteAdapter(SimpleExoPlayer player, AttachmentAdapter.VideoHost playbackHost, Context context) {
        this.player = player;
        this.playbackHost = playbackHost;
        onlineReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra counts as offline.
                setOnline(intent.getBooleanExtra("isOnline", false));
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(
                onlineReceiver,
                new IntentFilter("companity.online.vote"));
        // With stable ids on, getItemId returns the position, so a row's id follows its slot, not
        // its option.
        setHasStableIds(true);
    }

    public VoteAdapter(HashMap<String, VoteItem> options, SimpleExoPlayer player, AttachmentAdapter.VideoHost playbackHost) {
        // Holds the caller's map rather than a copy. No receiver is registered here, so no online
        // updates arrive with this constructor.
        this.options = options;
        this.player = player;
        this.playbackHost = playbackHost;
        setHasStableIds(true);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The first constructor's receiver goes with the list, so the broadcast manager keeps no
        // adapter alive.
        if (onlineReceiver != null)
            LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(onlineReceiver);
    }

    private void setOnline(boolean isOnline) {
        if (online != isOnline) {
            online = isOnline;

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the option count map to options through orderedIds. The rest index items
        // after that count is subtracted: with 3 options, position 4 is items.get(1).
        if (position < options.size()) {
            // Options with attachments use their own row layout
            return (options.get(orderedIds.get(position)).getAttachments() != null) ? 4 : (options.get(orderedIds.get(position))).getViewType();

        } else {
            return items.get(position - options.size()).getViewType();
        }
    }

    public void setVoteItemType(int voteItemType) {
        this.voteItemType = voteItemType;
    }


    public void setOpinionAllowed(boolean opinionAllowed) {
        this.opinionAllowed = opinionAllowed;
    }

    /**
     * getItemCount minus items.size() equals the option count, so the range covers exactly the
     * button rows.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        // Rebind the trailing button rows so they pick up the new enabled state
        notifyItemRangeChanged(getItemCount()- items.size(), items.size());
    }

    @Override
    public VoteAdapter.ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 is a plain option row, 1 the add button and 3 the close button. Every other type,
        // including the 4 returned for options with attachments, gets the attachment row layout.
        if (viewType == 0) {
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vote_row, parent, false);
            return new VoteAdapter.OptionViewHolder(view, false);

        } else if (viewType == 1) {
            Button view = (Button) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vote_add_option, parent, false);
            return new ButtonViewHolder(view);

        } else if (viewType == 3) {
            Button view = (Button) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vote_close_btn, parent, false);
            return new ButtonViewHolder(view);
        } else {
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vote_row_with_attachment, parent, false);
            return new VoteAdapter.OptionViewHolder(view, true);
        }

    }

    @Override
    public void onBindViewHolder(final VoteAdapter.ButtonViewHolder holder, int position) {
        if (holder instanceof VoteAdapter.OptionViewHolder) {
            // The option is found through orderedIds; getItemViewType ensures that only option
            // positions get an OptionViewHolder.
            VoteItem item = options.get(orderedIds.get(position));
            int voteCount = item.getVoteCount();
            boolean hasVoted = item.isVoted();
            // The attachment list is refilled with a fresh copy on each bind, because a recycled
            // holder may still carry another option's attachments.
            if (item.getAttachments() != null) {
                OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
                optionViewHolder.position = position;
                optionViewHolder.optionId = orderedIds.get(position);
                optionViewHolder.attachmentAdapter.setItems(new ArrayList<AttachmentItem>(item.getAttachments()));
                optionViewHolder.attachmentAdapter.notifyDataSetChanged();
            }
            if (hasVoted) {
                ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_item_tick, View.VISIBLE);
            } else {
                ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_item_tick, View.GONE);
            }
            // For example, 3 votes against a limit of 5 shows "3/5", and no limit shows just "3".
            if (item.getVoteLimit() != null && item.getVoteLimit()>0) {
                ((OptionViewHolder) holder).countText.setText(voteCount + "/"+ item.getVoteLimit());
            } else {
                ((OptionViewHolder) holder).countText.setText("" + voteCount);
            }
            ((OptionViewHolder) holder).countText.setTextColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(),R.color.vote_option_txt_selector));
            ((OptionViewHolder) holder).optionText.setTextColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(),R.color.vote_option_txt_selector));

            // The count bar stays empty when there are no votes or the counts are hidden from this user
            if (voteCount == 0 || (status==3 && !userId.equals(writerId))) {
                ((OptionViewHolder) holder).constraints.setGuidelinePercent(R.id.vote_count_index_guideline, 0f);
            } else {
                // For example, 3 votes with a limit of 5 puts the guideline at 0.6, and reaching 5
                // switches to the limit-reached colour. Options without a limit show no bar in
                // this mode.
                if (fixedMaxCount) {
                    if (item.getVoteLimit() != null && item.getVoteLimit()>0) {
                        ((OptionViewHolder) holder).constraints.setGuidelinePercent(R.id.vote_count_index_guideline,voteCount/(float)item.getVoteLimit());
                        if (item.getVoteLimit()!= voteCount) {
                            ((OptionViewHolder) holder).countIndicator.setBackgroundColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(),R.color.vote_count_indicator_bg));
                        } else {
                            ((OptionViewHolder) holder).countIndicator.setBackgroundColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(),R.color.vote_limit_max_bg));
                        }
                    } else {
                        ((OptionViewHolder) holder).constraints.setGuidelinePercent(R.id.vote_count_index_guideline, 0f);
                    }
                } else {
                    ((OptionViewHolder) holder).constraints.setGuidelinePercent(R.id.vote_count_index_guideline, voteCount / (float) maxVoteCount);
                    // For example, counts of 2 and 4 give a maximum of 4, so the bars sit at 0.5
                    // and 1.0. Every option tied at the maximum gets the winner colour.
                    if (voteCount != maxVoteCount) {
                        ((OptionViewHolder) holder).countIndicator.setBackgroundColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(), R.color.vote_count_indicator_bg));
                    } else {
                        ((OptionViewHolder) holder).countIndicator.setBackgroundColor(ContextCompat.getColor(((OptionViewHolder) holder).countText.getContext(), R.color.vote_win_bg));
                    }
                }
            }



            ((OptionViewHolder) holder).optionText.setText(item.getVoteTitle());

            // Status 3 shows counts and the voter indicator only to the writer. Status 1 shows
            // counts to everyone and never the indicator. Status 2 shows counts to everyone and
            // the indicator to the writer. Status 0 shows both to everyone. userId must be set for
            // statuses 2 and 3.
            switch(status) {
                case 3:
                    if (userId.equals(writerId)) {
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_count_txt, View.VISIBLE);
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.VISIBLE);
                        ((OptionViewHolder) holder).countText.setClickable(canVote);
                    } else {
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_count_txt, View.GONE);
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.GONE);
                    }
                    break;
                case 1:
                    ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_count_txt, View.VISIBLE);
                    ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.GONE);
                    ((OptionViewHolder) holder).countText.setClickable(false);
                    break;
                case 2:
                    ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_count_txt, View.VISIBLE);
                    if (userId.equals(writerId)) {
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.VISIBLE);
                        ((OptionViewHolder) holder).countText.setClickable(canVote);
                    } else {
                        ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.GONE);
                        ((OptionViewHolder) holder).countText.setClickable(false);
                    }
                    break;
                case 0:
                    ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_count_txt, View.VISIBLE);
                    ((OptionViewHolder) holder).constraints.setVisibility(R.id.vote_user_indicator, View.VISIBLE);
                    ((OptionViewHolder) holder).countText.setClickable(canVote);
                    break;
            }

            ((OptionViewHolder) holder).constraints.applyTo((ConstraintLayout) holder.itemView);
        } else {
            // Button rows change state only when a listener is set. They are disabled while the
            // vote is closed or frozen.
            if (holder != null && listener != null) {
                if (closed || frozen) {
                    holder.itemView.setEnabled(false);
                } else {
                    holder.itemView.setEnabled(true);
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null options map shows an empty list, and items adds its rows only once it is set.
        if (options == null) {
            return 0;
        } else {
            return options.size() + ((items != null) ? items.size() : 0);
        }
    }

    public void ignoreOptions(HashMap<String, HashMap> optionsIdentifier) {
    }

    public void updateOptions(HashMap<String, VoteItem> updatedOptions) {
        // The existing map is refilled, so any caller holding it sees the new options. Bars are
        // rescaled but nothing is redrawn here, so the caller must notify the adapter.
        options.clear();
        options.putAll(updatedOptions);
        recomputeMaxCount();
    }

    // The vote also counts as closed once its end time has passed; a closed vote drops the trailing button rows
    public void applyDeadline(String votedEnd, boolean closed) {
        // Any earlier freeze from a close tap is lifted once the new state arrives.
        frozen = false;
        this.closed = closed;
        if (!closed) {
            if (votedEnd != null) {
                // The date is parsed in the device's default time zone. If parsing fails, endTime
                // stays 0 and the vote is treated as having no deadline.
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                long endTime = 0;
                try {
                    endTime = format.parse(votedEnd).getTime();
                } catch (ParseException e) {

                }
                long currTime = new Date().getTime();
                if (endTime != 0 && endTime < currTime) {
                    this.closed = true;
                }
            }
        }
        // This empties the same list passed to setItems. Nothing is notified here, so the caller
        // must refresh the list.
        if (this.closed) {
            if (items != null) {
                items.clear();
            }
        }
    }

    public HashMap<String, VoteItem> getOptions() {
        return options;
    }

    private void submitVote(String id, Context context) {
        // The parameters are, in order, company, user, notice and option id. The same request is
        // sent whether or not the user already voted for this option.
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(userId);
        params.add(noticeId);
        params.add(id);
        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                // A reply with no tables, or with an ErrorMessage column, is dropped, and the
                // options stay unchanged.
                if (dataSet.tables.size() > 0 && dataSet.tables.get(0).columns.getColumnByName("ErrorMessage") ==null) {
                    DataSetContainer.DataTable table = dataSet.tables.get(0);
                    Paper votePaper = PaperHelper.parsePaperFromRecord(table.rows.get(0));
                    listener.onVoteLoaded(votePaper);
                    // A new map replaces the old one rather than refilling it. Its keys must still
                    // match orderedIds, which is not updated here.
                    options = votePaper.getVoteItems();
                    recomputeMaxCount();
                    notifyDataSetChanged();
                }
            }
        };
        new MobileQuery(context, callback, 0, null).sendListQuery("_SCAMobile_VotePapers", params, true);
    }

    // Highest vote count among the options, used to scale the count bars when no fixed limit applies
    public void recomputeMaxCount() {
        maxVoteCount = 0;
        // With fixed limits, bars use each option's own limit, so the maximum stays 0. Otherwise
        // counts of 1, 4 and 4 give 4; orderedIds must be set before this runs.
        if (!fixedMaxCount) {
            for (int i = 0; i < orderedIds.size(); i++) {
                int count = options.get(orderedIds.get(i)).getVoteCount();
                if (count > maxVoteCount) {
                    maxVoteCount = count;
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }


    /**
     * Read only when an attachment holder is created, so it must be set before layout.
     */
    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    /**
     * Option rows read this when they are created and button rows read it on each tap and bind.
     * submitVote's reply calls it without a null check.
     */
    public void setListener(VoteListener listener) {
        this.listener = listener;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
