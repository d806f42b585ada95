/*
 * Shows a company news feed of papers in a vertical list under a stretchable header photo, with a
 * horizontal strip of pinned papers above it, a drop-down toolbar banner with hashtag search, and
 * a floating menu that opens notice, vote and schedule editors. Papers arrive page by page through
 * MobileQuery list queries: loadPapers resets or extends the parallel papers and paperIds lists,
 * and later updates find a paper's index in paperIds and use it in papers, offset by the adapter's
 * header count. Local broadcasts, registered in onStart and removed in onStop, update the
 * new-paper banner and move, insert, replace or remove loaded papers. The scroll listener resizes
 * the header, shows or hides the banner and the menu button, batches seen-marking and triggers
 * load-more. onCreateView must run before onActivityCreated and onStart because both use the views
 * it binds, and the host activity must implement ResultCallback.
 */
package kr.co.lanleto.companity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.RemoteMessage;

import app.login.MobileQuery;
import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.session.UserValues;

import kr.co.lanleto.companity.Vote.VoteCreateFragment;
import kr.co.lanleto.companity.callback.ResultCallback;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.common.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements PaperClickListener so both adapters report taps and paper changes back here, and
 * BackPressHandler so a back press first closes an open floating menu before the host handles it.
 */
public class NewsFeedFragment extends Fragment implements PaperClickListener, BackPressHandler
{
    private DrawerLayout drawerLayout;
    /**
     * Cast from the host activity in onActivityCreated; onPaperClick hands papers of the voteType
     * kind to it by id instead of opening a detail screen.
     */
    ResultCallback mainActivityCallback;
    /**
     * Stays null until setFabMenuListener is called; the main menu icon only forwards its click
     * when it is set.
     */
    private FabMenuListener fabMenuListener;
    /**
     * Adapter over pinnedPapers; every change to that list here is followed by a notify call using
     * the list index, so both must change together.
     */
    PinnedPaperAdapter fixedPaperAdapter;
    RecyclerView fixedPaperRecycler;
    /**
     * Created in onCreateView, registered in onStart and unregistered in onStop, so it only fires
     * while the fragment is started.
     */
    private BroadcastReceiver badgeReceiver;
    private BroadcastReceiver paperReceiver;
    private View floatingButtonLayout;
    private Button newPaperText;
    private FloatingActionButton menuFab;
    private String userId;
    /**
     * Spinner position 0 to 4 that loadPapers sends as the filter; 4 switches to the hidden-paper
     * query, and the new-paper broadcast checks it to decide whether a paper belongs in this list.
     */
    private int feedFilter;
    private EditText searchEdit;
    private RecyclerView hashSearchList;
    /**
     * The same list object is held by hashSearchAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<String> hashSuggestions;
    private HashtagSuggestionAdapter hashSearchAdapter;
    private RecyclerView feedRecycler;
    private NewsFeedAdapter feedAdapter;
    private ToggleButton basicTab;
    private ToggleButton listTab;

    /** The height of the photo view */
    private int photosHeight;
    /** The photo view height minus its stretch height */
    private int photoStretchHeight;
    /**
     * True while the drop-down banner is on screen; each place that shows the banner checks it
     * first so the slide-in animation and status bar change run once per showing.
     */
    private boolean bannerShown = false;
    /**
     * True only while the scroll state is dragging; a tab switch made during a drag skips the
     * animated transition.
     */
    private boolean isDragging;
    private ViewGroup dropDownBanner;
    private View toolbarContainer;
    private View statusbarFade;
    /**
     * Index-aligned with papers: the same position in both lists is the same paper, and every add,
     * remove or set here touches both.
     */
    private ArrayList<String> paperIds = new ArrayList<>();
    private ArrayList<Paper> papers = new ArrayList<>();
    /**
     * Shared with PinnedPaperAdapter; positions are found with indexOf on the Paper object, so
     * matching depends on Paper.equals.
     */
    private ArrayList<Paper> pinnedPapers = new ArrayList<>();
    /**
     * Starts from the server count, is overwritten by the badge broadcast and drops by one when a
     * paper's seen time equals its update time.
     */
    private int unreadCount = 0;
    /**
     * Paging cursor sent to the feed query: the last loaded paper's creation time in UTC as
     * "yyyy/MM/dd HH:mm", or empty to ask for the newest page.
     */
    private String lastPaperTime = "";

    /**
     * Grows the adapter's bottom spacer by the shortfall max minus current so the list can scroll
     * far enough to tuck the header under the banner. For example max 450 and current 100 give a
     * 350 spacer when none is shown; a spacer already at 350 would grow to 700, so repeated calls
     * add up.
     */
    private void adjustBannerOffset(int max, int current)
    {
        if(feedAdapter.isBottomSpacerVisible()) {
            feedAdapter.setBottomSpacer(true, feedAdapter.getBottomSpacerHeight() + (max - current));
        } else {
            feedAdapter.setBottomSpacer(true, max - current);
        }
    }

