/*
 * Checks, from a paper opened out of the feed, the voters screen and the seen screen. Both are
 * opened by clicking in the detail and shown through f.shown. texts flattens every TextView in a
 * list, depth first with each parent before its children, so assertions can match names and labels
 * without knowing the row layout. Votes and remarks are placed through server commands, and seen
 * marks directly in the stored map, before sign-in, so the screens load them from the server.
 */
package kr.co.lanleto.companity;

import static kr.co.lanleto.companity.DetailFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** From a paper opened in the feed, who voted what, who has not, remarks; who saw it and notifying the others again. */
@RunWith(RobolectricTestRunner.class)
public class VoterAndSeenListTest {
    @Rule
    public final DetailFixture f = new DetailFixture();

    /** The texts of every TextView in the list's rows. */
    static List<String> texts(RecyclerView list) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        List<String> texts = new ArrayList<>();
        // Idles before collecting, so rows from the last adapter change are attached.
        collect(list, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void writerSeesWhoVotedWhoDidNotAndTheirRemarks() throws Exception {
        Map<String, String> stored = f.write(VoteTest.VOTE);
        String id = stored.get("PaperID");
        // The lazy .*? with the adjacent <VoteTitle>김밥 picks the VoteID that directly precedes
        // 김밥's title, and the trailing .* removes the rest of the string.
        String kimbap = stored.get("VoteItems").replaceAll(".*?<VoteID>(\\d+)</VoteID><VoteTitle>김밥.*", "$1");
        f.server.commands.run("_SCAMobile_VotePapers", "1~,2002~," + id + "~," + kimbap);
        // Stores the remark "김밥이 좋아요" on the paper as user 2002. The trailing argument is 0.
        f.server.commands.run("_SCAMobile_SavePaperRemarks", "1~,2002~," + id + "~,김밥이 좋아요~,0");
        f.login("kimjh", "kim1234");
        View root = f.openFromFeed("점심 메뉴").getView();

        // Clicking an option's count opens the voters screen for the paper.
        VoteTest.row(root.findViewById(R.id.vote_recycler_view), "김밥", 0).findViewById(R.id.vote_count_txt).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        View voters = f.shown().getView();
        RecyclerView list = voters.findViewById(R.id.voter_view_recycler);
        waitFor(() -> texts(list).contains("이서연"));
        // The voted tab labels each voter with the option they chose, in the form "김밥 : ".
        assertTrue(texts(list).contains("김밥 : "));

        voters.findViewById(R.id.button_not_participated).performClick();
        assertTrue(texts(list).contains("박민준"));
        // The not-participated tab lists the signed-in writer too, shown as "나".
        assertTrue(texts(list).contains("나"));

        voters.findViewById(R.id.button_review_btn).performClick();
        waitFor(() -> texts(list).contains("김밥이 좋아요"));
    }

    @Test
    public void writerSeesWhoReadTheNoticeAndNotifiesTheOthersAgain() throws Exception {
        Map<String, String> stored = f.write("{\"OperationType\":1,\"Type\":1,\"CompanySeq\":\"1\",\"NotiBody\":\"보고서 제출\","
                + "\"CreatedBy\":\"2001\",\"Receivers\":[\"2002\",\"2003\"]}");
        // Seeds the seen record straight into the stored paper, so 2002 counts as having seen it.
        stored.put("SeenBy", "2002=2024-03-04 01:02:03.000");
        f.login("kimjh", "kim1234");
        View root = f.openFromFeed("보고서 제출").getView();

        root.findViewById(R.id.toName).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        View seen = f.shown().getView();
        RecyclerView list = seen.findViewById(R.id.seen_view_recycler);
        waitFor(() -> texts(list).contains("이서연"));
        // Only the one seen receiver is listed until the tab changes.
        assertEquals(1, list.getAdapter().getItemCount());

        seen.findViewById(R.id.button_unread).performClick();
        assertEquals(List.of("박민준"), texts(list));
        // Clicking the only unread row selects it. notify_btn then renotifies just the selection,
        // which the stored "2003" shows.
        list.getChildAt(0).performClick();
        seen.findViewById(R.id.notify_btn).performClick();
        waitFor(() -> "선택한 사람에게 다시 알렸습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2003", stored.get("Renotified"));
    }

    @Test
    public void receiverSeesTheOtherReceiversAndThemselfOnce() throws Exception {
        f.write("{\"OperationType\":1,\"Type\":1,\"CompanySeq\":\"1\",\"NotiBody\":\"보고서 제출\","
                + "\"CreatedBy\":\"2001\",\"Receivers\":[\"2003\",\"2010\"]}");
        f.login("hanjw", "han1234");
        f.openFromFeed("보고서 제출").getView().findViewById(R.id.toName).performClick();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        RecyclerView list = f.shown().getView().findViewById(R.id.seen_view_recycler);
        waitFor(() -> texts(list).contains("나"));
        // The signed-in receiver appears exactly once, as "나", after the other receiver.
        assertEquals(List.of("박민준", "나"), texts(list));
    }
}
