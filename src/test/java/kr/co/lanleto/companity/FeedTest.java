/*
 * Signs a user in, opens the news feed from the drawer and exercises it against the server's
 * sample papers: paging and the type filter, showing a paper again from the hidden filter, pinning
 * and unpinning, hiding the toolbar on scroll, the reactions list and hashtag search. setUp waits
 * until the first page is loaded and the loading footer is gone. Most checks read the feed
 * fragment's private papers list through reflection rather than counting adapter rows, because
 * paper 0 sits at adapter position 1. Overlays such as the detail, reactions and search screens
 * are looked up in the addcreate container. tearDown removes every fragment so their broadcast
 * receivers do not outlive the test.
 */
package kr.co.lanleto.companity;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kr.co.lanleto.companity.main.SignInTest;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;

/**
 * News feed, reactions list, hashtag search: a new user signs in from the launcher, opens
 * Community from the main screen's drawer and works with the stand-in server's papers.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Each test gets a new server, so store changes such as HiddenBy stay within one test.
     */
    @Rule
    public final ErpServerRule erp = new ErpServerRule();
    private MainActivity activity;
    private RecyclerView feed;

    @Before
    public void setUp() throws Exception {
        activity = SignInTest.openMainScreen("seoyr", "seo1234");
        // the web page's menu action opens the drawer, whose Community button is tapped
        WebViewFragmentTest.openMenu(activity);
        activity.findViewById(R.id.communityBtn).performClick();
        ShadowLooper.idleMainLooper();
        feed = activity.findViewById(R.id.feedRecycler);
        // The wait needs both a loaded paper and a hidden footer, which means the first page load
        // has finished.
        waitFor(() -> papers().size() > 0 && !adapter().isFooterVisible());
    }

    @After
    public void tearDown() {
        // The feed's and the search's receivers stay registered with the process-wide
        // LocalBroadcastManager until they stop: remove them, so later tests' broadcasts miss them.
        androidx.fragment.app.FragmentTransaction removal = activity.getSupportFragmentManager().beginTransaction();
        // Every fragment is removed, not only the feed, and commitNow runs the removal at once,
        // before the next test starts.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            removal.remove(fragment);
        removal.commitNow();
    }

    private NewsFeedAdapter adapter() {
        return (NewsFeedAdapter) feed.getAdapter();
    }

    /** The papers the feed fragment shows. */
    @SuppressWarnings("unchecked")
    private List<Paper> papers() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed);
        try {
            // The private field papers is read by reflection; if it is renamed, every test here
            // fails with AssertionError.
            Field field = NewsFeedFragment.class.getDeclaredField("papers");
            field.setAccessible(true);
            return (List<Paper>) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collected into a set, so this tells how many kinds of papers are loaded, not how many papers
     * there are.
     */
    private Set<Integer> types() {
        Set<Integer> types = new HashSet<>();
        for (Paper paper : papers())
            types.add(paper.getPaperType());
        return types;
    }

    private Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.addcreate);
    }

    @Test
    public void feedListsPapersFiltersAndPages() throws Exception {
        // The first page holds ten papers, and they are of more than one type.
        assertEquals(10, papers().size());
        assertTrue(types().size() > 1);
        TextView firstText = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textContent);
        assertEquals(papers().get(0).getContent(), firstText.getText().toString());

        // Scrolling to the last row and then past it triggers the next page, which brings the
        // total to 12.
        feed.scrollToPosition(adapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        feed.smoothScrollBy(0, 1000);
        waitFor(() -> papers().size() == 12 && !adapter().isFooterVisible());

        ((Spinner) activity.findViewById(R.id.newsfeed_option_spinner)).setSelection(2);
        // Spinner index 2 keeps only vote papers, and two of them are loaded.
        waitFor(() -> !adapter().isFooterVisible() && papers().size() == 2);
        assertEquals(Collections.singleton(AppConstants.PAPER_TYPE_VOTE), types());
    }

    @Test
    public void paperShownAgainFromTheHiddenFilterThenAllLoadsTheFeed() throws Exception {
        // Marks the first paper as hidden by 2012 directly in the server's store, so filter 4 then
        // lists only that paper.
        erp.server.store.find(erp.server.store.papers, "PaperID", papers().get(0).getPaperId()).put("HiddenBy", "2012");
        Spinner filter = activity.findViewById(R.id.newsfeed_option_spinner);
        filter.setSelection(4);
        waitFor(() -> !adapter().isFooterVisible() && papers().size() == 1);
        // Opens that paper, picks the first item of its option menu and confirms, after which the
        // hidden list is empty.
        feed.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        overlay().getView().findViewById(R.id.optionBtn).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        waitFor(() -> papers().isEmpty());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Filter 0 loads the full feed again, and the paper shown again counts among the ten on
        // the first page.
        filter.setSelection(0);
        waitFor(() -> !adapter().isFooterVisible() && papers().size() == 10);
    }

    @Test
    public void paperPinnedFromTheFeedLeavesTheStripWhenUnpinnedThere() throws Exception {
        RecyclerView strip = activity.findViewById(R.id.fixed_paper_recycler);
        // Pinning the top paper adds it to the strip above the feed.
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pinBtn).performClick();
        waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fixed_pinbtn).performClick();
        // The wait is for the count to leave 1 rather than reach 0, so any other count is reported
        // by the assertion instead of as a time-out.
        waitFor(() -> strip.getAdapter().getItemCount() != 1);
        assertEquals(0, strip.getAdapter().getItemCount());
    }

    @Test
    public void barBackgroundTakesTheBarsHeightAndTheStripHidesFullyAtTheTop() throws Exception {
        View banner = activity.findViewById(R.id.dropDownBanner);
        activity.findViewById(R.id.toolbar_search).performClick();
        View bar = (View) activity.findViewById(R.id.main_menu).getParent();
        // The container behind the bars must be as tall as the bar that holds main_menu.
        assertEquals(bar.getHeight(), activity.findViewById(R.id.toolbar_container).getHeight());
        // a scroll at the top of the feed hides the bars again
        feed.scrollBy(0, 5);
        // One second lets the hide animation finish; after that the banner's bottom edge must be
        // at or above the top of the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(banner.getY() + banner.getHeight() <= 0);
    }

    @Test
    public void reactionsListOpensWithCountsAndFilters() throws Exception {
        // Tapping the reaction count opens FeedbackDetailFragment over the feed.
        feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.reactTextCount).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(overlay() instanceof FeedbackDetailFragment);
        View list = overlay().getView();
        TextView all = list.findViewById(R.id.feedback_all_count);
        // The counts load later; the top paper has four reactions in all, two of them in the good
        // count.
        waitFor(() -> all.getText().toString().equals("4"));
        assertEquals("2", ((TextView) list.findViewById(R.id.feedback_good_count)).getText().toString());

        // The good filter narrows the user list to those two reactions.
        list.findViewById(R.id.feedback_good).performClick();
        RecyclerView users = list.findViewById(R.id.feedback_item_recycler);
        assertEquals(2, users.getAdapter().getItemCount());
    }

    @Test
    public void hashtagSearchFindsTaggedPapersOrSaysNone() throws Exception {
        activity.findViewById(R.id.toolbar_search).performClick();
        EditText term = activity.findViewById(R.id.hash_search_txt);
        term.setText("#워크숍");
        // The term is sent through the keyboard's search action, the same path a user's search key
        // takes.
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        assertTrue(overlay() instanceof HashSearchFragment);
        View search = overlay().getView();
        RecyclerView results = search.findViewById(R.id.search_hash_recycler);
        // The results also use NewsFeedAdapter, and its footer disappearing marks the end of
        // loading.
        waitFor(() -> !((NewsFeedAdapter) results.getAdapter()).isFooterVisible());
        assertEquals(2, results.getAdapter().getItemCount());
        assertEquals(View.GONE, search.findViewById(R.id.no_item_found_txt).getVisibility());

        // The search screen has its own term field; a tag that no paper carries shows the empty
        // message and leaves zero results.
        EditText again = search.findViewById(R.id.hash_search_txt);
        again.setText("#없는태그");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.findViewById(R.id.no_item_found_txt).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());
    }
}
