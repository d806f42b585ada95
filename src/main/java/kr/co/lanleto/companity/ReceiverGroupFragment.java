/*
 * Lets the user pick message receivers from the company member list, shown in a RecyclerView whose
 * rows are a block of section entries followed by the filtered members. onCreateView calls
 * requestMembers, whose server result SyncTask stores in the background; reloadMembers then reads
 * the local CMPTYUsers table, and buildSections adds recent-receiver groups and headers before
 * refreshing the list. The click handlers keep selection consistent in two places: the selected
 * flag on each FeedbackItem and the selectedMembers list, which updateReceiverText turns into a
 * width-fitted summary line. Typing in the search box refilters through filterMembers, and
 * closeFragment hands selectedMembers to the listener before removing the fragment.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.login.MobileQuery;
import app.database.LocalDatabase;
import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.session.UserValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.model.MemberGroup;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.decoration.StickyHeaderDecoration;

public class ReceiverGroupFragment extends Fragment implements BackPressHandler {
    /**
     * Receives the fragment's live selectedMembers list when the fragment closes, not a copy of
     * it.
     */
    public interface SelectionListener {
        void onSelected(ArrayList<FeedbackItem> selectedItems);
    }

    private RecyclerView memberList;
    private EditText searchText;
    private LoadingView loadingView;
    private ImageView clearButton;
    private TextView receiversText;

    /**
     * Section rows used when no search is active: an optional Recent header, one MemberGroup per
     * recent receiver group, then the all header; groups with null empSeqs act as headers.
     */
    private ArrayList<MemberGroup> recentGroups;
    /**
     * Rows currently at adapter positions 0 to size-1; member rows start at sections.size(), so
     * every position conversion adds or subtracts this size.
     */
    private ArrayList<MemberGroup> sections;
    private ArrayList<FeedbackItem> allMembers;
    /**
     * Holds the same FeedbackItem objects as allMembers, so a selected flag set through one list
     * is seen through the other.
     */
    private ArrayList<FeedbackItem> filteredMembers;
    /**
     * Screen width minus receive_grp_complement, set in onActivityCreated and used as the pixel
     * budget for recent-group titles and the receiver line.
     */
    private int receiverWidth;

    private MemberListAdapter adapter;

    /**
     * Kept across onCreateView when setSelectedMembers was called first; its order is the order of
     * selection, which the delete key relies on to drop the newest entry.
     */
    private ArrayList<FeedbackItem> selectedMembers;
    SelectionListener listener;

    /**
     * Row for a recent receiver group; clicking the title adds the group's members to the
     * selection, and the delete icon removes the group from the database and from the list.
     */
    class RecentViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView deleteButton;
        public RecentViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.receive_grp_title);
            deleteButton = (ImageView)view.findViewById(R.id.recent_del);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MemberGroup selGroup = sections.get(getAdapterPosition());
                    // Joins the group's empSeqs with commas, the same form buildSections splits
                    // when reading recent receivers, so the stored row can be matched.
                    StringBuffer empSeqs = new StringBuffer();
                    for (String seq : selGroup.getEmpSeqs()) {
                        if (empSeqs.length() != 0) {
                            empSeqs.append(",");
                        }
                        empSeqs.append(seq);
                    }
                    LocalDatabase db = LocalDatabase.getInstance(ReceiverGroupFragment.this.getActivity());
                    db.deleteRecentReceiver(empSeqs.toString());
                    db.close();

                    recentGroups.remove(selGroup);
                    int delPos = getAdapterPosition();
                    sections.remove(delPos);

                    // if no recent groups left
                    if (sections.size() == 2 & delPos == 1) {
                        // After the last group is removed, sections is [Recent header, all header]
                        // and the deleted row was at 1; both lists then drop the Recent header at
                        // index 0, and the two adapter rows are removed together.
                        sections.remove(0);
                        recentGroups.remove(0);
                        adapter.notifyItemRangeRemoved(0, 2);
                    }
                    else {
                        adapter.notifyItemRemoved(getAdapterPosition());
                    }
                }
            });
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds only members of the group that are not already selected, so earlier
                    // picks are not duplicated in selectedMembers; empSeqs with no loaded member
                    // are ignored.
                    for (String seq : sections.get(getAdapterPosition()).getEmpSeqs()) {
                        for (FeedbackItem allMember : allMembers) {
                            if (allMember.getEmpSeq().equals(seq) && !allMember.isSelected()) {
                                allMember.setSelected(true);
                                selectedMembers.add(allMember);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    updateReceiverText();
                }
            });
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        public HeaderViewHolder(View view) {
            super(view);
            title = (TextView)view;
        }
    }

    /**
     * Row for one member; the checkbox image's selected state is reset from the item's flag on
     * every bind.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView title;
        ImageView checkBox;
        View dot;
        public MemberViewHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.member_dp);
            title = (TextView)view.findViewById(R.id.receive_grp_title);
            checkBox = (ImageView) view.findViewById(R.id.receive_grp_chk);
            dot = view.findViewById(R.id.receiver_dot);
            checkBox.setSelected(false);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isSelected = checkBox.isSelected();
                    // Converts the adapter position to an index into filteredMembers: with
                    // sections [Recent, group, all] and the row at position 5, the member is
                    // filteredMembers[2].
                    int pos = getAdapterPosition() - sections.size();
                    ArrayList<FeedbackItem> selectedList = selectedMembers;
                    Object selItem = filteredMembers.get(pos);
                    if (isSelected) {
                        selectedList.remove(selItem);
                    }
                    else {
                        selectedList.add((FeedbackItem)selItem);
                    }
                    // Because filteredMembers and allMembers share objects, this flips the same
                    // flag that onBindViewHolder reads.
                    int orgIndex = allMembers.indexOf(filteredMembers.get(pos));
                    allMembers.get(orgIndex).setSelected(!isSelected);
                    updateReceiverText();

                    adapter.notifyItemChanged(getAdapterPosition());
                    // Clearing the search text triggers filterMembers with an empty filter, which
                    // restores the full list and the recent sections after every pick.
                    searchText.setText("");
                }
            });
        }
    }

    /**
     * Serves the sections first and filteredMembers after them, and tells StickyHeaderDecoration
     * which positions are headers.
     */
    private class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            StickyHeaderDecoration.StickyHeaderAdapter {
        @Override
        public int getItemCount() {
            return sections.size() + filteredMembers.size();
        }

        @Override
        public void bindHeaderView(View view, int pos) {
            if (pos < sections.size()) {
                TextView title = (TextView) view;
                title.setText(sections.get(pos).getTitle());
            }
        }

        @Override
        public boolean isHeader(int pos) {
            // Only section entries without empSeqs are headers; the -1 check covers the
            // no-position value, and member rows are never headers.
            if (pos < sections.size() && pos != -1 && sections.get(pos).getEmpSeqs() == null) {
                return true;
            }
            return false;
        }

        @Override
        public int getHeaderLayoutId(int itemPosition) {
            return R.layout.companity_receive_header;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types come from getItemViewType: 3 is a header, 1 is a member, and anything
            // else is a recent group.
            if (viewType == 3) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.companity_receive_header, parent, false);
                return new HeaderViewHolder(view);
            }
            else if (viewType == 1) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.companity_receive_grp_item, parent, false);
                return new MemberViewHolder(view);
            }
            else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.companity_recent_grp_item, parent, false);
                return new RecentViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MemberViewHolder) {
                MemberViewHolder mvh = (MemberViewHolder)holder;
                // Subtracting sections.size() indexes filteredMembers, matching the layout that
                // getItemCount counts.
                int offset = position-sections.size();
                mvh.title.setText(filteredMembers.get(offset).getUserNameInitialSound());
                if (!filteredMembers.get(offset).isOn()) {
                    mvh.dot.setVisibility(View.INVISIBLE);
                }
                else {
                    mvh.dot.setVisibility(View.VISIBLE);
                }
                // Loads the member photo by empSeq, showing the user drawable while loading and on
                // failure and caching the fetched data on disk.
                GlideRequestBuilder<Drawable> glideRequest = ImageLoader.with(ReceiverGroupFragment.this.getActivity()).load(PaperHelper.buildImageUrl(filteredMembers.get(offset).getEmpSeq()));
                glideRequest.optionalCenterCrop();
                glideRequest.placeholder(R.drawable.user);
                glideRequest.error(R.drawable.user);
                glideRequest.diskCacheStrategy(DiskCacheStrategy.DATA);
                glideRequest.centerCrop();
                glideRequest.into(mvh.photo);
                mvh.checkBox.setSelected(filteredMembers.get(offset).isSelected());
            }
            else if (holder instanceof RecentViewHolder){
                RecentViewHolder rvh = (RecentViewHolder)holder;
                String title = sections.get(position).getTitle();
                TextView tv = rvh.title;
                // A group without a title is summarised from its display names and fitted to
                // receiverWidth, using the same scheme updateReceiverText applies to selected
                // members.
                if (title == null) {
                    String[] displayNames = sections.get(position).getDisplayNames();
                    StringBuilder titleBuilder = new StringBuilder();
                    for (int i=0; i < displayNames.length; ++i) {
                        if (i!=0) {
                            titleBuilder.append(", ");
                        }

                        String moreString;
                        // Checks whether the names so far plus the and_other text, with the count
                        // of names after i, still fit; if they do not, the previously added name
                        // is taken back.
                        String overString = titleBuilder.toString() + getString(R.string.and_other, new Object[]{String.valueOf(displayNames.length - i - 1)} );
                        if (exceedsWidth(overString , tv, receiverWidth)) {
                            String maxString = titleBuilder.toString();
                            // Starts two characters before the last added name, so its ", "
                            // separator is removed too; the start is clamped at 0 for the first
                            // name, and StringBuilder clamps an end index past the length.
                            int pos = Math.max(0, maxString.lastIndexOf(displayNames[i - 1])-2);
                            titleBuilder.delete(pos, titleBuilder.toString().length()+1);
                            // The count is length - i + 1 because the removed name i-1 is now
                            // hidden along with names i onward: with 5 names and removal at i = 2,
                            // names B to E give 4.
                            moreString = getString(R.string.and_other, new Object[]{String.valueOf(displayNames.length - i + 1)} );
                            titleBuilder.append(moreString);
                            break;
                        }
                        String overString2 = titleBuilder.toString() + displayNames[i];
                        // If name i itself would overflow, only names i onward are counted: with 5
                        // names stopping at i = 3, the and_other text gets 2.
                        if (exceedsWidth(overString2 , tv, receiverWidth)) {
                            moreString = getString(R.string.and_other, new Object[]{String.valueOf(displayNames.length - i)} );
                            titleBuilder.append(moreString);
                            break;
                        }
                        titleBuilder.append(displayNames[i]);
                    }
                    title = titleBuilder.toString();
                }
                tv.setText(title);
            }
            else {
                HeaderViewHolder hvh = (HeaderViewHolder)holder;
                hvh.title.setText(sections.get(position).getTitle());
            }
        }

        /**
         * Walks backward from the item until isHeader is true and returns that position, or 0 when
         * none is found; with sections [Recent, group, all], any member row resolves to 2.
         */
        @Override
        public int getHeaderPositionForItem(int itemPosition) {
            int headerPosition = 0;
            do {
                if (this.isHeader(itemPosition)) {
                    headerPosition = itemPosition;
                    break;
                }
                itemPosition -= 1;
            } while (itemPosition >= 0);
            return headerPosition;
        }

        @Override
        public int getItemViewType(int pos) {
            // Positions past the sections are members (1); sections with empSeqs are recent groups
            // (2); the rest are headers (3).
            if (pos >= sections.size()) {
                return 1;
            }

            if (sections.get(pos).getEmpSeqs() != null) {
                return 2;
            }

            return 3;
        }
    }

    /**
     * Measures with the TextView's own paint so the check matches how the text will draw; reaching
     * the width exactly counts as exceeding it.
     */
    private boolean exceedsWidth(String str, TextView tv, int width) {
        float textWidth = tv.getPaint().measureText(str);
        if (textWidth >= width) {
            return true;
        }
        return false;
    }

    /**
     * Writes the receiver line: names fitted to the width for two or more members, the single name
     * for one, and empty text otherwise.
     */
    private void updateReceiverText() {
        // The multi-name branch needs isAdded because it reads getView and string resources; the
        // one-name and empty branches do not.
        if (selectedMembers.size() > 1 && isAdded()) {
            StringBuilder receiversBuilder = new StringBuilder();
            View receiversTitleText = getView().findViewById(R.id.receiver_to);
            // Subtracts the width of the receiver_to label next to the names from the shared
            // budget.
            int allowedWidth = receiverWidth - receiversTitleText.getWidth();
            // append names while they fit, then end with an "and others" count
            for (int i =0; i < selectedMembers.size(); ++i) {
                if (i!=0) {
                    receiversBuilder.append(", ");
                }

                String moreString;
                String overString = receiversBuilder.toString() + getString(R.string.and_other, new Object[]{String.valueOf(selectedMembers.size() - i - 1)} );
                if (exceedsWidth(overString , receiversText, allowedWidth)) {
                    String maxString = receiversBuilder.toString();
                    // Backs out the previous name together with its leading separator, as in the
                    // recent-group title, and counts it with the rest.
                    int pos = Math.max(0, maxString.lastIndexOf(selectedMembers.get(i - 1).getUserNameInitialSound())-2);
                    receiversBuilder.delete(pos, receiversBuilder.toString().length()+1);
                    moreString = getString(R.string.and_other, new Object[]{String.valueOf(selectedMembers.size() - i + 1)} );
                    receiversBuilder.append(moreString);
                    break;
                }
                String overString2 = receiversBuilder.toString() + selectedMembers.get(i).getUserNameInitialSound();
                if (exceedsWidth(overString2 , receiversText, allowedWidth)) {
                    moreString = getString(R.string.and_other, new Object[]{String.valueOf(selectedMembers.size() - i)} );
                    receiversBuilder.append(moreString);
                    break;
                }
                receiversBuilder.append(selectedMembers.get(i).getUserNameInitialSound());
            }
            receiversText.setText(receiversBuilder.toString());
            return;
        }
        if (selectedMembers.size() == 1) {
            receiversText.setText(selectedMembers.get(0).getUserNameInitialSound());
            return;
        }
        receiversText.setText("");
    }

    /**
     * Rebuilds allMembers and filteredMembers from the local CMPTYUsers table for the current
     * session's Dsn, company, user and site, then builds the sections.
     */
    private void reloadMembers() {
        loadingView.stopAnimation();
        loadingView.setVisibility(View.GONE);
        allMembers.clear();
        filteredMembers.clear();
        LocalDatabase db = LocalDatabase.getInstance(getActivity());
        FeedbackItem recentItem;
        ArrayList<String[]> whereList = new ArrayList<String[]>();
        whereList.add(new String[]{"Dsn", UserValues.dsnBis });
        whereList.add(new String[]{"CompanySeq", String.valueOf(UserValues.companySeq) });
        whereList.add(new String[]{"UserSeq", String.valueOf(UserValues.userSeq) });
        whereList.add(new String[]{"LanSeq", String.valueOf(UserValues.siteSeq) });
        Cursor cursor = db.selectAll("CMPTYUsers", DataSetHelper.buildWhereClause(whereList));
        while (!cursor.isAfterLast()) {
            recentItem = new FeedbackItem();
            recentItem.setEmpSeq(cursor.getString(cursor.getColumnIndex("EmpSeq")));
            recentItem.setUserName(cursor.getString(cursor.getColumnIndex("Name")));
            recentItem.setDeptName(cursor.getString(cursor.getColumnIndex("DeptName")));
            recentItem.setUserNameInitialSound(cursor.getString(cursor.getColumnIndex("UserNameInitialSound")));
            recentItem.setDeptNameInitialSound(cursor.getString(cursor.getColumnIndex("DeptNameInitialSound")));
            String isOn = cursor.getString(cursor.getColumnIndex("IsOn"));
            // Any IsOn value other than "1" marks the member as off, which hides the online dot
            // when the row is bound.
            recentItem.setOn(isOn.equals("1"));
            recentItem.setDeptSeq(cursor.getInt(cursor.getColumnIndex("DeptSeq")));

            // Selection survives a reload through indexOf, which uses FeedbackItem's equals to
            // compare against the items already in selectedMembers.
            if (selectedMembers.indexOf(recentItem) != -1) {
                recentItem.setSelected(true);
            }
            else {
                recentItem.setSelected(false);
            }

            // Rows without an initial-sound name, and the logged-in user's own row, are left out
            // of both lists.
            if (recentItem.getUserNameInitialSound() != null && !recentItem.getEmpSeq().equals(String.valueOf(UserValues.empSeq))) {
                allMembers.add(recentItem);
                filteredMembers.add(recentItem);
            }
            cursor.moveToNext();
        }
        cursor.close();
        db.close();

        buildSections();
    }

    /**
     * Shows the loading view and asks the server for user info; on success SyncTask stores the
     * result, and reloadMembers later hides the loading view.
     */
    private void requestMembers() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation();
        MobileQuery.ResultCallback ui = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                // An error is detected when the first table is named ErrorMessage or has an
                // ErrorMessage column; the list is then left unchanged.
                if (result.tables.get(0).name.equals("ErrorMessage") || result.tables.get(0).columns.indexOf("ErrorMessage") != -1) {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    return;
                }
                new SyncTask().execute(result);
            }
        };

        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(AppConstants.companySeq);
        arguments.add(String.valueOf(UserValues.siteSeq));
        LocalDatabase db = LocalDatabase.getInstance(getActivity());
        // The third argument is the SyncDate stored for this session in CMPTYUserSyncTable.
        arguments.add(db.getStringColumn("CMPTYUserSyncTable", "SyncDate", " where Dsn = '" + UserValues.dsnBis + "' and CompanySeq = " + UserValues.companySeq +
                " and UserSeq = " +UserValues.userSeq + " and LanSeq = " + UserValues.siteSeq));
        MobileQuery quer = new MobileQuery(getActivity(), ui, 0, null);
        quer.sendListQuery("_SCAMobile_GetUsersInfo", arguments, true);
    }

    /**
     * Appends the recent-receiver groups and the all header to recentGroups, copies them into
     * sections, and fills each group's display names from allMembers.
     */
    private void buildSections() {
        MemberGroup header;
        LocalDatabase db = LocalDatabase.getInstance(getActivity());
        Cursor cursor = db.getRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq);

        // The Recent header is added only when at least one recent row exists, so the list never
        // shows an empty Recent section.
        if (cursor.getCount() > 0 && isAdded()) {
            header = new MemberGroup();
            header.setTitle(getString(R.string.Recent));
            recentGroups.add(header);

            while (!cursor.isAfterLast()) {
                MemberGroup recent = new MemberGroup();
                // Column 0 holds comma-joined empSeqs, the format the delete handler rebuilds when
                // it removes a group.
                recent.setEmpSeqs(cursor.getString(0).split(","));
                recentGroups.add(recent);
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();

        header = new MemberGroup();
        if (isAdded()) {
            // The all header is still added when the fragment is detached, only without its title.
            header.setTitle(getString(R.string.all));
        }
        recentGroups.add(header);

        sections.clear();
        sections.addAll(recentGroups);
        for (MemberGroup recent : recentGroups) {
            String[] empSeqs = recent.getEmpSeqs();
            if (empSeqs != null) {
                List empSeqList = Arrays.asList(empSeqs);
                // Counts down the empSeqs still unmatched so the scan over allMembers stops once
                // every one is found; slots for members that were not loaded stay unset.
                int remaining = empSeqs.length;
                for (FeedbackItem fi : allMembers) {
                    if (empSeqList.contains(fi.getEmpSeq())) {
                        remaining--;
                        // Each name goes into the display-name slot at its empSeq's index, which
                        // keeps names in the group's stored order.
                        recent.getDisplayNames()[empSeqList.indexOf(fi.getEmpSeq())] = fi.getUserNameInitialSound();
                    }
                    if (remaining == 0) {
                        break;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
        updateReceiverText();
    }

    /**
     * Runs the sync off the main thread and then reloads from the database on the main thread,
     * whatever the sync returned.
     */
    private class SyncTask extends AsyncTask<DataSetContainer.DataSet, Void, Boolean> {
        @Override
        protected Boolean doInBackground(DataSetContainer.DataSet... params) {
            // The lists are emptied here, on the background thread, before syncCompanyUsers writes
            // the result through the activity.
            allMembers.clear();
            filteredMembers.clear();
            return PaperHelper.syncCompanyUsers(params[0], getActivity());
        }

        @Override
        protected void onPostExecute(Boolean s) {
            reloadMembers();
        }
    }

    /**
     * Rebuilds filteredMembers for the search text: an empty filter restores the recent sections
     * and all members, and any other filter replaces the sections with one search header.
     */
    private void filterMembers(CharSequence filter) {
        // The text watcher can fire before the adapter exists, so nothing is filtered until
        // onCreateView has created the adapter.
        if (adapter == null) {
            return;
        }

        filteredMembers.clear();
        if (filter.length() == 0) {
            sections.clear();
            sections.addAll(recentGroups);
            filteredMembers.addAll(allMembers);
        }
        else {
            sections.clear();
            MemberGroup searchHeader = new MemberGroup();
            searchHeader.setTitle(getString(R.string.search));
            sections.add(searchHeader);
            for (int i = 0; i < allMembers.size(); i++) {
                // Skips members without an initial-sound name and any member already added.
                if (allMembers.get(i).getUserNameInitialSound() != null && filteredMembers.indexOf(allMembers.get(i)) == -1) {
                    // Names and department names must contain the filter as typed, while the
                    // initial-sound fields are compared ignoring case.
                    if (allMembers.get(i).getDeptName().contains(filter) ||
                            allMembers.get(i).getUserName().contains(filter) ||
                            allMembers.get(i).getUserNameInitialSound().toLowerCase().contains(filter.toString().toLowerCase())||
                            allMembers.get(i).getDeptNameInitialSound().toLowerCase().contains(filter.toString().toLowerCase())) {
                        filteredMembers.add(allMembers.get(i));
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Creates fresh lists except selectedMembers, wires the search, clear and receiver controls,
     * attaches the adapter with sticky headers, and starts loading members.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (selectedMembers == null) {
            selectedMembers = new ArrayList<FeedbackItem>();
        }
        filteredMembers = new ArrayList<FeedbackItem>();
        recentGroups = new ArrayList<MemberGroup>();
        sections = new ArrayList<MemberGroup>();
        allMembers = new ArrayList<FeedbackItem>();
        View view = inflater.inflate(R.layout.companity_receive_grp, container, false);
        memberList = (RecyclerView)view.findViewById(R.id.companity_memberlist);
        receiversText = (TextView) view.findViewById(R.id.receiver_users);
        receiversText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectedPopup();
            }
        });
        searchText = (EditText) view.findViewById(R.id.search_text);
        loadingView = (LoadingView) view.findViewById(R.id.progress_bar);
        clearButton = (ImageView) view.findViewById(R.id.receivers_del);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text first runs filterMembers with an empty filter, so
                // filteredMembers mirrors allMembers in the same order and an allMembers index can
                // be used on it directly.
                searchText.setText("");
                if (selectedMembers.size() > 0) {
                    for (int i = 0; i < selectedMembers.size(); ++i) {
                        int all = allMembers.indexOf(selectedMembers.get(i));
                        filteredMembers.get(all).setSelected(false);
                        int displayedIndex = filteredMembers.indexOf(selectedMembers.get(i));
                        if (displayedIndex != -1) {
                            // Refreshes only rows currently displayed, shifted past the section
                            // rows.
                            adapter.notifyItemChanged(displayedIndex + sections.size());
                        }
                    }
                    selectedMembers.clear();
                    updateReceiverText();
                }
            }
        });


        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Each delete key press, on key down, removes the most recently selected member;
            // returning false lets the EditText handle the key too, so any search text still loses
            // a character.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (selectedMembers.size() > 0) {
                        int displayedIndex = filteredMembers.indexOf(selectedMembers.get(selectedMembers.size() - 1));
                        Log.i("skTest", "displayedIndex" + displayedIndex);
                        int all = allMembers.indexOf(selectedMembers.get(selectedMembers.size() - 1));
                        // The -1 checks skip lists that do not contain the selected member.
                        if (all != -1) {
                            allMembers.get(all).setSelected(false);
                        }
                        if (displayedIndex != -1) {
                            filteredMembers.get(displayedIndex).setSelected(false);
                            adapter.notifyItemChanged(displayedIndex + sections.size());
                        }
                        selectedMembers.remove(selectedMembers.get(selectedMembers.size() - 1));
                        updateReceiverText();
                    }
                }
            }
            return false;
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterMembers(s);
                }
            }
        );

        adapter = new MemberListAdapter();
        memberList.setAdapter(adapter);

        memberList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        memberList.addItemDecoration(new StickyHeaderDecoration(memberList, adapter));

        // The lists stay empty until the sync finishes and reloadMembers runs.
        requestMembers();
        return view;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets receiverWidth from the full screen width minus receive_grp_complement and wires the
     * close button to closeFragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        receiverWidth = width - WindowUtils.getDimensionPixels(getActivity(), R.dimen.receive_grp_complement);
        getView().findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

    /**
     * Copies the items into a new list; call this before onCreateView, which keeps an existing
     * selectedMembers list instead of replacing it.
     */
    public void setSelectedMembers(ArrayList<FeedbackItem> selItems) {
        selectedMembers = new ArrayList<FeedbackItem>();
        selectedMembers.addAll(selItems);
    }

    @Override
    public boolean onBackPressed() {
        closeFragment();
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    // hands the selection to the listener and removes this fragment
    private void closeFragment() {
        // Hides the keyboard first; the listener gets the selectedMembers list object itself, not
        // a copy.
        WindowUtils.hideKeyboardFromFocus(getActivity());
        if (listener != null) {
            listener.onSelected(selectedMembers);
        }

        // Removal runs in its own transaction with slide animations, followed by a back stack pop.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
        ft.remove(this);
        ft.commit();
        getFragmentManager().popBackStack();
    }

    /**
     * Popup adapter that reads selectedMembers directly instead of ArrayAdapter's own storage, so
     * calling notifyDataSetChanged after editing that list is enough.
     */
    public class SelectedAdapter extends ArrayAdapter<FeedbackItem> {

        public SelectedAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return selectedMembers.size();
        }

        @Override
        public FeedbackItem getItem(int position) {
            return selectedMembers.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A freshly inflated row swaps the checkbox for the delete icon and resizes it;
            // recycled rows already carry those changes, so only the title is set each time.
            if (view == null) {
                LayoutInflater vi = LayoutInflater.from(parent.getContext());
                view = vi.inflate(R.layout.companity_receive_grp_item, null);
                ImageView chk = (ImageView) view.findViewById(R.id.receive_grp_chk);
                chk.setImageResource(R.drawable.icon_list_del);
                int widthDim = (int) getResources().getDimension(R.dimen.recent_receiver_del_width);
                int heightDim = (int) getResources().getDimension(R.dimen.receiver_del);
                view.findViewById(R.id.receive_grp_chk).getLayoutParams().width = widthDim;
                view.findViewById(R.id.receive_grp_chk).getLayoutParams().height = heightDim;
            }
            TextView tv = (TextView)view.findViewById(R.id.receive_grp_title);
            tv.setText(selectedMembers.get(position).getUserNameInitialSound());
            return view;
        }
    }

    private void showSelectedPopup() {
        // Shows the selected members in a modal popup anchored at toolbar_separator_2; tapping a
        // row deselects that member everywhere.
        final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
        popupWindow.setModal(true);
        final SelectedAdapter popupAdapter = new SelectedAdapter(getActivity(), R.layout.companity_receive_grp_item);
        popupWindow.setAdapter(popupAdapter);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void  onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                int displayedIndex = filteredMembers.indexOf(selectedMembers.get(position));
                int all = allMembers.indexOf(selectedMembers.get(position));
                // Clears the flag in allMembers and, if the member is on screen, refreshes its
                // row.
                allMembers.get(all).setSelected(false);
                if (displayedIndex != -1) {
                    filteredMembers.get(displayedIndex).setSelected(false);
                    adapter.notifyItemChanged(displayedIndex+sections.size());
                }
                selectedMembers.remove(position);
                popupAdapter.notifyDataSetChanged();
                updateReceiverText();
                // Dismisses the popup once no selected members are left to show.
                if (selectedMembers.size() == 0) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setAnchorView(getView().findViewById(R.id.toolbar_separator_2));
        popupWindow.show();
    }
}
