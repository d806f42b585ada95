/*
 * Shows the papers that a server query returns for a search term, and offers hashtag suggestions
 * as the user types. onCreateView builds two lists. One is a suggestion list filtered from the
 * hashtags that loadHashtags fetches. The other is a result list whose papers and paperIds lists
 * are shared with NewsFeedAdapter and kept index-aligned. search() sends the query, and its
 * callback rebuilds both lists. Local broadcasts received between onStart and onStop insert,
 * replace or remove single papers. When scrolling stops, papers the adapter reports as read are
 * sent to the server by markPapersSeen.
 */
package kr.co.lanleto.companity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;

import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.callback.ResultCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements BackPressHandler; onBackPressed always reports the back press as handled.
 */
public class HashSearchFragment extends Fragment implements BackPressHandler {

    /**
     * Starts as the "searchterm" argument and is replaced by the edit text's contents on each
     * keyboard search action.
     */
    private String searchTerm;
    RecyclerView suggestionRecycler;



    private LinearLayoutManager layoutManager;
    private NewsFeedAdapter paperAdapter;
    /**
     * Parallel to papers: entry i is the id of papers.get(i). Both lists are passed to
     * NewsFeedAdapter by reference, so every change here updates both at the same index and then
     * notifies the adapter.
     */
    private ArrayList<String> paperIds = new ArrayList<>();
    private ArrayList<Paper> papers = new ArrayList<>();
    private RecyclerView searchRecycler;
    private ImageView noItemFoundImage;
    private TextView noItemFoundText;
    private DrawerLayout drawerLayout;
    /**
     * Static, so every instance shares it; onCreateView sets it from AppConstants.empSeq before
     * the adapter and the detail fragments receive it.
     */
    private static String userId;

    /**
     * Filled asynchronously by loadHashtags; until its result arrives, the suggestion filter has
     * nothing to match.
     */
    private ArrayList<String> hashtags = new ArrayList<>();
    /**
     * Suggestions stay hidden while this is true; search() sets it to false, and no method of this
     * class sets it to true again.
     */
    boolean suppressSuggestions = true;