    /**
     * Asks the server for the unread paper count and stores it in unreadCount when the reply
     * arrives; only the first row of the first table is read, and a null or empty value leaves the
     * count unchanged.
     */
    private void fetchUnreadCount(Activity activity)
    {
        MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action)
            {
                String countText = dataSet.tables.get(0).rows.get(0).getValueByName("UnreadCount");
                if (countText == null || countText.isEmpty())
                    return;
                // Integer.parseInt throws NumberFormatException if the server sends non-numeric
                // text.
                unreadCount = Integer.parseInt(countText);
            }
        };
        MobileQuery query = new MobileQuery(activity, cb, 0, null);
        ArrayList<String> extras = new ArrayList<>();
        extras.add(String.valueOf(UserValues.companySeq));
        extras.add(String.valueOf(UserValues.empSeq));
        extras.add("");
        query.sendListQuery("_SCAMobile_GetUnreadPaperCount", extras, true);
    }

    /**
     * Makes the two toggle buttons act as one choice: the checked button unchecks the other, the
     * adapter switches between expanded and compact items, and afterwards only the unchecked
     * button is enabled, so the active tab can't be toggled off by tapping it again.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // Unchecking the other button below calls this listener again with isChecked false;
            // returning here stops that nested call from doing anything.
            if(!isChecked)
                return;

            if(button == basicTab) {
                listTab.setChecked(false);
            } else {
                basicTab.setChecked(false);
                // When switching to the list view with a spacer shown, the header view at child 0
                // is reset to the full photo height before the items change.
                if(feedAdapter.isBottomSpacerVisible()) {
                    feedAdapter.updateHeaderHeight(photosHeight, feedRecycler.getChildAt(0));
                }
            }
            // Both buttons stay disabled until the transition ends or is cancelled, so a second
            // tap can't start a new switch mid-animation.
            basicTab.setEnabled(false);
            listTab.setEnabled(false);
            feedAdapter.setExpanded(basicTab.isChecked());
            // During a drag no transition is started and the unchecked button is re-enabled at
            // once.
            if(!isDragging) {
                TransitionSet transition = new AutoTransition();
                transition.setDuration(250L);
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {}

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        ( basicTab.isChecked() ? listTab : basicTab ).setEnabled(true);
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {}

                    @Override
                    public void onTransitionResume(Transition transition) {}

                    @Override
                    public void onTransitionCancel(Transition transition)
                    {
                        (basicTab.isChecked() ? listTab : basicTab).setEnabled(true);
                    }
                });
                // The delayed transition must begin before notifyDataSetChanged below, because it
                // records the current layout and animates to whatever the next layout pass
                // produces.
                TransitionManager.beginDelayedTransition(feedRecycler, transition);
            } else {
                ( basicTab.isChecked() ? listTab : basicTab ).setEnabled(true);
            }
            feedAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Loads one page of papers for filter; pagination 0 and 2 clear the list and restart from the
     * cursor computed below, 1 appends after the last loaded paper. The footer is shown while the
     * request runs, and the reply appends papers whose ids aren't already loaded. Filter 4 uses
     * the hidden-paper query, which takes no filter or cursor, so its list is always rebuilt from
     * empty.
     */
    private void loadPapers(int filter, int pagination)
    {
        // Creation dates are stored in device time; parsing with the local zone and formatting
        // with UTC converts them, so a local 09:30 becomes 00:30 in UTC on a device at UTC+9.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        localFormat.setTimeZone(TimeZone.getDefault());
        int curCount = paperIds.size();
        switch (pagination) {
            case 0: // Filter changed
            case 2: // New paper button or pull to refresh
                AppConstants.badgeCount = 0;
                newPaperText.setVisibility(View.GONE);
                // Only a refresh with at least 10 loaded papers keeps a cursor, taken from the
                // last paper before the list is cleared; a filter change or a shorter list starts
                // from the newest page.
                if (pagination != 0 && paperIds.size() >= 10) {
                    try {
                        lastPaperTime = utcFormat.format(localFormat.parse(papers.get(curCount - 1).getCreatedDate()));
                    } catch (ParseException e) {
                        lastPaperTime = "";
                        e.printStackTrace();
                    }
                } else {
                    lastPaperTime = "";
                }
                papers.clear();
                paperIds.clear();
                feedAdapter.notifyDataSetChanged();
                // The threshold is the banner height less a fixed margin, and topPadding is the
                // scroll offset that leaves the header just under the banner. For example photos
                // 600, banner 200 and margin 50 give a threshold of 150 and a topPadding of 450.
                int bannerThreshhold = (int)(dropDownBanner.getHeight() -
                        getResources().getDimension(R.dimen.companity_banner_threshhold));
                int topPadding = photosHeight - bannerThreshhold;
                // A spacer is only added when none is shown yet and the last item is fully
                // visible, meaning the list is too short to scroll to topPadding.
                if(!feedAdapter.isBottomSpacerVisible()) {
                    LinearLayoutManager llm = (LinearLayoutManager) feedRecycler.getLayoutManager();
                    if (llm.getItemCount() - 1 <= llm.findLastCompletelyVisibleItemPosition()) {
                        // Without a child at index 1 only the header counts. lastPos is how far the
                        // list can scroll. For example, photos 600 plus an item of 300 in an
                        // 800-high list gives 100, so with topPadding 450 a 350 spacer is added.
                        View lastItem = feedRecycler.getChildAt(1);
                        int lastPos = photosHeight + (lastItem != null ? lastItem.getHeight() : 0) - feedRecycler.getHeight();
                        if (lastPos <= topPadding)
                            adjustBannerOffset(topPadding, lastPos);
                    }
                }
                // After a filter change on a list that had papers, scroll by the difference so the
                // offset lands exactly on topPadding; from offset 600 this scrolls by -150.
                if(pagination == 0 && curCount != 0)
                    feedRecycler.smoothScrollBy(0, topPadding - feedRecycler.computeVerticalScrollOffset());
                break;
            case 1: // Load more at the end of the list
                try {
                    // Load-more is only started by the scroll listener once the list holds at
                    // least 10 items, so a last paper exists to take the cursor from.
                    lastPaperTime = utcFormat.format(localFormat.parse(papers.get(curCount - 1).getCreatedDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    lastPaperTime = "";
                }
                break;
            default:
                break;
        }

        if(filter == 4)
        {
            papers.clear();
            paperIds.clear();
            feedAdapter.notifyDataSetChanged();
        }
        // The footer shows loading progress until the reply hides it; the scroll listener checks
        // it to avoid starting a second load-more.
        feedAdapter.setFooterVisible(true);
        MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action)
            {
                feedAdapter.setFooterVisible(false);
                // A first table named ErrorMessage that has an ErrorMessage column is treated as a
                // server error and only shows a toast; the list stays as it was.
                if (dataSet.tables.get(0).name.equals("ErrorMessage") &&
                        dataSet.tables.get(0).columns.getColumnByName("ErrorMessage") != null) {
                    Toast.makeText(getActivity(), getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
                } else if (dataSet.tables.get(0).rows.size() > 0) {
                    int b4size = paperIds.size();
                    for (final DataSetContainer.DataRow row : dataSet.tables.get(0).rows)
                    {
                        Paper paper = PaperHelper.parsePaperFromRecord(row);
                        // Skips papers already loaded, so overlapping pages or a refresh that
                        // repeats the cursor paper don't add duplicates.
                        if (paperIds.indexOf(paper.getPaperId()) == -1)
                        {
                            papers.add(paper);
                            paperIds.add(paper.getPaperId());
                        }
                    }
                    // Adapter positions are list indexes plus the header count; if all rows were
                    // duplicates the inserted count is 0.
                    feedAdapter.notifyItemRangeInserted(b4size + feedAdapter.getHeaderCount(), paperIds.size() - b4size);
                    // Once real rows arrive the bottom spacer is dropped; the scroll listener adds
                    // it back if the list is still too short.
                    if(feedAdapter.isBottomSpacerVisible()) {
                        feedAdapter.setBottomSpacer(false, 0);
                    }
                }
            }
        };
        MobileQuery query = new MobileQuery(getActivity(), cb, 0, null);
        ArrayList<String> extras = new ArrayList<>();
        // Positions matter: company, employee, then for normal filters the filter number, the
        // cursor and a load-more flag of "1" only for pagination 1.
        extras.add(0, AppConstants.companySeq);
        extras.add(1, AppConstants.empSeq);
        if(filter != 4) {
            extras.add(2, String.valueOf(filter));
            extras.add(3, lastPaperTime);
            extras.add(4, pagination == 1 ? "1" : "0");
        }
        query.sendListQuery(filter != 4 ? "_SCAMobile_GetUserPapers" : "_SCAMobile_GetUserHiddenPapers",
                extras, true);
    }

    /**
     * Sends the XML list of seen papers built by the scroll listener; for each returned row whose
     * PaperID is loaded and whose Seen value is present, stores the parsed seen time on that
     * paper.
     */
    private void markPapersSeen(String xmlData)
    {
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(AppConstants.empSeq);
        params.add(xmlData);
        MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                if(dataSet.tables.size() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for(final DataSetContainer.DataRow row : dataSet.tables.get(0).rows)
                    {
                        String paperId = row.getValueByName("PaperID");
                        int pos = paperIds.indexOf(paperId);
                        if(pos != -1 && row.getValueByName("Seen") != null) {
                            try {
                                Paper paper = papers.get(pos);
                                // The server value has a T between date and time; swapping it for
                                // a space makes it fit the pattern. A malformed value only logs
                                // the ParseException and leaves that paper as it was.
                                paper.setSeenTime(dateFormat.parse(row.getValueByName("Seen").replace("T", " ")).getTime());
                                // Exact millisecond equality: only a seen time that matches the
                                // update time counts the paper as read and lowers unreadCount.
                                if(paper.getSeenTime() == paper.getUpdatedTime()) {
                                    unreadCount -= 1;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        MobileQuery query = new MobileQuery(getActivity(), cb, 0, null);
        query.sendListQuery("_SCAMobile_PaperSeen", params, true);

    }

    /**
     * Restores the transparent status bar on the activity's news feed view and detaches the
     * adapter from the recycler before the view is destroyed.
     */
    @Override
    public void onDestroyView()
    {
        WindowUtils.setTransparentStatusBar(getActivity(), getActivity().findViewById(R.id.fragment_news_feed));
        feedRecycler.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Builds the whole feed screen: reads session values into AppConstants, binds views, wires the
     * adapters, receivers and listeners, and starts the hashtag, pinned-paper and unread-count
     * queries. The first feed page is loaded by the spinner's selection listener rather than
     * directly here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both run before the layout is inflated below.
        AppUtils.applyTextSize(getActivity());
        AppUtils.applyColorTheme(getActivity());
        // The badge broadcast carries the unread count; badgeCount is clamped so it never exceeds
        // it, for example badge 3 with badgeCount 5 leaves 3. With UpdateCounter set and a
        // positive count the new-paper button and banner are shown; otherwise, if a fragment
        // occupies the addcreate container, the message carried as RemoteMsg is shown as a
        // notification.
        badgeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent extraIntent)
            {
                unreadCount = extraIntent.getIntExtra("badge", 0);
                if(AppConstants.badgeCount > unreadCount)
                    AppConstants.badgeCount = unreadCount;
                if(extraIntent.getBooleanExtra("UpdateCounter", false) && AppConstants.badgeCount > 0) {
                    newPaperText.setVisibility(View.VISIBLE);
                    newPaperText.setText(getString(R.string.new_paper, String.valueOf(AppConstants.badgeCount)));
                    if(!bannerShown) {
                        dropDownBanner.setY(-dropDownBanner.getHeight());
                        dropDownBanner.setVisibility(View.VISIBLE);
                        dropDownBanner.animate().translationY(0);
                        toolbarContainer.animate().alpha(1f);
                        searchEdit.setVisibility(View.VISIBLE);
                        bannerShown = true;
                    }
                } else if(getFragmentManager().findFragmentById(R.id.addcreate) != null) {
                    PaperHelper.showNotification(getActivity(), (RemoteMessage) extraIntent.getExtras().getParcelable("RemoteMsg"));
                }
            }
        };
        // Applies paper changes broadcast by other screens to the loaded lists; the broadcast type
        // chooses the change, and a broadcast without a paper is ignored.
        paperReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Paper paper = (Paper) intent.getSerializableExtra(AppConstants.EXTRA_PAPER);
                if(paper != null) {
                    int pos;
                    switch(intent.getIntExtra(AppConstants.EXTRA_BROADCAST_TYPE, 0)) {
                        // Moves an already loaded paper to the top of the feed and scrolls there,
                        // then replaces the matching copy in the pinned strip; the pinned copy is
                        // refreshed even when the paper wasn't in the feed.
                        case 101:
                            pos = paperIds.indexOf(paper.getPaperId());
                            if(pos != -1) {
                                papers.remove(pos);
                                paperIds.remove(pos);
                                feedAdapter.notifyItemRemoved(pos + feedAdapter.getHeaderCount());
                                papers.add(0, paper);
                                paperIds.add(0, paper.getPaperId());
                                feedAdapter.notifyItemInserted(feedAdapter.getHeaderCount());
                                // Auto-scroll list to the top after fixing a paper.
                                feedRecycler.smoothScrollToPosition(feedAdapter.getHeaderCount());
                            }
                            pos = pinnedPapers.indexOf(paper);
                            if(pos != -1) {
                                pinnedPapers.set(pos, paper);
                                fixedPaperAdapter.notifyItemChanged(pos);
                            }
                            break;
                        // Removes a loaded paper from the feed and, only in that case, from the
                        // pinned strip as well; a paper not in the feed leaves the strip
                        // unchanged.
                        case 102:
                            pos = paperIds.indexOf(paper.getPaperId());
                            if(pos != -1) {
                                papers.remove(pos);
                                paperIds.remove(pos);
                                feedAdapter.notifyItemRemoved(pos + feedAdapter.getHeaderCount());
                                pos = pinnedPapers.indexOf(paper);
                                if(pos != -1) {
                                    // Remove paper from fixed list view when unfixing.
                                    pinnedPapers.remove(paper);
                                    fixedPaperAdapter.notifyItemRemoved(pos);
                                }
                            }
                            break;
                        // Adds the paper at the top of the list and jumps there without animation.
                        case 103:
                            // New papers only go into filters 0 and 3, and into filter 2 when they are votes.
                            if(feedFilter != 0 && feedFilter != 3 && (feedFilter != 2 || paper.getPaperType() != AppConstants.PAPER_TYPE_VOTE))
                                break;
                            papers.add(0, paper);
                            paperIds.add(0, paper.getPaperId());
                            feedAdapter.notifyItemInserted(feedAdapter.getHeaderCount());
                            feedRecycler.scrollToPosition(feedAdapter.getHeaderCount());
                            break;
                        // Passes the paper's isHidden flag as the replaced argument, which picks
                        // both whether it leaves the pinned strip and which toast is shown.
                        case 105:
                            removeHiddenPaper(paper.getPaperId(), paper.isHidden());
                            break;
                        // Both this type and the next replace a loaded paper in place and redraw
                        // its row; papers not in the feed are ignored.
                        case 106:
                            pos = paperIds.indexOf(paper.getPaperId());
                            if(pos != -1) {
                                papers.set(pos, paper);
                                feedAdapter.notifyItemChanged(pos + feedAdapter.getHeaderCount());
                            }
                            break;
                        case 107:
                            pos = paperIds.indexOf(paper.getPaperId());
                            if(pos != -1) {
                                papers.set(pos, paper);
                                feedAdapter.notifyItemChanged(pos + feedAdapter.getHeaderCount());
                            }
                            break;
                        // updatePaper also adds it to or removes it from the pinned strip
                        // according to its pinned flag.
                        case 104:
                            updatePaper(paper);
                            break;
                    }
                }
            }
        };
        // These globals must be set before any query below, since the queries send
        // AppConstants.companySeq and empSeq.
        PaperHelper.setAppContext(getActivity());
        drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        PrefStore pref = new PrefStore(getActivity());
        AppConstants.fileServiceUrl = pref.getString("FileServiceUrl", "");
        AppConstants.empSeq = String.valueOf(UserValues.empSeq);
        AppConstants.companySeq = String.valueOf(UserValues.companySeq);
        userId = String.valueOf(UserValues.empSeq);
        photosHeight = (int)getResources().getDimension(R.dimen.companity_photos);
        // photoStretchHeight is the photo height less the stretch dimension; with photos 600 and
        // stretch 100 it is 500, and the scroll listener snaps by the difference, 100.
        photoStretchHeight = (int)(photosHeight - getResources().getDimension(R.dimen.companity_photo_stretch_height));
        View v = inflater.inflate(R.layout.companity_fragment_news_feed, container,false);
        newPaperText = (Button) v.findViewById(R.id.newPaperText);
        newPaperText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Runs the refresh mode, which also clears the badge count and hides this button.
                loadPapers(feedFilter, 2);
            }
        });
        floatingButtonLayout = v.findViewById(R.id.floating_button_layout);
        dropDownBanner = (ViewGroup) v.findViewById(R.id.dropDownBanner);
        toolbarContainer = v.findViewById(R.id.toolbar_container);
        statusbarFade = v.findViewById(R.id.statusbar_fade);
        menuFab = (FloatingActionButton) v.findViewById(R.id.menu_fab);
        // The options only provide labels; the selection listener below maps positions 0 to 4 to
        // feed filters.
        Spinner spinner = (Spinner) v.findViewById(R.id.newsfeed_option_spinner);
        String[] options = getActivity().getResources().getStringArray(R.array.newsfeed_spinner_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.companity_spinner_item, options);
        spinner.setAdapter(adapter);
        fixedPaperRecycler = (RecyclerView) v.findViewById(R.id.fixed_paper_recycler);
        // Pinned papers scroll horizontally in a strip above the feed.
        fixedPaperRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        fixedPaperAdapter = new PinnedPaperAdapter(getActivity(), pinnedPapers, userId, this);
        fixedPaperRecycler.setAdapter(fixedPaperAdapter);
        feedRecycler = (RecyclerView) v.findViewById(R.id.feedRecycler);
        // Kept final because the scroll listener reads positions and item counts from it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false);
        feedRecycler.setLayoutManager(layoutManager);
        //noinspection AnonymousInnerClassMayBeStatic
        menuFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                onFabClick(view);
            }
        });
        //noinspection AnonymousInnerClassMayBeStatic
        floatingButtonLayout.findViewById(R.id.noticeFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openNoticeCreate(view);
            }
        });

        //noinspection AnonymousInnerClassMayBeStatic
        floatingButtonLayout.findViewById(R.id.voteFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openVoteCreate(view);
            }
        });
        //noinspection AnonymousInnerClassMayBeStatic
        floatingButtonLayout.findViewById(R.id.scheduleFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openScheduleCreate(view);
            }
        });
        // The profile views stay visible only when the IsUseOrgChart preference is "1"; any other
        // value hides both.
        boolean openV2 = pref.getString("IsUseOrgChart", "0").equals("1");
        View v_profImg = v.findViewById(R.id.toolbar_profile);
        View v_profImg_w = v.findViewById(R.id.toolbar_profile_w);
        if(openV2) {
            //noinspection AnonymousInnerClassMayBeStatic
            v_profImg_w.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                }
            });
        } else {
            v_profImg.setVisibility(View.GONE);
            v_profImg_w.setVisibility(View.GONE);
        }
        // onLayoutReady receives a copy of an item's layout and its on-screen top, places it in
        // the activity's animateOnTop overlay at the same spot, then animates it into the pinned
        // strip while restyling it as a pinned card. onReactionsRequested opens the feedback
        // screen for a paper.
        final NewsFeedAdapter.ItemLayoutListener itemLayoutListener = new NewsFeedAdapter.ItemLayoutListener() {
            @Override
            public void onLayoutReady(int pos, final int top, final ConstraintLayout layout, final ConstraintSet cs)
            {
                final Activity activity = getActivity();
                layout.setX(0);
                // top is relative to the recycler, so the recycler's Y is added to place the copy
                // over the original row.
                layout.setY(top + feedRecycler.getY());
                final FrameLayout animateContainer = (FrameLayout) activity.findViewById(R.id.animateOnTop);
                // The overlay holds one copy at a time; a new one replaces any copy still there.
                animateContainer.removeAllViews();
                animateContainer.addView(layout);
                // Posting waits until the copy has been added to the overlay before the banner,
                // transition and movement start.
                animateContainer.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (!bannerShown) {
                            dropDownBanner.setY(-dropDownBanner.getHeight());
                            dropDownBanner.setVisibility(View.VISIBLE);
                            dropDownBanner.animate().translationY(0);
                            toolbarContainer.animate().alpha(1f);
                            searchEdit.setVisibility(View.VISIBLE);
                            bannerShown = true;
                        }
                        final TextView fromName = (TextView) layout.findViewById(R.id.userName);
                        final TextView message = (TextView) layout.findViewById(R.id.textContent);
                        TransitionSet trans = new AutoTransition();
                        trans.addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(Transition transition) {}

                            @Override
                            public void onTransitionEnd(Transition transition) {
                                animateContainer.removeAllViews();
                            }

                            @Override
                            public void onTransitionPause(Transition transition) {}

                            @Override
                            public void onTransitionResume(Transition transition) {}

                            @Override
                            public void onTransitionCancel(Transition transition) {
                                animateContainer.removeAllViews();
                            }
                        });
                        // The transition is started before cs.applyTo and the text changes below,
                        // so those constraint, size and colour changes animate together with the
                        // 250 ms move.
                        TransitionManager.beginDelayedTransition(layout, trans);
                        //noinspection AnonymousInnerClassMayBeStatic
                        layout.animate().translationY(fixedPaperRecycler.getY()).translationX(fixedPaperRecycler.getX()).setDuration(250).withEndAction(new Runnable()
                        {
                            @Override
                            public void run() {
                                // When the move finishes the strip scrolls to its first position
                                // and the copy takes the pinned background; the overlay is cleared
                                // when the layout transition ends or is cancelled.
                                fixedPaperRecycler.smoothScrollToPosition(0);
                                layout.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                                layout.setBackgroundResource(R.drawable.companity_fixed_post_bg);
                            }
                        }).start();
                        cs.applyTo(layout);
                        fromName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.fixed_post_sender_txt));
                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.fixed_post_msg_notice));
                        fromName.setTextColor(ContextCompat.getColor(layout.getContext(), R.color.fixed_paper_name_color));
                        message.setTextColor(Color.BLACK);
                        message.setMaxLines(1);
                        fromName.setMaxWidth((int)getResources().getDimension(R.dimen.fixed_box_from_max));
                        // The copy takes the strip's height and a fixed card width, matching the
                        // pinned cards.
                        layout.getLayoutParams().height = fixedPaperRecycler.getHeight();
                        layout.getLayoutParams().width = (int)getResources().getDimension(R.dimen.fixed_box_width);
                    }
                });
            }

            @Override
            public void onReactionsRequested(String paperId)
            {
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate);
                // Skips opening when a feedback or detail screen already occupies addcreate, so
                // repeated taps don't stack screens.
                if(!(fragment instanceof FeedbackDetailFragment) && !(fragment instanceof PaperDetailFragment)) {
                    fragment = new FeedbackDetailFragment();
                    Bundle b = new Bundle();
                    b.putString("paperId", paperId);
                    fragment.setArguments(b);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right, R.animator.enter_from_right, R.animator.exit_from_right);
                    transaction.add(R.id.addcreate, fragment);
                    transaction.commit();
                }
            }
        };
        // The smaller screen side is passed to the adapter, so a 1080 x 1920 display gives 1080 in
        // either orientation.
        DisplayMetrics dims = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dims);
        feedAdapter = new NewsFeedAdapter(getActivity(), itemLayoutListener, this, papers, paperIds, userId,
                0, Math.min(dims.widthPixels, dims.heightPixels), null, layoutManager);
        // basicTab is bound further down, so on a first creation it is null and the expanded view
        // is the default; a saved isBasic value overrides this.
        boolean expectExpandedView = basicTab == null || basicTab.isChecked();
        if(savedInstanceState != null)
            expectExpandedView = savedInstanceState.getBoolean("isBasic");
        feedAdapter.setExpanded(expectExpandedView);
        feedRecycler.setAdapter(feedAdapter);
        // Keeps up to five off-screen item views so rows scrolled just out of view are re-shown
        // without rebinding.
        feedRecycler.setItemViewCacheSize(5);
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared at once; the adapter footer shows progress while
                // the feed reloads in refresh mode along with the pinned strip.
                swipeRefresh.setRefreshing(false);
                loadPapers(feedFilter, 2);
                loadPinnedPapers();
            }
        });
        // Selecting an item, including the selection the spinner reports when first laid out,
        // stores the filter, clears the cursor and loads the first page in filter-change mode.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0 || position == 1 || position == 2 || position == 3 || position == 4) {
                    feedFilter = position;
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                    lastPaperTime = "";
                    loadPapers(position, 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Coordinates scrolling with the rest of the screen: on idle it sends seen papers and
        // snaps the header; it tracks drags, sizes the bottom spacer, triggers load-more, and in
        // onScrolled resizes the header and shows or hides the banner and menu button.
        feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Equals the stretch dimension, the part of the photo that can be snapped away.
                int bannerThreshhold = photosHeight - photoStretchHeight;
                if(newState == 0 /* SCROLL_STATE_IDLE */) {
                    // Batch mark papers as seen after scrolling stops.
                    ArrayList<String> readItems = feedAdapter.getReadPaperIds();
                    if(readItems.size() > 0) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        StringBuilder sb = new StringBuilder();
                        for (String id : readItems) {
                            int pos = paperIds.indexOf(id);
                            if(pos != -1) {
                                sb.append("<Seen><PaperId>");
                                sb.append(id);
                                sb.append("</PaperId><UpdateTime>");
                                // Each entry carries the paper's update time in UTC, matching the
                                // pattern markPapersSeen parses back.
                                sb.append(dateFormat.format(new Date(papers.get(pos).getUpdatedTime())));
                                sb.append("</UpdateTime></Seen>");
                            }
                        }
                        readItems.clear();
                        markPapersSeen(sb.toString());
                    }
                    // Snaps a partly scrolled header: if the offset is below the threshold and the
                    // list can scroll past it, finish the scroll to the threshold, so threshold
                    // 100 and offset 40 scroll by 60.
                    if(feedRecycler.computeVerticalScrollOffset() < bannerThreshhold &&
                            feedRecycler.computeVerticalScrollRange() -
                                    feedRecycler.computeVerticalScrollExtent() > bannerThreshhold) {
                        feedRecycler.smoothScrollBy(0, bannerThreshhold - feedRecycler.computeVerticalScrollOffset());
                    }
                }
                isDragging = newState == 1; /* SCROLL_STATE_DRAGGING */
                // lastPos holds the item count and firstPos the last completely visible position,
                // so the test below is true when the final item is fully on screen.
                int lastPos = layoutManager.getItemCount();
                int firstPos = layoutManager.findLastCompletelyVisibleItemPosition();
                int bannerThreshhold2 = (int)(dropDownBanner.getHeight() - getResources().getDimension(R.dimen.companity_banner_threshhold));
                // Child 0 is whichever view is first on screen, the header while it is visible.
                int topPadding = feedRecycler.getChildAt(0).getHeight() - bannerThreshhold2;
                if(lastPos - 1 == firstPos) {
                    // maxScroll is how far the content can scroll. With topPadding 450, maxScroll
                    // 500 and a 200 spacer, 500 minus 200 is 300, not above 450, so the spacer
                    // shrinks by 50 to 150; with a 30 spacer 470 exceeds 450 and the spacer is
                    // removed.
                    int maxScroll = feedRecycler.computeVerticalScrollRange() - feedRecycler.getHeight();
                    // If the last item is reached, adjust for the bottom of the banner
                    if(maxScroll <= topPadding) {
                        adjustBannerOffset(topPadding, maxScroll);
                    } else if(feedAdapter.isBottomSpacerVisible() && maxScroll > topPadding) {
                        if((maxScroll - feedAdapter.getBottomSpacerHeight()) > topPadding) {
                            // If too much room is left, remove the spacer.
                            feedAdapter.setBottomSpacer(false, 0);
                        } else {
                            // Otherwise, reduce the spacer height so that it no longer fills all the remaining room.
                            feedAdapter.setBottomSpacer(true, feedAdapter.getBottomSpacerHeight() - (maxScroll - topPadding));
                        }
                    }
                }

                // Load more when the list can no longer scroll down.
                if(!feedAdapter.isFooterVisible() && layoutManager.getItemCount() >= 10 && !rv.canScrollVertically(1)) {
                    feedAdapter.setFooterVisible(true);
                    feedRecycler.smoothScrollToPosition(feedAdapter.getItemCount());
                    loadPapers(feedFilter, 1);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // Hide/show floating menu button every time the user scrolls.
                if(!bannerShown) {
                    if(menuFab.getVisibility() != View.VISIBLE) {
                        menuFab.show();
                    }
                } else if(dy > 0 && menuFab.getVisibility() == View.VISIBLE) {
                    menuFab.hide();
                } else if(dy < 0 && menuFab.getVisibility() != View.VISIBLE) {
                    menuFab.show();
                }
                int pos = layoutManager.findFirstVisibleItemPosition();
                int base = photosHeight;
                int scrollOffset = feedRecycler.computeVerticalScrollOffset();
                // Keep the background photo at the correct height if there's enough room.
                if(pos == 0 && scrollOffset <=
                        photosHeight - dropDownBanner.getHeight()) {
                    View topItem = feedRecycler.getChildAt(0);
                    feedAdapter.updateHeaderHeight(base - scrollOffset, topItem);
                }

                // The banner appears once the header is off screen or the visible photo is no
                // taller than the banner: photos 600 and banner 200 show it from offset 400.
                boolean barsShouldShow = pos > 0 || photosHeight - scrollOffset <= dropDownBanner.getHeight();
                // Show the top bar once the header photo is scrolled away, hide it otherwise.
                if(!bannerShown && barsShouldShow) {
                    dropDownBanner.setY(-dropDownBanner.getHeight());
                    dropDownBanner.setVisibility(View.VISIBLE);
                    bannerShown = true;
                    dropDownBanner.animate().translationY(0);
                    toolbarContainer.animate().alpha(1f);
                    searchEdit.setVisibility(View.VISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int flags = feedRecycler.getSystemUiVisibility();
                        // Dark status bar icons.
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        feedRecycler.setSystemUiVisibility(flags);
                    } else {
                        statusbarFade.setVisibility(View.VISIBLE);
                    }
                } else if(bannerShown && !barsShouldShow) {
                    // When the pinned strip has no height the banner moves up by twice its height
                    // instead of once.
                    dropDownBanner.animate().translationY(-(dropDownBanner.getHeight() * (fixedPaperRecycler.getHeight() == 0 ? 2 : 1)));
                    toolbarContainer.animate().alpha(0f);
                    searchEdit.setVisibility(View.INVISIBLE);
                    searchEdit.setText("");
                    bannerShown = false;
                    statusbarFade.setVisibility(View.INVISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    {
                        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears all flags, including the
                        // dark status bar icons set when the banner appeared.
                        feedRecycler.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    WindowUtils.hideKeyboardFromFocus(getActivity());
                }
            }
        });
        basicTab = (ToggleButton)v.findViewById(R.id.toolbar_tab_basic);
        listTab = (ToggleButton)v.findViewById(R.id.toolbar_tab_list);
        // Listeners are attached only after the initial state is set, so restoring the tabs
        // doesn't run the switch logic; only the unchecked tab starts enabled.
        basicTab.setChecked(expectExpandedView);
        listTab.setChecked(!expectExpandedView);
        basicTab.setEnabled(!expectExpandedView);
        listTab.setEnabled(expectExpandedView);
        basicTab.setOnCheckedChangeListener(checkedChangeListener);
        listTab.setOnCheckedChangeListener(checkedChangeListener);
        searchEdit = (EditText) v.findViewById(R.id.hash_search_txt);
        hashSearchList = (RecyclerView) v.findViewById(R.id.hash_search_list);
        hashSuggestions = new ArrayList<>();
        hashSearchAdapter = new HashtagSuggestionAdapter(hashSuggestions);
        hashSearchList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Leaves the feed and opens a hashtag search for the tapped suggestion, clearing the
        // search text and keyboard first.
        hashSearchAdapter.setOnHashtagClickListener(new HashtagSuggestionAdapter.OnHashtagClickListener()
        {
            @Override
            public void onHashtagClick(String hashtag) {
                feedAdapter.onLeaveFeed();
                searchEdit.setText("");
                WindowUtils.hideKeyboardFromFocus(getActivity());
                Fragment fragment = new HashSearchFragment();
                Bundle b = new Bundle();
                b.putString("searchterm", hashtag);
                b.putString("userId", userId);
                fragment.setArguments(b);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.addcreate, fragment);
                transaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom, R.animator.exit_from_bottom, R.animator.enter_from_bottom);
                transaction.commit();
            }


        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action with non-empty text opens a search and consumes the
                // event; any other action or empty text shows the no-term toast and returns false.
                if(actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                        && searchEdit.getText().toString().length() > 0) {
                    openSearch(v);
                    return true;
                }
                Toast.makeText(getActivity(), R.string.no_search_term, Toast.LENGTH_SHORT).show();
                return false;
            }
        });
        // The first tap shows the banner and search field and opens the keyboard; once the banner
        // is shown, a tap searches for the entered text or shows the no-term toast when it is
        // empty.
        v.findViewById(R.id.toolbar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bannerShown)
                {
                    if (searchEdit.getText().toString().length() > 0) {
                        openSearch(v);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_search_term, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dropDownBanner.setY(-dropDownBanner.getHeight());
                    dropDownBanner.setVisibility(View.VISIBLE);
                    bannerShown = true;
                    dropDownBanner.animate().translationY(0);
                    toolbarContainer.animate().alpha(1f);
                    searchEdit.setVisibility(View.VISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int flags = feedRecycler.getSystemUiVisibility();
                        // Dark status bar icons.
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        feedRecycler.setSystemUiVisibility(flags);
                    } else {
                        statusbarFade.setVisibility(View.VISIBLE);
                    }
                    searchEdit.requestFocus();
                    WindowUtils.toggleKeyboard(getActivity(), searchEdit);
                }
            }
        });
        // Anfrage nach Hashtags
        hashSearchList.setAdapter(hashSearchAdapter);
        // Filled by the hashtag query at the end of this method; until its reply arrives it is
        // empty and typing finds no suggestions.
        final ArrayList<String> allHashtags = new ArrayList<>();
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Each change clears and hides the suggestions, then matches the text
            // case-insensitively as a substring against every known hashtag, so "an" matches both
            // "Plan" and "ANNUAL". The list is shown, and the menu button hidden, only if at least
            // one hashtag matched.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int b4count = hashSuggestions.size();
                hashSuggestions.clear();
                hashSearchAdapter.notifyItemRangeRemoved(0, b4count);
                hashSearchList.setVisibility(View.GONE);
                if(s.length() > 0) {
                    String searchTerm = s.toString().toLowerCase();
                    for(int i = 0; i < allHashtags.size(); i++) {
                        if(allHashtags.get(i).toLowerCase().contains(searchTerm)) {
                            hashSuggestions.add(allHashtags.get(i));
                        }
                        // The check sits inside the loop on its last pass, so with no hashtags
                        // loaded nothing is shown.
                        if(i == allHashtags.size() - 1) {
                            if(hashSuggestions.size() > 0) {
                                hashSearchAdapter.notifyDataSetChanged();
                                hashSearchList.setVisibility(View.VISIBLE);
                                menuFab.hide();
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add("");
        MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action)
            {
                // A reply with tables replaces the whole hashtag list; one without tables keeps
                // the old list.
                if(dataSet.tables.size() > 0) {
                    allHashtags.clear();
                    for (final DataSetContainer.DataRow row : dataSet.tables.get(0).rows)
                    {
                        allHashtags.add(row.getValueByName("HashText"));
                    }
                }
            }
        };
        MobileQuery query = new MobileQuery(getActivity(), cb, 0, null);
        query.sendListQuery("_SCAMobile_GetHashtexts", params, true);
        ImageView menu = (ImageView)v.findViewById(R.id.main_menu);
        menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(fabMenuListener != null)
                    fabMenuListener.onMenuClick();
            }
        });
        // Posting defers the pinned-paper load until after the view is attached.
        v.post(new Runnable()
        {
            @Override
            public void run() {
                loadPinnedPapers();
            }
        });
        fetchUnreadCount(getActivity());
        return v;
    }

    /**
     * Reads the search text into the arguments before clearing it; clearing runs the text watcher,
     * which hides the suggestion list.
     */
    private void openSearch(View v)
    {
        feedAdapter.onLeaveFeed();
        WindowUtils.hideKeyboard(getActivity(), v);
        Fragment fragment = new HashSearchFragment();
        Bundle b = new Bundle();
        b.putString("searchterm", searchEdit.getText().toString());
        b.putString("userId", userId);
        fragment.setArguments(b);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.addcreate, fragment);
        transaction.setCustomAnimations(R.animator.activity_slide_up, R.animator.exit_from_bottom, R.animator.exit_from_bottom, R.animator.enter_from_bottom);
        transaction.commit();
        searchEdit.setText("");
    }

    /**
     * A paper not in the loaded feed (another filter or page, opened from the search or the pinned
     * strip) changes nothing. When replaced is true, a pinned paper also leaves the pinned strip.
     */
    void removeHiddenPaper(String paperId, boolean replaced) {
        final int pos = paperIds.indexOf(paperId);
        if(pos == -1)
            return;
        // The pinned index is read before removal so the adapter is told the position the paper
        // had.
        if(replaced && papers.get(pos).isPinned()) {
            int pinnedPos = pinnedPapers.indexOf(papers.get(pos));
            pinnedPapers.remove(papers.get(pos));
            if(pinnedPos != -1) {
                fixedPaperAdapter.notifyItemRemoved(pinnedPos);
            }
        }
        papers.remove(pos);
        paperIds.remove(pos);
        // Feed positions are offset by the header count, as with every feed notify in this class.
        feedAdapter.notifyItemRemoved(pos + feedAdapter.getHeaderCount());
        Toast.makeText(getActivity(), getString(replaced ?
                R.string.paper_hide_success : R.string.paper_unhide_success), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reverses openFabMenu: rotates the button from 45 back to 0 degrees, fades out the
     * background, restores the writing icon, plays the close animations and makes the three action
     * buttons unclickable so they can't be tapped while hidden. Requires the fragment's view,
     * since fabBg is looked up through getView.
     */
    private void closeFabMenu() {
        View fabBg = getView().findViewById(R.id.fabBg);
        menuFab.setRotation(45);
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(menuFab);
        animator.rotation(0.0F);
        animator.withLayer();
        animator.setDuration(300L);
        animator.start();
        fabBg.setClickable(false);
        fabBg.animate().alpha(0f);
        menuFab.setImageResource(R.drawable.btn_writing);
        // hide followed straight by show leaves the button visible with the new icon.
        menuFab.hide();
        menuFab.show();
        Animation fab_close = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        Animation textview_close = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_text_view_close);

        View scheduleFAB = floatingButtonLayout.findViewById(R.id.scheduleFab);
        View noticeFAB = floatingButtonLayout.findViewById(R.id.noticeFab);
        View voteFAB = floatingButtonLayout.findViewById(R.id.voteFab);

        voteFAB.startAnimation(fab_close);
        noticeFAB.startAnimation(fab_close);
        scheduleFAB.startAnimation(fab_close);

        floatingButtonLayout.findViewById(R.id.voteLabelTextView).startAnimation(textview_close);
        floatingButtonLayout.findViewById(R.id.noticeLabelTextView).startAnimation(textview_close);
        floatingButtonLayout.findViewById(R.id.scheduleLabelTextView).startAnimation(textview_close);

        voteFAB.setClickable(false);
        noticeFAB.setClickable(false);
        scheduleFAB.setClickable(false);
        fabMenuOpen = false;
    }

    /**
     * Clearing the search text first also hides the suggestion list through the text watcher, so
     * it can't overlap the opened menu.
     */
    private void openFabMenu() {
        searchEdit.setText("");
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(menuFab);
        animator.rotation(90.0F);
        animator.withLayer();
        animator.setDuration(300L);
        animator.start();
        Animation fab_open = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        Animation textview_open = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_text_view_open);

        View scheduleFAB = floatingButtonLayout.findViewById(R.id.scheduleFab);
        View noticeFAB = floatingButtonLayout.findViewById(R.id.noticeFab);
        View voteFAB = floatingButtonLayout.findViewById(R.id.voteFab);

        voteFAB.startAnimation(fab_open);
        noticeFAB.startAnimation(fab_open);
        scheduleFAB.startAnimation(fab_open);

        floatingButtonLayout.findViewById(R.id.voteLabelTextView).startAnimation(textview_open);
        floatingButtonLayout.findViewById(R.id.noticeLabelTextView).startAnimation(textview_open);
        floatingButtonLayout.findViewById(R.id.scheduleLabelTextView).startAnimation(textview_open);

        // The action buttons only become clickable while the menu is open.
        voteFAB.setClickable(true);
        noticeFAB.setClickable(true);
        scheduleFAB.setClickable(true);
        fabMenuOpen = true;
    }

    public interface FabMenuListener {
        void onMenuClick();
    }

    public void setFabMenuListener(FabMenuListener callback)
    {
        fabMenuListener = callback;
    }

    /**
     * Set only by openFabMenu and closeFabMenu; onFabClick and onBackPressed read it to decide
     * between opening and closing.
     */
    boolean fabMenuOpen = false;

    /**
     * A paper of the voteType kind (none of the stored paper types) is handed to the host activity
     * by its id. Any other paper, votes included, opens a detail screen, unless a detail or feedback screen is already shown, with the drawer locked closed.
     */
    @Override
    public void onPaperClick(Paper paper) {
        if (paper.getPaperType() == AppConstants.voteType) {
            mainActivityCallback.onResult(paper.getPaperId(), false);
        } else {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate);
            if (fragment instanceof PaperDetailFragment || fragment instanceof FeedbackDetailFragment) return;
            WindowUtils.hideKeyboardFromFocus(getActivity());
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            fragment = new PaperDetailFragment();
            Bundle bundle = new Bundle();
            // The detail screen receives the whole paper, its id and the user id, with
            // lastUserFeedback starting at 0.
            bundle.putInt("lastUserFeedback", 0);
            bundle.putSerializable("paper_bundle", paper);
            bundle.putString("paperId", paper.getPaperId());
            bundle.putString("userId", userId);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.enter_right, R.animator.exit_right);
            transaction.add(R.id.addcreate, fragment);
            transaction.commit();
        }
    }

    /**
     * Adapter-reported changes go through updatePaper so the feed row and the pinned strip stay in
     * step.
     */
    @Override
    public void onPaperChanged(Paper paper) {
        updatePaper(paper);
    }

    /**
     * Hides the status bar fade and, after the first layout, sizes it to the status bar height and
     * pads the toolbar down by the same amount; it also casts the host activity to ResultCallback,
     * which fails with ClassCastException if the activity doesn't implement it.
     */
    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        statusbarFade.setVisibility(View.INVISIBLE);
        feedRecycler.post(new Runnable() {
            @Override
            public void run() {
                int statusbarHeight = WindowUtils.getStatusBarHeight(getActivity());
                statusbarFade.getLayoutParams().height = statusbarHeight;
                getView().findViewById(R.id.toolbar_parent).setPadding(0, statusbarHeight, 0, 0);
            }
        });
        mainActivityCallback = (ResultCallback) getActivity();
    }

    /**
     * Toggles the floating menu: opening hides the keyboard, fades in the background, swaps in the
     * close icon and lets a tap on the background close the menu again.
     */
    public void onFabClick(View v)
    {
        final View fabBg = getView().findViewById(R.id.fabBg);

        if (fabMenuOpen) {
            closeFabMenu();
        } else {
            WindowUtils.hideKeyboardFromFocus(getActivity());
            fabBg.animate().alpha(1f);
            openFabMenu();
            ((FloatingActionButton)v).setImageResource(R.drawable.btn_close);
            menuFab.hide();
            menuFab.show();
            fabBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    closeFabMenu();
                }
            });
        }

    }

    /**
     * Opens the notice editor unless one already occupies addcreate, locking the drawer closed
     * first; the menu is closed in both cases.
     */
    public void openNoticeCreate(View view)
    {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.addcreate);
        if (!(fragment instanceof CreateNoticeFragment)) {

            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            WindowUtils.hideKeyboardFromFocus(getActivity());
            fragment = new CreateNoticeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);
            bundle.putBoolean("createMode", true);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right, R.animator.enter_from_right, R.animator.enter_from_right);
            transaction.add(R.id.addcreate, fragment);
            transaction.commit();
        }
        closeFabMenu();
    }


    /**
     * Same flow as the notice editor, but for PaperCreateFragment.
     */
    public void openScheduleCreate(View view)
    {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate);
        if(!(fragment instanceof PaperCreateFragment)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            WindowUtils.hideKeyboardFromFocus(getActivity());
            fragment = new PaperCreateFragment();
            Bundle b = new Bundle();
            b.putString("userId", userId);
            b.putBoolean("createMode", true);
            fragment.setArguments(b);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right, R.animator.enter_from_right, R.animator.enter_from_right);
            transaction.add(R.id.addcreate, fragment);
            transaction.commit();
        }
        closeFabMenu();
    }

    /**
     * Same flow again for the vote editor, which receives only createMode and leaves the keyboard
     * as it is.
     */
    public void openVoteCreate(View view)
    {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.addcreate);
        if (!(fragment instanceof VoteCreateFragment))
        {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            fragment = new VoteCreateFragment();
            Bundle b = new Bundle();
            b.putBoolean("createMode", true);
            fragment.setArguments(b);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_from_right, R.animator.enter_from_right, R.animator.exit_from_right);
            transaction.add(R.id.addcreate, fragment);
            transaction.commit();
        }
        closeFabMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stored under isBasic, which onCreateView reads back to restore the view mode.
        outState.putBoolean("isBasic", basicTab.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        // The foreground flag and both receivers follow onStart and onStop; the receivers listen
        // on their own action strings through LocalBroadcastManager.
        AppConstants.isForeground = true;
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(badgeReceiver, new IntentFilter("kr.co.lanleto.forms.companity"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paperReceiver, new IntentFilter("paper.broadcast"));
        super.onStart();
        // Badges that arrived while stopped are shown on return: the new-paper button, the banner
        // if hidden, and the dark status bar icons or the fade below API 23.
        if (AppConstants.badgeCount > 0) {
            newPaperText.setVisibility(View.VISIBLE);
            newPaperText.setText(getString(R.string.new_paper, String.valueOf(AppConstants.badgeCount)));
            if(!bannerShown) {
                dropDownBanner.setY(-dropDownBanner.getHeight());
                dropDownBanner.setVisibility(View.VISIBLE);
                dropDownBanner.animate().translationY(0);
                toolbarContainer.animate().alpha(1f);
                searchEdit.setVisibility(View.VISIBLE);
                bannerShown = true;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                int flags = feedRecycler.getSystemUiVisibility();
                // Dark status bar icons.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                feedRecycler.setSystemUiVisibility(flags);
            } else {
                statusbarFade.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop()
    {
        AppConstants.isForeground = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paperReceiver);
        super.onStop();
    }

    /**
     * Empties the pinned strip at once, then fills it with every row the server returns; rows are
     * added without checking for duplicates.
     */
    private void loadPinnedPapers()
    {
        pinnedPapers.clear();
        fixedPaperAdapter.notifyDataSetChanged();
        MobileQuery.ResultCallback cb = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action)
            {
                for(final DataSetContainer.DataRow row : dataSet.tables.get(0).rows) {
                    pinnedPapers.add(PaperHelper.parsePaperFromRecord(row));
                }
                fixedPaperAdapter.notifyDataSetChanged();
            }
        };
        MobileQuery query = new MobileQuery(getActivity(), cb, 0, null);
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(AppConstants.empSeq);
        query.sendListQuery("_SCAMobile_GetUserPinnedPapers", params, true);
    }

    /**
     * Replaces a loaded paper in place, then syncs the pinned strip with its pinned flag: a listed
     * paper that is no longer pinned is removed, an unlisted pinned paper is added at the front,
     * and otherwise nothing changes.
     */
    void updatePaper(Paper replacer) {
        int pos = paperIds.indexOf(replacer.getPaperId());
        if(pos != -1) {
            papers.set(pos, replacer);
            feedAdapter.notifyItemChanged(pos + feedAdapter.getHeaderCount());
        }
        pos = pinnedPapers.indexOf(replacer);
        if(!replacer.isPinned() && pos != -1) {
            pinnedPapers.remove(replacer);
            fixedPaperAdapter.notifyItemRemoved(pos);
        } else if(pos == -1 && replacer.isPinned()) {
            pinnedPapers.add(0, replacer);
            // A size of 1 after the add means the strip was empty; for example, the first pinned
            // paper triggers notifyDataSetChanged rather than notifyItemInserted.
            if(pinnedPapers.size() > 1) {
                fixedPaperAdapter.notifyItemInserted(0);
            } else {
                // If the adapter was empty, fall back to a non-animated reset.
                fixedPaperAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning true tells the host the back press was used to close the menu; false lets it
        // handle the press itself.
        if(fabMenuOpen) {
            closeFabMenu();
            return true;
        }
        return false;
    }
}
