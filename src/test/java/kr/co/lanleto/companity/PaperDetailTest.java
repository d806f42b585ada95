/*
 * Tests a paper's detail screen through the DetailFixture rule. Papers are written to the server
 * as JSON requests, then opened either from the feed after a sign-in through the launcher, or
 * directly by id in the fixture's host activity. One test has a receiver react to, pin and hide a
 * notice, and checks that each action reaches the stored row. Another opens a link, a place and a
 * calendar event from the attachment list. The last has the writer delete the paper and checks
 * that the detail closes.
 */
package kr.co.lanleto.companity;

import static kr.co.lanleto.companity.DetailFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A paper's detail, opened from the feed by a signed-in user (the rule tests host the screen in a plain activity). */
@RunWith(RobolectricTestRunner.class)
public class PaperDetailTest {
    /**
     * The fixture owns the server, the session and the host activity; write returns the stored
     * row's map, which later changes are read from.
     */
    @Rule
    public final DetailFixture f = new DetailFixture();

    /**
     * A notice from user 2001 to 2002 with two attachments, an image and a link, so the detail
     * lists two attachment rows.
     */
    private static final String NOTICE = "{\"OperationType\":1,\"Type\":1,\"CompanySeq\":\"1\",\"NotiBody\":\"3월 워크숍 안내 #공지\","
            + "\"CreatedBy\":\"2001\",\"Receivers\":[\"2002\"],\"AttachmentXml\":\"<Attachment><AttachType>1</AttachType>"
            + "<MediaURL>workshop.jpg</MediaURL></Attachment><Attachment><AttachType>4</AttachType><PageTitle>장소 안내</PageTitle>"
            + "<PageSnippet>호텔 2층</PageSnippet><PageURL>https://example.com/hall</PageURL></Attachment>\"}";

    @Test
    public void receiverReadsReactsPinsAndHidesAPaper() throws Exception {
        Map<String, String> stored = f.write(NOTICE);
        // Signing in by login goes through the launcher, so the detail is reached from the feed
        // row with this text.
        f.login("leesy", "lee1234");
        View root = f.openFromFeed("3월 워크숍 안내 #공지").getView();

        assertEquals("3월 워크숍 안내 #공지", ((TextView) root.findViewById(R.id.textContent)).getText().toString());
        assertEquals("김지훈", ((TextView) root.findViewById(R.id.userName)).getText().toString());
        assertEquals(2, ((RecyclerView) root.findViewById(R.id.attachmentContent)).getAdapter().getItemCount());

        root.findViewById(R.id.reactionImg).performClick();
        // The reaction picker is a PopupWindow tracked on the application; its good button gets a
        // listener only after setup, hence the wait before clicking.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Button good = popup.getContentView().findViewById(R.id.goodBtn);
        waitFor(good::hasOnClickListeners);
        good.performClick();
        TextView count = root.findViewById(R.id.reactTextCount);
        waitFor(() -> "1".equals(count.getText().toString()));
        // The server stores the reaction as user=value in FeedbackBy, and the count shown becomes
        // 1.
        assertEquals("2002=1", stored.get("FeedbackBy"));

        root.findViewById(R.id.pinBtn).performClick();
        waitFor(() -> "고정 상태를 바꿨습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2002", stored.get("PinnedBy"));
        // The pin button's background switches to the pin-on drawable once the server has
        // answered.
        assertEquals(R.drawable.companity_newsfeed_pin_on, shadowOf(root.findViewById(R.id.pinBtn).getBackground()).getCreatedFromResId());

        root.findViewById(R.id.optionBtn).performClick();
        // Option 0 hides the paper; it asks for confirmation before the request, and the server
        // records the user in HiddenBy.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        waitFor(() -> "글을 숨겼습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2002", stored.get("HiddenBy"));
    }

    @Test
    public void attachmentsOpenTheLinkThePlaceAndTheCalendar() throws Exception {
        Map<String, String> stored = f.write("{\"OperationType\":1,\"Type\":1,\"CompanySeq\":\"1\",\"NotiBody\":\"송년회\","
                + "\"CreatedBy\":\"2001\",\"Receivers\":[\"2002\"],\"AttachmentXml\":\"<Attachment><AttachType>4</AttachType>"
                + "<PageTitle>장소 안내</PageTitle><PageURL>https://example.com/hall</PageURL></Attachment><Attachment><AttachType>3</AttachType>"
                + "<LocationName>시청역</LocationName><Latitude>37.5657</Latitude><Longitude>126.9769</Longitude></Attachment>"
                + "<Attachment><AttachType>5</AttachType><EventTitle>송년회</EventTitle><EventBeginTime>2024-12-20 09:00:00</EventBeginTime>"
                + "<EventEndTime>2024-12-20 12:00:00</EventEndTime><AllDayEvent>0</AllDayEvent></Attachment>\"}");
        // Signing in by user number sets the session without the launcher, and open shows the
        // detail for the stored PaperID in the fixture's activity.
        f.signIn("2002");
        RecyclerView attachments = f.open(stored.get("PaperID")).getView().findViewById(R.id.attachmentContent);
        ShadowActivity host = shadowOf(f.activity);

        // Row 0, the link, starts a view of its URL; row 1, the place, opens the map screen with
        // the location name as the address under LocationInfo.
        attachment(attachments, 0).performClick();
        assertEquals("https://example.com/hall", host.getNextStartedActivity().getDataString());

        attachment(attachments, 1).findViewById(R.id.attachmentContent).performClick();
        Intent map = host.getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("시청역", ((StoreLocation) map.getSerializableExtra("LocationInfo")).getAddress());

        // The event row's clear_title view asks whether to add the event to the calendar; yes
        // starts an insert carrying the event title.
        attachment(attachments, 2).findViewById(R.id.clear_title).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        Intent event = host.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("송년회", event.getStringExtra(CalendarContract.Events.TITLE));
    }

    /** The attachment row at position, scrolled into view. */
    private static View attachment(RecyclerView list, int position) {
        // RecyclerView binds only rows near the visible area, so the list scrolls to the position
        // and the looper runs a frame before the holder is looked up; otherwise the lookup can
        // return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void writerDeletesThePaperAndTheDetailCloses() throws Exception {
        Map<String, String> stored = f.write(NOTICE);
        f.signIn("2001");
        View root = f.open(stored.get("PaperID")).getView();

        root.findViewById(R.id.optionBtn).performClick();
        // For the writer, option 4 deletes; after confirming, the detail is removed and the stored
        // row leaves the server's list.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        waitFor(() -> f.shown() == null);
        assertFalse(f.server.store.papers.contains(stored));
    }
}
