/*
 * Checks voting in a paper's detail against the stub server, through DetailFixture. f.write stores
 * a vote paper and returns its stored fields as a map, and the tests read fields such as VotedBy,
 * VoteItems and VoteClosed from it after acting. Server commands run directly play the other
 * users' votes. row and count read the detail's vote list, idling the main looper first so the
 * rows have been laid out. The tests cover a full option; the writer voting, adding an option and
 * closing the vote; and OK without a new option.
 */
package kr.co.lanleto.companity;

import static kr.co.lanleto.companity.DetailFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.lanleto.companity.Vote.VoteOptionAddFragment;

/** Voting on a paper opened from the feed, adding an option, closing the vote. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {
    @Rule
    public final DetailFixture f = new DetailFixture();

    /**
     * A write request for a vote paper from 2001 to receivers 2002 and 2003. Its VoteXml holds one
     * Vote element per option, here 김밥 and 국수. The first test splices a VoteLimit into the second
     * option.
     */
    static final String VOTE = "{\"OperationType\":1,\"Type\":2,\"CompanySeq\":\"1\",\"NotiBody\":\"점심 메뉴\",\"CreatedBy\":\"2001\","
            + "\"Receivers\":[\"2002\",\"2003\"],\"CanAddItem\":\"1\",\"OpinionEnabled\":\"1\",\"VoteItemType\":\"1\","
            + "\"VoteXml\":\"<Vote><VoteTitle>김밥</VoteTitle></Vote><Vote><VoteTitle>국수</VoteTitle></Vote>\"}";

    /** The row of the vote list whose option text is title (null when there is none), or the row with that id. */
    static View row(RecyclerView list, String title, int id) {
        // Searches only the children the list has laid out after this idle, so a row outside them
        // gives null.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.vote_option_txt);
            // A match by id finds rows such as the add and close buttons, which have no option
            // text. Callers pass 0 as the id when matching by title, and null as the title when
            // matching by id.
            if (child.getId() == id || (text != null && text.getText().toString().equals(title)))
                return child;
        }
        return null;
    }

    static String count(RecyclerView list, String title) {
        // Throws a NullPointerException when no row matches, rather than returning a value.
        return ((TextView) row(list, title, 0).findViewById(R.id.vote_count_txt)).getText().toString();
    }

    @Test
    public void aFullOptionTakesNoMoreVotes() throws Exception {
        // Gives 국수 a limit of 1, so the single vote cast below fills it.
        Map<String, String> stored = f.write(VOTE.replace("<VoteTitle>국수</VoteTitle>", "<VoteTitle>국수</VoteTitle><VoteLimit>1</VoteLimit>"));
        String id = stored.get("PaperID");
        // The greedy .* takes the last VoteID standing right before the 국수 title. For
        // "<VoteID>5</VoteID><VoteTitle>김밥…<VoteID>6</VoteID><VoteTitle>국수…" the result is "6".
        String noodles = stored.get("VoteItems").replaceAll(".*<VoteID>(\\d+)</VoteID><VoteTitle>국수.*", "$1");
        // Votes for 국수 as user 2002, with the arguments joined by "~,": company 1, user, paper,
        // option.
        f.server.commands.run("_SCAMobile_VotePapers", "1~,2002~," + id + "~," + noodles);
        f.signIn("2001");
        RecyclerView list = f.open(id).getView().findViewById(R.id.vote_recycler_view);
        // The count reads votes over the limit, so one vote against a limit of 1 shows as "1/1".
        assertEquals("1/1", count(list, "국수"));

        row(list, "국수", 0).performClick();
        assertEquals("이 항목은 정원이 찼습니다.", ShadowToast.getTextOfLatestToast());
        // VotedBy still holds only 2002's vote, so the refused click stored nothing.
        assertEquals("2002=" + noodles, stored.get("VotedBy"));
    }

    @Test
    public void writerVotesAddsAnOptionAndClosesTheVote() throws Exception {
        Map<String, String> stored = f.write(VOTE);
        f.login("kimjh", "kim1234");
        View root = f.openFromFeed("점심 메뉴").getView();
        RecyclerView list = root.findViewById(R.id.vote_recycler_view);

        row(list, "김밥", 0).performClick();
        // The count text updates only after the server answers, so the test waits for it.
        waitFor(() -> "1".equals(count(list, "김밥")));
        assertTrue(stored.get("VotedBy").startsWith("2001="));

        // Finds the add button by its id, because it has no option text. The click shows
        // VoteOptionAddFragment.
        row(list, null, R.id.vote_add_btn).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        VoteOptionAddFragment add = (VoteOptionAddFragment) f.shown();
        View form = add.getView();
        ((TextView) form.findViewById(R.id.add_option).findViewById(R.id.option_txt)).setText("라면");
        // add_option_button turns the typed text into a new option, and toolbar_ok then sends it.
        form.findViewById(R.id.add_option_button).performClick();
        form.findViewById(R.id.toolbar_ok).performClick();
        waitFor(() -> row(list, "라면", 0) != null);
        assertTrue(stored.get("VoteItems").contains("<VoteTitle>라면</VoteTitle>"));

        row(list, null, R.id.vote_close_btn).performClick();
        // Closing asks for confirmation in a dialog; yesBtn accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        TextView closing = root.findViewById(R.id.vote_closing_txt);
        waitFor(() -> closing.getText().toString().startsWith("마감됨"));
        assertEquals("1", stored.get("VoteClosed"));
        // Once the vote is closed, the close button is gone from the list.
        assertEquals(null, row(list, null, R.id.vote_close_btn));
    }

    @Test
    public void okWithNoNewOptionLeavesNoProgressShowing() throws Exception {
        f.write(VOTE);
        f.login("kimjh", "kim1234");
        RecyclerView list = f.openFromFeed("점심 메뉴").getView().findViewById(R.id.vote_recycler_view);
        row(list, null, R.id.vote_add_btn).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        f.shown().getView().findViewById(R.id.toolbar_ok).performClick();
        // OK with no option typed must dismiss any progress dialog it opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
