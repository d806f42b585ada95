package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import app.dataset2.DataSetHelper;
import app.dataset.DataSetContainer.DataSet;
import app.login.MobileQuery;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;

import java.util.ArrayList;

/**
 * The papers of the news feed (layoutMode 0) or of a hashtag search (layoutMode 1). The feed has
 * one header row, the company photo strip, before the papers; the search has none. A loading
 * footer (in the feed always a row, blank while not loading) and a bottom spacer may follow the
 * papers. papers and paperIds belong to the fragment, which changes them and tells this adapter.
 * In the expanded (basic) view a paper shows its attachments, in the list view only its text.
 */
public class NewsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AttachmentAdapter.VideoHost {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PAPER = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_SPACER = 3;

    public interface ItemLayoutListener {
        /**
         * A paper was pinned: layout is a detached copy of its row, top the row's top in the list,
         * and constraints the pinned-box form that the copy takes once it is applied.
         */
        void onLayoutReady(int position, int top, ConstraintLayout layout, ConstraintSet constraints);

        void onReactionsRequested(String paperId);
    }

    private Context context;
    private ItemLayoutListener layoutListener;
    private PaperClickListener paperClickListener;
    private ArrayList<Paper> papers;
    private ArrayList<String> paperIds;
    private String userId;
    private int layoutMode;
    private int imageWidth;
    private SimpleExoPlayer player;
    /** True while player is one that this adapter made itself. */
    private boolean ownsPlayer;
    private LinearLayoutManager layoutManager;

    private boolean expanded = true;
    /** A new adapter shows the loading footer until its first papers arrive. */
    private boolean footerVisible = true;
    private boolean bottomSpacerVisible;
    private int bottomSpacerHeight;
    private int headerHeight;
    /** Ids of unseen papers that have been on screen, until the fragment reports and clears them. */
    private ArrayList<String> readPaperIds = new ArrayList<>();

    private Uri videoUri;
    private PlayerView playerView;
    private VisibilityView visibilityView;
    private View overlayView;

    /**
     * player may be null: the adapter then makes its own when the first attachments are shown.
     * All rows share that one player.
     */
    public NewsFeedAdapter(Context context, ItemLayoutListener layoutListener, PaperClickListener paperClickListener,
                           ArrayList<Paper> papers, ArrayList<String> paperIds, String userId, int layoutMode,
                           int imageWidth, SimpleExoPlayer player, LinearLayoutManager layoutManager) {
        this.context = context;
        this.layoutListener = layoutListener;
        this.paperClickListener = paperClickListener;
        this.papers = papers;
        this.paperIds = paperIds;
        this.userId = userId;
        this.layoutMode = layoutMode;
        this.imageWidth = imageWidth;
        this.player = player;
        this.layoutManager = layoutManager;
        this.headerHeight = (int) context.getResources().getDimension(R.dimen.companity_photos);
    }

    public int getHeaderCount() {
        return layoutMode == 0 ? 1 : 0;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }

    public void setFooterVisible(boolean visible) {
        if (footerVisible == visible)
            return;
        footerVisible = visible;
        int pos = getHeaderCount() + papers.size();
        if (layoutMode == 0)
            notifyItemChanged(pos);
        else if (visible)
            notifyItemInserted(pos);
        else
            notifyItemRemoved(pos);
    }

    public boolean isBottomSpacerVisible() {
        return bottomSpacerVisible;
    }

    public int getBottomSpacerHeight() {
        return bottomSpacerHeight;
    }

    public void setBottomSpacer(boolean visible, int height) {
        boolean wasVisible = bottomSpacerVisible;
        bottomSpacerVisible = visible;
        bottomSpacerHeight = visible ? height : 0;
        int pos = getItemCount() - 1;
        if (visible && wasVisible)
            notifyItemChanged(pos);
        else if (visible)
            notifyItemInserted(pos);
        else if (wasVisible)
            notifyItemRemoved(pos + 1);
    }

    /**
     * Stretches the header row to height. topItem is the list's first child, which is the header
     * only while the list is scrolled to the top.
     */
    public void updateHeaderHeight(int height, View topItem) {
        headerHeight = height;
        if (topItem != null && getHeaderCount() > 0 && topItem.getId() == R.id.feed_header) {
            topItem.getLayoutParams().height = height;
            topItem.requestLayout();
        }
    }