    /**
     * 브로드캐스트로 전달된 페이퍼 변화를 목록에 반영합니다.
     */
    private BroadcastReceiver paperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            //현제 다루어지는 페이퍼입니다.
            Paper thePaper = (Paper) intent.getSerializableExtra(AppConstants.EXTRA_PAPER);
            // A broadcast without a paper extra is ignored.
            if (thePaper != null) {
                int index;
                // A missing type defaults to 0, which matches no case, so such a broadcast changes
                // nothing.
                switch (intent.getIntExtra(AppConstants.EXTRA_BROADCAST_TYPE, 0)) {
                    case 103: //새로운 페이퍼
                        // Inserted at index 0 of both lists to keep them aligned; it is added
                        // whatever the current search term is.
                        papers.add(0, thePaper);
                        paperIds.add(0, thePaper.getPaperId());
                        paperAdapter.notifyItemInserted(0);
                        break;
                    case 101:
                        // Replaced in place at the index of its id; a paper that is not among the
                        // current results is ignored. Cases 104 and 106 do the same.
                        index = paperIds.indexOf(thePaper.getPaperId());
                        if (index != -1) {
                            papers.set(index, thePaper);
                            paperAdapter.notifyItemChanged(index);
                        }
                        break;

                    case 102: //페이퍼 삭제
                        // Removed from both lists at the same index before the adapter is
                        // notified, so the adapter sees matching sizes.
                        index = paperIds.indexOf(thePaper.getPaperId());
                        if (index != -1) {
                            papers.remove(index);
                            paperIds.remove(index);
                            paperAdapter.notifyItemRemoved(index);
                        }
                        break;

                    case 104:
                        index = paperIds.indexOf(thePaper.getPaperId());
                        if (index != -1) {
                            papers.set(index, thePaper);
                            paperAdapter.notifyItemChanged(index);
                        }
                        break;
                    case 106:
                        index = paperIds.indexOf(thePaper.getPaperId());
                        if (index != -1) {
                            papers.set(index, thePaper);
                            paperAdapter.notifyItemChanged(index);
                        }
                        break;

                }
            }
        }
    };




    @Override
    public void onDestroyView() {
        // Resets the activity's status bar around addcreate, undoing the light status bar set in
        // onCreateView.
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.addcreate));
        // Detaches paperAdapter, a field that outlives this view, from the RecyclerView being
        // destroyed.
        searchRecycler.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's drawer; it is locked closed before a detail fragment is added.
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        WindowUtils.setLightStatusBar(getActivity(), container);
        View root = inflater.inflate(R.layout.fragment_hash_search, container, false);
        userId = AppConstants.empSeq;
        // The arguments must be present and hold a non-null "searchterm", because search() reads
        // its length.
        searchTerm = getArguments().getString("searchterm");
        EditText searchEdit = root.findViewById(R.id.hash_search_txt);
        // Below API level 23, the status bar strip inside the layout gets a fixed translucent
        // colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            root.findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ylw_lightgreen_color_transparency));
        }
        //get hashtag list
        loadHashtags();
        // Created here and shared by reference with suggestionAdapter, so the text listener edits
        // it directly and then sends the notifications.
        ArrayList<String> suggestions = new ArrayList<>();
        suggestionRecycler = root.findViewById(R.id.suggestion_recycler);
        final HashtagSuggestionAdapter suggestionAdapter = new HashtagSuggestionAdapter(suggestions);
        // Orientation 1 is RecyclerView.VERTICAL, and the layout is not reversed.
        suggestionRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        suggestionRecycler.setAdapter(suggestionAdapter);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions appear only for text starting with '#'; any other text hides the
                // list at once.
                if (suppressSuggestions || !s.toString().startsWith("#"))
                {
                    suggestionRecycler.setVisibility(View.GONE);
                    return;
                }
                // The old size is read before clear() so that the removal notice covers every row
                // that was shown.
                int listSize = suggestions.size();
                suggestions.clear();
                suggestionAdapter.notifyItemRangeRemoved(0, listSize);
                suggestionRecycler.setVisibility(View.GONE);
                if (s.length() > 0)
                {
                    // The match keeps the leading '#', so only hashtags that contain that
                    // character can match: typing "#Fo" gives "#fo", which matches "#food" but not
                    // "food".
                    String match = s.toString().toLowerCase();
                    for (int i = 0; i < hashtags.size(); i++)
                    {
                        if (hashtags.get(i).toLowerCase().contains(match))
                        {
                            suggestions.add(hashtags.get(i));
                        }
                        // The list is shown once, after the last hashtag has been checked and only
                        // if something matched; if no hashtags are loaded, the loop never runs and
                        // the list stays hidden.
                        if (i == hashtags.size() - 1 && suggestions.size() > 0)
                        {
                            suggestionAdapter.notifyDataSetChanged();
                            suggestionRecycler.setVisibility(View.VISIBLE);
                            suggestionRecycler.bringToFront();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        suggestionAdapter.setOnHashtagClickListener(new HashtagSuggestionAdapter.OnHashtagClickListener() {
            @Override
            public void onHashtagClick(String hashtag) {
                // setText fires onTextChanged, which may refill the suggestions; search() then
                // hides them again, so this order matters.
                searchEdit.setText(hashtag);
                search(hashtag);
            }
        });


        // A paper of the kind the feed hands to the host goes there by its id; the host must implement ResultCallback. Others
        // open a PaperDetailFragment, unless the lookup already returns one, so repeated taps
        // don't stack copies.
        PaperClickListener paperClickListener = new PaperClickListener() {
            @Override
            public void onPaperClick(Paper paper) {
                if (paper.getPaperType() == AppConstants.voteType)  {
                    ((ResultCallback)getActivity()).onResult(paper.getPaperId(), false);
                }
                else if (!(getFragmentManager().findFragmentById(getId()) instanceof PaperDetailFragment)) {
                    // Keeps the drawer from opening over the detail fragment.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                    Fragment fragment = new PaperDetailFragment();

                    Bundle args = new Bundle();
                    args.putSerializable("paper_bundle", paper);
                    args.putString("paperId", paper.getPaperId());
                    args.putString("userId", userId);
                    args.putInt("lastUserFeedback", 0);
                    fragment.setArguments(args);

                    FragmentTransaction fragmentTransaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(
                            R.animator.enter_right,
                            R.animator.exit_right);
                    // The fragment is added over this one in addcreate rather than replacing it,
                    // and it is not put on the back stack.
                    fragmentTransaction.add(R.id.addcreate, fragment);
                    fragmentTransaction.commit();
                }
            }

            @Override
            public void onPaperChanged(Paper paper) {

            }
        };

        // The longer screen side goes to the adapter, so a 1080 x 2340 display gives 2340 in
        // either orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        searchRecycler = root.findViewById(R.id.search_hash_recycler);
        noItemFoundText = root.findViewById(R.id.no_item_found_txt);
        noItemFoundImage = root.findViewById(R.id.no_item_found_img);
        layoutManager = new LinearLayoutManager(getActivity(), 1, false);
        // papers and paperIds are passed by reference, so the adapter reads the same lists this
        // fragment edits.
        paperAdapter = new NewsFeedAdapter(
                root.getContext(),
                new NewsFeedAdapter.ItemLayoutListener() {
                    @Override
                    public void onLayoutReady(int position, int itemValue, ConstraintLayout layer, ConstraintSet constraints) {

                    }

                    @Override
                    public void onReactionsRequested(String paperId) {
                        // Checks what addcreate currently shows, so repeated taps do not stack
                        // feedback fragments.
                        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate) instanceof FeedbackDetailFragment)) {
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            Fragment fragment = new FeedbackDetailFragment();

                            Bundle args = new Bundle();
                            args.putString("paperId", paperId);
                            fragment.setArguments(args);

                            FragmentTransaction fragmentTransaction = getActivity()
                                    .getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(
                                    R.animator.enter_from_right,
                                    R.animator.none,
                                    R.animator.enter_from_right,
                                    R.animator.none);
                            fragmentTransaction.add(R.id.addcreate, fragment);
                            fragmentTransaction.commit();
                        }
                    }


                },
                paperClickListener,
                papers,
                paperIds,
                userId,
                1,
                Math.max(metrics.widthPixels, metrics.heightPixels),
                null,
                layoutManager
        );
        // The footer stays visible until a search result arrives; the callback then hides it.
        paperAdapter.setFooterVisible(true);
        // Must run after noItemFoundText, noItemFoundImage, suggestionRecycler and paperAdapter
        // are set, because search() uses all four.
        search(searchTerm);


        searchRecycler.setLayoutManager(layoutManager);
        searchRecycler.setAdapter(paperAdapter);
        // Set after search(), so suppressSuggestions is already false and a term starting with '#'
        // can bring up suggestions.
        searchEdit.setText(searchTerm);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query. The old results are cleared at
                // once so they are not shown while it runs, and returning true marks the action as
                // handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchTerm = searchEdit.getText().toString();
                    paperIds.clear();
                    papers.clear();
                    paperAdapter.notifyDataSetChanged();
                    search(searchTerm);
                    return true;
                }
                return false;
            }
        });


        root.findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                //set custom animations
                fragmentTransaction.setCustomAnimations(
                        R.animator.slide_from_bottom,
                        R.animator.push_to_bottom,
                        R.animator.slide_from_bottom,
                        R.animator.push_to_bottom);
                // Removes this fragment with the slide animations and then pops the back stack,
                // unlike onBackPressed, which only removes it.
                fragmentTransaction.remove(HashSearchFragment.this);
                fragmentTransaction.commit();
                getFragmentManager().popBackStack();
                WindowUtils.hideKeyboardFromFocus(getActivity());
            }
        });

        searchRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0: scrolling has stopped
                if (newState == 0) {
                    // The ids the adapter reports as read are collected here.
                    ArrayList<String> readIds = paperAdapter.getReadPaperIds();
                    if (readIds.size() > 0)
                    {
                        // Update times are formatted in UTC with the pattern from the
                        // deadline_date_format resource.
                        SimpleDateFormat sdf = new SimpleDateFormat(HashSearchFragment.this.getString(R.string.deadline_date_format));
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        StringBuilder stringBuilder = new StringBuilder();
                        // Each read id must still be in paperIds, because its index picks the
                        // paper whose update time is sent. Each id adds one
                        // <Seen><PaperId>id</PaperId><UpdateTime>time</UpdateTime></Seen> element.
                        for (String readId : readIds){
                            int index = paperIds.indexOf(readId);
                            stringBuilder.append("<Seen><PaperId>").append(readId).append("</PaperId><UpdateTime>")
                                    .append(sdf.format(new Date(papers.get(index).getUpdatedTime()))).append("</UpdateTime></Seen>");
                        }
                        readIds.clear();
                        markPapersSeen(stringBuilder.toString());
                    }
                }
            }
        });


        return root;
    }

    /**
     * Hides the keyboard, the empty-state views and the suggestions first, then sends the query.
     * An empty term only shows a toast and leaves the current results in place.
     */
    void search(String term)
    {
        suppressSuggestions = false;
        WindowUtils.hideKeyboardFromFocus(getActivity());
        noItemFoundText.setVisibility(View.GONE);
        noItemFoundImage.setVisibility(View.GONE);
        suggestionRecycler.setVisibility(View.GONE);
        if (term.length() > 0) {
            paperAdapter.setFooterVisible(true);
            MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
                @Override
                public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                        // Each result clears both lists before refilling them, so the list shows
                        // whichever result was delivered last.
                        paperIds.clear();
                        papers.clear();
                        paperAdapter.notifyDataSetChanged();
                        paperAdapter.setFooterVisible(false);
                        // Reads only the first table, which must exist.
                        if (result.tables.get(0).rows.size() > 0)
                        {

                            for (DataSetContainer.DataRow row : result.tables.get(0).rows)
                            {

                                Paper p = PaperHelper.parsePaperFromRecord(row);
                                papers.add(p);
                                paperIds.add(p.getPaperId());
                            }
                            paperAdapter.notifyDataSetChanged();
                            if (papers.size() != 0) return;
                        }
                        // Reached only when the first table has no rows.
                        noItemFoundText.setVisibility(View.VISIBLE);
                        noItemFoundImage.setVisibility(View.VISIBLE);
                }
            };
            MobileQuery requestPapers = new MobileQuery(getActivity(), callback, 0, null);

            ArrayList<String> args = new ArrayList<>();
            // The query's arguments are positional: companySeq, empSeq, then the term.
            args.add(AppConstants.companySeq);
            args.add(AppConstants.empSeq);
            args.add(term);
            requestPapers.sendListQuery("_SCAMobile_SearchUserPapers", args, true);
        }
        else
        {
            Toast.makeText(getActivity(), R.string.no_search_term, Toast.LENGTH_SHORT).show();
        }
    }




    @Override
    public void onStart() {
        // Registered only while the fragment is started, so broadcasts sent while it is stopped
        // are not applied.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(paperReceiver, new IntentFilter("paper.broadcast"));
        super.onStart();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paperReceiver);
        super.onStop();
    }

    /**
     * Always handles the back press by removing this fragment with the same animations as the
     * close button, without popping the back stack.
     */
    @Override
    public boolean onBackPressed() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        //set custom animations
        fragmentTransaction.setCustomAnimations(
                R.animator.slide_from_bottom,
                R.animator.push_to_bottom,
                R.animator.slide_from_bottom,
                R.animator.push_to_bottom);
        fragmentTransaction.remove(this);
        fragmentTransaction.commit();
        return true;
    }

    /**
     * Sends the seen XML built when scrolling stops, then uses the reply to set the seen time of
     * each listed paper that is still in papers.
     */
    private void markPapersSeen(String seenXml)
    {
        ArrayList<String> requestSeenParams = new ArrayList<>();
        requestSeenParams.add(AppConstants.companySeq);
        requestSeenParams.add(AppConstants.empSeq);
        requestSeenParams.add(seenXml);
        MobileQuery.ResultCallback seenPaperCallback = new MobileQuery.ResultCallback() {

            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                if (result.tables.size() > 0)
                {
                    // 'T' is replaced by a space so that a value shaped yyyy-MM-ddTHH:mm:ss.SSS
                    // fits this pattern; the value is read as UTC.
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for (DataSetContainer.DataRow row : result.tables.get(0).rows)
                    {
                        String paperId = row.getValueByName("PaperID");
                        int index = paperIds.indexOf(paperId);
                        if (index != -1)
                        {
                            if (row.getValueByName("Seen") != null)
                            {
                                try {
                                    papers.get(index).setSeenTime(sdf.parse(row.getValueByName("Seen").replace("T", " ")).getTime());
                                } catch (ParseException e) {
                                    // A value that fails to parse is logged, and that paper keeps
                                    // its previous seen time.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        };
        MobileQuery markPapersSeenQuery = new MobileQuery(getActivity(), seenPaperCallback, 0, null);
        markPapersSeenQuery.sendListQuery("_SCAMobile_PaperSeen", requestSeenParams, true);
    }

    /**
     * Fetches the hashtag texts for companySeq, passing an empty string as the second argument,
     * and replaces hashtags only when the reply contains a table.
     */
    private void loadHashtags()
    {
        ArrayList<String> args = new ArrayList<>();
        args.add(AppConstants.companySeq);
        args.add("");
        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                if (result.tables.size() > 0)
                {
                    hashtags.clear();
                    for (DataSetContainer.DataRow row : result.tables.get(0).rows)
                    {
                        hashtags.add(row.getValueByName("HashText"));
                    }
                }
            }
        };
        MobileQuery queryHashtags = new MobileQuery(getActivity(), callback, 0, null);
        queryHashtags.sendListQuery("_SCAMobile_GetHashtexts", args, true);
    }
}
