/*
 * Shows who took part in a vote or attendance check attached to a notice. It has tabs for voters
 * grouped by option, for members who did not vote, and optionally for written remarks.
 * onCreateView reads the arguments, wires the tab buttons and calls loadVoteList. That query's
 * callback builds Voter and VoteItem objects from three result tables, fills the sectioned adapter
 * and then shows the participated tab. showNotParticipated works out non-voters from the voters
 * and participantIds lists filled by that callback, so it only gives a full result after loading
 * completes. showPaperRemarks runs its own query and swaps a linear remarks list onto the same
 * RecyclerView.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.login.MobileQuery;
import app.login.MobileQuery.ResultCallback;
import app.dataset.DataSetContainer.DataRow;
import app.dataset.DataSetContainer.DataSet;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.section.SectionSpanSizeLookup;
import kr.co.lanleto.companity.section.SectionedAdapter;

public class VoteListFragment extends Fragment implements BackPressHandler {

    /**
     * One entry per vote option, in the order of result table 0. An item's index is also its
     * section index in the adapter and its index in the voteIds list built while loading.
     */
    ArrayList<VoteItem> voteItems;
    /**
     * Every member who can vote, built from result table 2. The same Voter instances are shared
     * with the option lists and the non-participant list.
     */
    private ArrayList<Voter> voters;
    /**
     * Employee seqs of members linked to at least one option, each added once. showNotParticipated
     * treats anyone missing here as a non-voter.
     */
    private ArrayList<String> participantIds;
    RecyclerView voterRecycler;
    VoteSectionAdapter adapter;
    Button participatedButton;
    Button notParticipatedButton;
    ImageView noItemImage;
    TextView noItemText;
    NonParticipantAdapter nonParticipantAdapter;
    LoadingView loadingView;
    /**
     * Only created for a paper schedule. There it turns the option codes "1" to "4" into attend,
     * not attend, tardy and early labels.
     */
    HashMap<String, String> optionLabels;

    /**
     * Option id from the arguments that the list scrolls to after loading; may be null.
     */
    String voteId;
    /**
     * Position of voteId among the loaded options, or -1 when no id was given or it was not found.
     */
    int scrollIndex;
    int voteType;
    private String noticeId;

    /**
     * Read from the arguments; when false the review tab is hidden and never gets a listener.
     */
    boolean opinionEnabled;
    private Button reviewButton;
    boolean paperSchedule;

    public VoteListFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds the grid from scratch on each call. It binds a new NonParticipantAdapter to a fresh
     * list, then appends each voter whose empSeq is absent from participantIds, notifying one
     * insertion at a time. The loading view is hidden as soon as the first non-voter is found.
     * When none are found, the empty-state image and text are shown instead.
     */
    private void showNotParticipated() {
        if (isAdded()) {
            noItemImage.setVisibility(View.GONE);
            noItemText.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
            final ArrayList<Voter> nonParticipants = new ArrayList<>();
            nonParticipantAdapter = new NonParticipantAdapter(getActivity(), nonParticipants);
            voterRecycler.setAdapter(nonParticipantAdapter);
            // The column count is recomputed here, so a call after rotation picks up the new
            // screen width.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), calculateColumnCount(), RecyclerView.VERTICAL, false);
            voterRecycler.setLayoutManager(layoutManager);
            for (int i = 0; i < voters.size(); i++) {
                if (participantIds.indexOf(voters.get(i).getEmpSeq()) == -1) {
                    loadingView.setVisibility(View.GONE);
                    nonParticipants.add(voters.get(i));
                    nonParticipantAdapter.notifyItemInserted(nonParticipants.size() - 1);
                }
                // On the last voter, an empty result means everyone took part.
                if(i==voters.size()-1 && nonParticipants.size()==0){
                    loadingView.setVisibility(View.GONE);
                    noItemImage.setVisibility(View.VISIBLE);
                    noItemText.setVisibility(View.VISIBLE);
                }
            }
            // Also covers an empty voters list, where the loop body never runs and the check above
            // is never reached.
            if (nonParticipants.size() == 0) {
                loadingView.setVisibility(View.GONE);
                noItemImage.setVisibility(View.VISIBLE);
                noItemText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the light status bar set in onCreateView by restoring the transparent bar against
        // the host activity's addcreate view. The fragment must still have an activity here.
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
        super.onDestroyView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        WindowUtils.setLightStatusBar(getActivity(), container);
        View view = inflater.inflate(R.layout.fragment_vote_list, container, false);
        // Below API 23 the strip behind the toolbar gets a translucent colour instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            view.findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        voterRecycler = (RecyclerView) view.findViewById(R.id.voter_view_recycler);
        voterRecycler.setHasFixedSize(true);
        // The fragment must be created with arguments. noticeId is sent with both queries; VoteID,
        // the vote type and the two flags fall back to null, 0 or false when absent.
        Bundle bundle = getArguments();
        voteItems = new ArrayList<>();
        voters = new ArrayList<>();
        HashMap<Integer, ArrayList<Voter>> sections = new HashMap<>();
        voters = new ArrayList<>();
        participantIds = new ArrayList<>();
        noticeId = bundle.getString("noticeId");
        voteId = bundle.getString("VoteID");
        voteType = bundle.getInt(AppConstants.voteTypeKey);
        opinionEnabled = bundle.getBoolean("OpinionEnabled", false);
        paperSchedule = bundle.getBoolean("isPaperSchedule", false);
        participatedButton = (Button) view.findViewById(R.id.button_participated);
        notParticipatedButton = (Button) view.findViewById(R.id.button_not_participated);
        // The participated tab starts selected, matching the showParticipated call that ends
        // loading.
        participatedButton.setSelected(true);
        noItemImage = (ImageView) view.findViewById(R.id.no_item_found_img);
        noItemText = (TextView) view.findViewById(R.id.no_item_found_txt);
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        notParticipatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so the list is not
                // rebuilt for no reason.
                if (!notParticipatedButton.isSelected()) {
                    participatedButton.setSelected(false);
                    notParticipatedButton.setSelected(true);
                    // The review button is only touched when opinions are enabled, since otherwise
                    // it stays hidden.
                    if(opinionEnabled)reviewButton.setSelected(false);
                    showNotParticipated();

                }
            }
        });

        participatedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!participatedButton.isSelected()) {
                    participatedButton.setSelected(true);
                    notParticipatedButton.setSelected(false);
                    if(opinionEnabled)reviewButton.setSelected(false);
                    showParticipated();
                }
            }
        });
        reviewButton=(Button)view.findViewById(R.id.button_review_btn);
        if(opinionEnabled){
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other two tabs there is no selected check, so each tap reissues
                    // the remarks query.
                    participatedButton.setSelected(false);
                    notParticipatedButton.setSelected(false);
                    reviewButton.setSelected(true);
                    showPaperRemarks();
                }
            });
        }else
            reviewButton.setVisibility(View.GONE);

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Loading starts right away; the participated tab is shown from the query callback, not
        // from here.
        loadVoteList();
        if (paperSchedule) {
            final TextView headerText = (TextView) view.findViewById(R.id.toolbar_header_txt);
            headerText.setText(R.string.attendee_status);
        }
        return view;
    }


    @Override
    public boolean onBackPressed() {
        // Resets the status strip to white and removes this fragment with the slide-down
        // animations. The press is always reported as handled, even when the fragment is no longer
        // added and nothing is removed.
        if (isAdded()) {
            getView().findViewById(R.id.statusBarSub).setBackgroundColor(Color.WHITE);
            FragmentTransaction fT = getFragmentManager().beginTransaction();
            fT.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
            fT.remove(this);
            fT.commit();
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the current tab so the grid's column count follows the new width. The review
        // tab is left as it is because it uses a single-column list.
        if (participatedButton.isSelected()) showParticipated();
        else if (notParticipatedButton.isSelected()) showNotParticipated();
    }

    /**
     * calculates number of columns in a gridview
     *
     * @return number of columns
     */
    public int calculateColumnCount() {
        // Divides the screen width less the margin by one item's width, truncating so partial
        // columns are dropped. For example, a width of 1080 px, a margin of 40 px and a column
        // width of 200 px give (1080 - 40) / 200 = 5.2, so 5 columns.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int displayWidth = outMetrics.widthPixels;
        // The dimension is cut to whole pixels, then kept as a float so the final division is done
        // in floating point.
        float colWidth = (int) getResources().getDimension(R.dimen.vote_item_participated_width);
        int margin = (int) getResources().getDimension(R.dimen.voter_list_item_margin);
        return (int) ((displayWidth - margin) / colWidth);
    }

    /**
     * Sets up labels and the adapter, then sends one list query for the notice; everything else
     * happens in its callback.
     */
    void loadVoteList() {
        if (paperSchedule) {
            optionLabels = new HashMap<>();
            optionLabels.put("1", getString(R.string.attend));
            optionLabels.put("2", getString(R.string.not_attend));
            optionLabels.put("3", getString(R.string.tardy));
            optionLabels.put("4", getString(R.string.early));
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation();
        // The adapter wraps voteItems directly, so the items the callback adds become its
        // sections.
        adapter = new VoteSectionAdapter(getActivity(), voteItems);
        // Positional query parameters: the company seq, then the notice id.
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(noticeId);
        // Kept parallel to voteItems so a VoteID from the link table can be turned into a section
        // index.
        final ArrayList<String> voteIds = new ArrayList<>();
        ResultCallback getVoterCallback = new ResultCallback() {
            @Override
            public void deliverResult(DataSet result, String changedKey, String action) {
                // Parallel to voters, so an EmpSeq from the link table finds its Voter by the same
                // index.
                ArrayList<String> empseqs = new ArrayList<String>();
                SimpleDateFormat natTime = new SimpleDateFormat("yyyy-MM-dd");
                for (DataRow row : result.tables.get(2).rows) {
                    Voter voter = new Voter();
                    voter.setEmpSeq(row.getValueByName("EmpSeq"));
                    // The current user is shown with the "me" string; the isAdded check avoids
                    // calling getString while detached.
                    voter.setName(isAdded() && voter.getEmpSeq().equals(AppConstants.empSeq) ? getString(R.string.me) : row.getValueByName("UserName"));
                    voters.add(voter);
                    empseqs.add(voter.getEmpSeq());
                }
                for (int i = 0; i < result.tables.get(0).rows.size(); i++) {
                    DataRow v1Row = result.tables.get(0).rows.get(i);
                    VoteItem voteItem = new VoteItem();
                    // Text options use VoteTitle as it is or, for a paper schedule, its label from
                    // optionLabels, which yields null for an unknown code. Other vote types carry
                    // a yyyy-MM-dd date shown in the device's long date format. An unparsable date
                    // leaves an empty title and shows a toast.
                    if (voteType == AppConstants.ITEM_TYPE_TEXT)
                        voteItem.setTitle(paperSchedule ? optionLabels.get(v1Row.getValueByName("VoteTitle")) : v1Row.getValueByName("VoteTitle"));
                    else
                        try {
                            Date date = natTime.parse(v1Row.getValueByName("VoteTitle"));
                            Format formatter = DateFormat.getDateInstance(DateFormat.LONG);
                            voteItem.setTitle(formatter.format(date));
                        } catch (ParseException pex) {
                            voteItem.setTitle("");
                            Toast.makeText(getActivity(), R.string.vote_option_parse_error, Toast.LENGTH_SHORT).show();
                        }
                    // A missing VoteCount leaves the count at 0.
                    if (v1Row.getValueByName("VoteCount") != null)
                        voteItem.setCount(Integer.parseInt(v1Row.getValueByName("VoteCount")));
                    voteItem.setVoteId(v1Row.getValueByName("VoteID"));
                    voteIds.add(voteItem.getVoteId());
                    voteItem.setVoters(new ArrayList<Voter>());
                    // VoteLimit is optional; the header shows it after the count unless it is
                    // missing or "0".
                    if (v1Row.getValueByName("VoteLimit") != null)
                        voteItem.setLabel(v1Row.getValueByName("VoteLimit"));
                    voteItems.add(voteItem);
                }
                adapter.refreshSections();
                adapter.notifyDataSetChanged();
                // Each row in table 1 links one VoteID to one EmpSeq. Both must match loaded rows,
                // since an index of -1 makes the get calls throw. The shared Voter is added to the
                // option and recorded once as a participant. The section's whole range, from its
                // start position, is then reported as inserted.
                for (DataRow voteVoterRow : result.tables.get(1).rows) {
                    String voteId = voteVoterRow.getValueByName("VoteID");
                    int index = voteIds.indexOf(voteId);
                    VoteItem voteItem = voteItems.get(index);
                    String empseq = voteVoterRow.getValueByName("EmpSeq");
                    voteItem.getVoters().add(voters.get(empseqs.indexOf(empseq)));
                    if (participantIds.indexOf(empseq) == -1)
                        participantIds.add(empseq);
                    // Start position of this option's section; each earlier section takes its
                    // voter count plus a header and a footer.
                    int section = adapter.allocateArrays(index);
                    adapter.notifyItemRangeInserted(section, voteItems.get(index).getVoters().size() + 2);
                }
                adapter.refreshSections();
                // This is the voteId field; the loop variable of the same name is out of scope
                // here.
                if (voteId != null) {
                    scrollIndex = voteIds.indexOf(voteId);
                    // Scrolls to the section's start plus its voters plus two, the row after its
                    // footer. With one earlier-free section of 3 voters and scrollIndex 0, that is
                    // position 5.
                    if (scrollIndex != -1)
                        voterRecycler.scrollToPosition(adapter.allocateArrays(scrollIndex) + voteItems.get(scrollIndex).getVoters().size() + 2);
                } else
                    scrollIndex = -1;
                loadingView.setVisibility(View.GONE);
                // Switches to the participated tab only after all sections are filled.
                showParticipated();
            }
        };

        final MobileQuery vmq = new MobileQuery(getActivity(), getVoterCallback, 0, null);
        vmq.sendListQuery("_SCAMobile_GetVoterList", params, true);
    }

    void showParticipated() {
        if (isAdded()) {
            noItemText.setVisibility(View.GONE);
            noItemImage.setVisibility(View.GONE);
            // Puts the sectioned adapter back and gives it a fresh grid layout manager with the
            // current column count.
            voterRecycler.setAdapter(adapter);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), calculateColumnCount(), RecyclerView.VERTICAL, false);
            // Span sizes per position come from SectionSpanSizeLookup, which is given both the
            // adapter and this layout manager.
            layoutManager.setSpanSizeLookup(new SectionSpanSizeLookup(adapter, layoutManager));
            voterRecycler.setLayoutManager(layoutManager);
        }

    }

    void showPaperRemarks() {

        // Replaces the grid with a vertical list bound to an empty RemarkAdapter and fills it from
        // a separate query. Each call starts a new list and a new request.
        if (isAdded()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation();
            final ArrayList<RemarkAdapter.RemarkItem> remarkItems = new ArrayList<>();
            RemarkAdapter rAdapter = new RemarkAdapter(remarkItems, getActivity());
            noItemText.setVisibility(View.GONE);
            noItemImage.setVisibility(View.GONE);
            LinearLayoutManager layoutManager = new CustomLinearlayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManager.setReverseLayout(false);
            voterRecycler.setLayoutManager(layoutManager);
            voterRecycler.setAdapter(rAdapter);
            // Positional parameters: company seq, the current user's employee seq, then the notice
            // id.
            ArrayList<String> params = new ArrayList<>();
            params.add(AppConstants.companySeq);
            params.add(AppConstants.empSeq);
            params.add(noticeId);
            ResultCallback getRemarksCallback = new ResultCallback() {
                @Override
                public void deliverResult(DataSet result, String changedKey, String action) {
                    loadingView.setVisibility(View.GONE);
                    // UpdateDate is read as UTC, with its "T" replaced by a space, and shown in
                    // the device time zone to the minute. For example, 10:30 UTC becomes 19:30 on
                    // a device at UTC+9. A parse failure prints the trace and leaves the date
                    // unset, but the remark is still added.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    formatter.setTimeZone(TimeZone.getDefault());
                    SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for (DataRow row : result.tables.get(0).rows) {
                        RemarkAdapter.RemarkItem item = new RemarkAdapter.RemarkItem();
                        // A RemarksStatus of "U" marks the remark as modified.
                        item.setModified(row.getValueByName("RemarksStatus").equals("U"));
                        item.setRemark(row.getValueByName("Remarks"));
                        // The photo field receives the employee seq itself.
                        item.setPhotoUrl(row.getValueByName("EmpSeq"));
                        item.setUserName(row.getValueByName("UserName"));
                        try {
                            item.setDate(formatter.format(utcDateFormat.parse(row.getValueByName("UpdateDate").replace("T", " "))));
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        }
                        remarkItems.add(item);
                    }
                    rAdapter.notifyDataSetChanged();
                }
            };
            final MobileQuery remarksFetch = new MobileQuery(getActivity(), getRemarksCallback, 0, null);
            remarksFetch.sendListQuery("_SCAMobile_GetPaperRemarks", params, true);
        }

    }

    /**
     * One option: the title shown in its header, its vote count, an optional limit label, its id
     * and the members linked to it.
     */
    private class VoteItem {
        private String title;
        private int count;
        private String label;
        private String voteId;
        private ArrayList<Voter> voters = new ArrayList<>();

        VoteItem() {
        }


        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setVoters(ArrayList<Voter> voters) {
            this.voters = voters;
        }

        public String getLabel() {
            return label;
        }

        public void setVoteId(String voteId) {
            this.voteId = voteId;
        }

        public ArrayList<Voter> getVoters() {
            return this.voters;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVoteId() {
            return this.voteId;
        }

        public String getTitle() {
            return this.title;
        }

        @Override
        public boolean equals(Object obj) {
            // Two items are equal when their vote ids match; obj must be a VoteItem or the cast
            // throws.
            return ((VoteItem) obj).getVoteId().equals(voteId);
        }
    }

    /**
     * One member. imageUrl stays null until the first bind builds it from empSeq and caches it
     * here.
     */
    private class Voter {
        String empSeq;
        String name;
        String imageUrl;

        public String getEmpSeq() {
            return empSeq;
        }

        public void setEmpSeq(String empSeq) {
            this.empSeq = empSeq;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            // Members are equal when their empSeqs match; obj must be a Voter.
            return ((Voter) obj).getEmpSeq().equals(empSeq);
        }
    }

    /**
     * Each VoteItem forms one section: a header, one row per voter and an always-present footer.
     * Each section therefore takes voter count + 2 positions, which allocateArrays and the insert
     * notifications in loadVoteList rely on.
     */
    private class VoteSectionAdapter extends SectionedAdapter<HeaderViewHolder, VoterViewHolder, FooterViewHolder> {
        private Context context;
        private ArrayList<VoteItem> voteItems;

        VoteSectionAdapter(Context context, ArrayList items) {
            this.context = context;
            this.voteItems = items;
        }

        @Override
        protected void bindFooter(FooterViewHolder footer, int sectionIndex) {
        }

        /**
         * The header reads "title : " followed by the count or by count/limit. For example, a
         * count of 3 with a limit of "10" shows "3/10", while a limit of "0" or none shows "3".
         * Nothing is bound while detached.
         */
        @Override
        protected void bindHeader(HeaderViewHolder head, int index) {
            if (isAdded()) {
                head.titleText.setText(String.format("%s : ", voteItems.get(index).getTitle()));
                if (voteItems.get(index).getLabel() == null || voteItems.get(index).getLabel().equals("0"))
                    head.countText.setText(String.valueOf(voteItems.get(index).getCount()));
                else
                    head.countText.setText(String.format("%s/%s", String.valueOf(voteItems.get(index).getCount()), voteItems.get(index).getLabel()));

            }
        }

        @Override
        protected void bindItem(VoterViewHolder item, int index, int indexInIndex) {
            item.itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            item.nameText.setText(voteItems.get(index).getVoters().get(indexInIndex).getName());
            // A voter without an empSeq gets the default avatar. Otherwise the image URL is built
            // once and cached on the Voter, then loaded center-cropped with the default as
            // placeholder, keeping the fetched data in the disk cache.
            if (voteItems.get(index).getVoters().get(indexInIndex).getEmpSeq() != null) {
                if (voteItems.get(index).getVoters().get(indexInIndex).getImageUrl() == null)
                    voteItems.get(index).getVoters().get(indexInIndex).setImageUrl(PaperHelper.buildImageUrl(voteItems.get(index).getVoters().get(indexInIndex).getEmpSeq()));
                GlideRequestBuilder<Drawable> requestBuilder = ImageLoader.with(context).load(voteItems.get(index).getVoters().get(indexInIndex).getImageUrl());
                requestBuilder.centerCrop();
                requestBuilder.placeholder(R.drawable.user);
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
                requestBuilder.into(item.avatar);
            } else {
                item.avatar.setImageResource(R.drawable.user);
            }

        }

        @Override
        protected VoterViewHolder createItemViewHolder(ViewGroup p, int viewType) {
            View view = LayoutInflater.from(p.getContext()).inflate(R.layout.voterlist_item_user_item, p, false);
            return new VoterViewHolder(view);
        }

        @Override
        protected FooterViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
            final View view = getInflater().inflate(R.layout.vote_list_footer, parent, false);
            return new FooterViewHolder(view);
        }

        @Override
        protected int getSectionCount() {
            return voteItems.size();
        }

        @Override
        protected HeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
            final View view = getInflater().inflate(R.layout.vote_item_header, parent, false);
            return new HeaderViewHolder(view);
        }

        protected LayoutInflater getInflater() {
            return LayoutInflater.from(context);
        }

        @Override
        protected int getItemCountInSection(int section) {
            return voteItems.get(section).getVoters().size();
        }

        @Override
        protected boolean hasFooter(int section) {
            return true;
        }

        /**
         * calculates the number of recyclerview item count upto (but excluding) the index passed
         *
         * @param index index of the arraylist
         * @return number of items in recyclerview
         */
        int allocateArrays(int index) {
            // For example, with voter counts 3, 0 and 5, index 2 gives (3 + 2) + (0 + 2) = 7, and
            // index 0 gives 0.
            int position = 0;
            for (int i = 0; i < index; i++) {
                position += getItemCountInSection(i) + 2;
            }
            return position;
        }

    }

    /**
     * Flat grid over the list it is given. showNotParticipated keeps that list and appends to it
     * after binding, notifying each insert.
     */
    private class NonParticipantAdapter extends RecyclerView.Adapter<VoterViewHolder> {
        private Context context;
        private ArrayList<Voter> voters;

        NonParticipantAdapter(Context context, ArrayList<Voter> voters) {
            this.voters = voters;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return voters.size();
        }

        @Override
        public void onBindViewHolder(VoterViewHolder voterViewHolder, int position) {
            voterViewHolder.nameText.setText(voters.get(position).getName());
            // Builds and caches the image URL on first bind, as the sectioned rows do.
            if (voters.get(position).getImageUrl() == null)
                voters.get(position).setImageUrl(PaperHelper.buildImageUrl(voters.get(position).getEmpSeq()));
            GlideRequestBuilder<Drawable> requestBuilder = ImageLoader.with(context).load(voters.get(position).getImageUrl());
            requestBuilder.centerCrop();
            requestBuilder.placeholder(R.drawable.user);
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestBuilder.into(voterViewHolder.avatar);

        }

        @Override
        public VoterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voter_item_non_participant, parent, false);
            return new VoterViewHolder(view);
        }
    }

    /**
     * views for voter item
     */
    public static class VoterViewHolder extends RecyclerView.ViewHolder {
        /**
         * Used by both adapters, so both row layouts must contain voter_item_dp and
         * voter_item_name.
         */
        TextView nameText;
        ImageView avatar;

        public VoterViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.voter_item_dp);
            nameText = (TextView) itemView.findViewById(R.id.voter_item_name);

        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView countText;

        public HeaderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.vote_item_txt);
            countText = (TextView) view.findViewById(R.id.voter_item_count);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        /**
         * The footer binds nothing; it only fills the position after each section's voters.
         */
        public FooterViewHolder(View view) {
            super(view);
        }
    }


}