    /**
     * Adds the unseen papers now on screen to the read list and returns that list itself, so the
     * caller clears it once they are reported.
     */
    public ArrayList<String> getReadPaperIds() {
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int pos = Math.max(first, 0); pos <= last; pos++) {
            int index = pos - getHeaderCount();
            if (index < 0 || index >= papers.size())
                continue;
            Paper paper = papers.get(index);
            if (paper.getSeenTime() != paper.getUpdatedTime() && !readPaperIds.contains(paper.getPaperId()))
                readPaperIds.add(paper.getPaperId());
        }
        return readPaperIds;
    }

    /** The feed is covered by another screen: a playing video stops. */
    public void onLeaveFeed() {
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (ownsPlayer && player != null) {
            player.release();
            player = null;
            ownsPlayer = false;
        }
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + papers.size() + (footerVisible || layoutMode == 0 ? 1 : 0) + (bottomSpacerVisible ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderCount())
            return TYPE_HEADER;
        int index = position - getHeaderCount();
        if (index < papers.size())
            return TYPE_PAPER;
        if (index == papers.size() && (footerVisible || layoutMode == 0))
            return TYPE_FOOTER;
        return TYPE_SPACER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new SimpleHolder(inflater.inflate(R.layout.companity_feed_header, parent, false));
            case TYPE_PAPER:
                return new PaperHolder(inflater.inflate(R.layout.companity_feed_item, parent, false));
            case TYPE_FOOTER:
                return new SimpleHolder(inflater.inflate(R.layout.companity_feed_footer, parent, false));
            default:
                View spacer = new View(parent.getContext());
                spacer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                return new SimpleHolder(spacer);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                holder.itemView.getLayoutParams().height = headerHeight;
                break;
            case TYPE_PAPER:
                ((PaperHolder) holder).bind(papers.get(position - getHeaderCount()));
                break;
            case TYPE_FOOTER:
                holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.INVISIBLE);
                break;
            case TYPE_SPACER:
                holder.itemView.getLayoutParams().height = bottomSpacerHeight;
                break;
            default:
                break;
        }
    }

    /**
     * Fills a paper row: sender ("me" for the user's own), receivers, date, text, reaction count,
     * pin state and, in the expanded view, the attachments.
     */
    private void bindPaper(View row, Paper paper, boolean withAttachments) {
        TextView userName = row.findViewById(R.id.userName);
        TextView toName = row.findViewById(R.id.toName);
        TextView textContent = row.findViewById(R.id.textContent);
        TextView reactCount = row.findViewById(R.id.reactTextCount);
        userName.setText(userId != null && userId.equals(paper.getCreatedBy()) ? context.getString(R.string.me) : paper.getCreatedByName());
        if (paper.isOfficial())
            toName.setText(R.string.all);
        else if (paper.hasOtherReceivers())
            toName.setText(String.format(context.getString(R.string.and_others), paper.getReceiverName()));
        else if (paper.getReceiverName() == null || paper.getReceiverName().isEmpty())
            toName.setText(R.string.me);
        else
            toName.setText(paper.getReceiverName());
        ((TextView) row.findViewById(R.id.subText)).setText(paper.getCreatedDate());
        textContent.setText(paper.getContent());
        textContent.setMaxLines(expanded ? Integer.MAX_VALUE : 2);
        reactCount.setText(String.valueOf(paper.getFeedbackCount()));
        row.findViewById(R.id.officialNotice).setVisibility(paper.isOfficial() ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.pinBtn).setBackgroundResource(paper.isPinned() ? R.drawable.companity_newsfeed_pin_on : R.drawable.companity_newsfeed_pin_off);

        GlideRequestBuilder<Drawable> loader = ImageLoader.with(context).load(PaperHelper.buildImageUrl(paper.getCreatedBy()));
        loader.placeholder(R.drawable.user);
        loader.centerCrop();
        loader.into((ImageView) row.findViewById(R.id.userDP));

        RecyclerView attachmentList = row.findViewById(R.id.attachmentContent);
        // As in the detail screen, a schedule's event is not shown as an attachment.
        if (withAttachments && paper.getAttachments() != null && paper.getAttachments().size() > 0
                && paper.getPaperType() != AppConstants.PAPER_TYPE_SCHEDULE) {
            if (player == null) {
                player = new SimpleExoPlayer.Builder(context).build();
                ownsPlayer = true;
            }
            AttachmentAdapter adapter = new AttachmentAdapter(imageWidth, player, this, layoutMode, false);
            adapter.setItems(paper.getAttachments());
            attachmentList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            attachmentList.setAdapter(adapter);
            attachmentList.setVisibility(View.VISIBLE);
        } else {
            attachmentList.setAdapter(null);
            attachmentList.setVisibility(View.GONE);
        }
    }

    class PaperHolder extends RecyclerView.ViewHolder {
        PaperHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition() - getHeaderCount();
                    if (index >= 0 && index < papers.size())
                        paperClickListener.onPaperClick(papers.get(index));
                }
            });
            itemView.findViewById(R.id.reactTextCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = getAdapterPosition() - getHeaderCount();
                    if (index >= 0 && index < papers.size())
                        layoutListener.onReactionsRequested(papers.get(index).getPaperId());
                }
            });
            itemView.findViewById(R.id.pinBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View b) {
                    int index = getAdapterPosition() - getHeaderCount();
                    if (index < 0 || index >= papers.size())
                        return;
                    final Paper item = papers.get(index);
                    b.setEnabled(false);
                    MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
                        @Override
                        public void deliverResult(DataSet result, String changedKey, String action) {
                            b.setEnabled(true);
                            if (!DataSetHelper.isSuccessDataSet(result) || result.tables.get(0).rows.isEmpty())
                                return;
                            Paper paper = PaperHelper.parsePaperFromRecord(result.tables.get(0).rows.get(0));
                            int pos = paperIds.indexOf(paper.getPaperId());
                            if (pos != -1 && paper.isPinned())
                                showPinnedCopy(pos + getHeaderCount(), paper);
                            // The fragment puts the server's paper into its lists and the pinned strip.
                            paperClickListener.onPaperChanged(paper);
                        }
                    };
                    MobileQuery query = new MobileQuery(b.getContext(), cb, 0, null);
                    ArrayList<String> params = new ArrayList<>();
                    params.add(AppConstants.companySeq);
                    params.add(AppConstants.empSeq);
                    params.add(item.getPaperId());
                    query.sendListQuery(item.isPinned() ? "_SCAMobile_UnPinUserPaper" : "_SCAMobile_PinUserPaper", params, true);
                }
            });
        }

        void bind(Paper paper) {
            bindPaper(itemView, paper, expanded);
        }
    }

    /**
     * Hands the listener a copy of the pinned paper's row at the row's place, with the
     * constraints of a pinned box: only sender and text stay.
     */
    private void showPinnedCopy(int position, Paper paper) {
        View row = layoutManager.findViewByPosition(position);
        if (row == null)
            return;
        ConstraintLayout copy = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.companity_feed_item, null, false);
        bindPaper(copy, paper, false);
        copy.setLayoutParams(new ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(copy);
        constraints.setVisibility(R.id.toName, View.GONE);
        constraints.setVisibility(R.id.subText, View.GONE);
        constraints.setVisibility(R.id.userDP, View.GONE);
        constraints.setVisibility(R.id.pinBtn, View.GONE);
        constraints.setVisibility(R.id.reactTextCount, View.GONE);
        constraints.setVisibility(R.id.attachmentContent, View.GONE);
        constraints.setVisibility(R.id.officialNotice, View.GONE);
        layoutListener.onLayoutReady(position, row.getTop(), copy, constraints);
    }

    static class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public PlayerView getPlayerView() {
        return playerView;
    }

    @Override
    public void bindVideo(Uri uri, PlayerView view, VisibilityView visibility, View overlay) {
        videoUri = uri;
        playerView = view;
        visibilityView = visibility;
        overlayView = overlay;
    }

    @Override
    public Uri getVideoUri() {
        return videoUri;
    }

    @Override
    public VisibilityView getVisibilityView() {
        return visibilityView;
    }

    @Override
    public View getOverlayView() {
        return overlayView;
    }
}
