/*
 * Writes a notice with an image, two links and an all-day event to the server, then signs in as
 * its writer and opens the editor twice from the detail's option list. Option 3 edits the notice:
 * the text changes and the first link is removed, and the stored row must show an update with the
 * new title and attachments. Option 1 copies it: the copy is saved as a new row, marked official,
 * and keeps the remaining attachments.
 */
package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.dataset.DataSetContainer;
import app.login.MobileQuery;
import kr.co.lanleto.companity.model.Paper;

/** A notice's editor opened from its detail's options, to edit it and to copy it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPaperFragmentTest {
    /**
     * Built without a login, so setUp can store the paper before signing in and the feed shows it
     * on its first load.
     */
    @Rule
    public final NoticeTestSupport app = new NoticeTestSupport();
    private Map<String, String> stored;

    @Before
    public void setUp() throws Exception {
        // A paper from user 2001 to 2002 with NotiYN set and four attachments: an image, two links
        // and an all-day event.
        app.server.papers.handle("{\"OperationType\":1,\"Type\":1,\"CompanySeq\":\"1\",\"NotiBody\":\"워크숍 안내 #공지\",\"NotiYN\":1,"
                + "\"CreatedBy\":\"2001\",\"Receivers\":[\"2002\"],\"AttachmentXml\":\"<Attachment><AttachType>1</AttachType>"
                + "<MediaURL>workshop.jpg</MediaURL></Attachment><Attachment><AttachType>4</AttachType><PageTitle>장소</PageTitle>"
                + "<PageSnippet>호텔 2층</PageSnippet><PageURL>https://example.com/hall</PageURL></Attachment><Attachment><AttachType>4</AttachType>"
                + "<PageTitle>약도</PageTitle><PageSnippet>지도</PageSnippet><PageURL>https://example.com/map</PageURL></Attachment>"
                + "<Attachment><AttachType>5</AttachType><EventTitle>워크숍</EventTitle><EventBeginTime>2027-01-05 00:00:00</EventBeginTime>"
                + "<EventEndTime>2027-01-05 23:59:59</EventEndTime><AllDayEvent>1</AllDayEvent></Attachment>\"}");
        // The last stored row is this paper; it is a live map that the test reads the edits from.
        stored = app.server.store.papers.get(app.server.store.papers.size() - 1);
        app.signIn("kimjh", "kim1234");
    }

    /** The paper's row in the feed opens its detail; the detail's option at position. */
    private ReceiverPaperFragment openFromOptions(String text, int option) throws Exception {
        // Waits for the feed to show the row and clicks it, then waits for the detail's option
        // button to get its listener, which happens once the detail has loaded.
        NoticeTestSupport.feedRow(app.feedWith(text), text).performClick();
        NoticeTestSupport.idle();
        PaperDetailFragment detail = (PaperDetailFragment) app.shown();
        NoticeTestSupport.waitFor(() -> detail.getView() != null && detail.getView().findViewById(R.id.optionBtn).hasOnClickListeners());
        detail.getView().findViewById(R.id.optionBtn).performClick();
        // For the writer, option 3 edits in place and option 1 makes a copy.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(option);
        NoticeTestSupport.idle();
        return (ReceiverPaperFragment) app.shown();
    }

    @Test
    public void editAndCopyReachTheServer() throws Exception {
        ReceiverPaperFragment editor = openFromOptions("워크숍 안내 #공지", 3);
        EditText text = editor.getView().findViewById(R.id.notice_edit_txt);
        assertEquals("워크숍 안내 #공지", text.getText().toString());
        text.setText("워크숍 장소 변경 #공지");
        // The first link removed; the all-day event without a place kept as it is.
        CreateNoticeFragmentTest.row(editor.getView(), 1).findViewById(R.id.delete_attachment).performClick();
        editor.getView().findViewById(R.id.toolbar_ok).performClick();
        NoticeTestSupport.confirmLatestMessage();
        NoticeTestSupport.waitFor(() -> "워크숍 장소 변경 #공지".equals(stored.get("Title")));
        // UpdateType 1 marks the save as an update of the existing row.
        assertEquals("1", stored.get("UpdateType"));
        String edited = stored.get("PaperAttachments");
        assertFalse(edited.contains("https://example.com/hall"));
        assertTrue(edited.contains("<EventEndTime>2027-01-05 23:59:59</EventEndTime>"));
        // The all-day event keeps its end time, and no location is added to it.
        assertFalse(edited.contains("<LocationName>"));

        // Counting rows first means the copy is found at index papers, the next row appended.
        int papers = app.server.store.papers.size();
        editor = openFromOptions("워크숍 장소 변경 #공지", 1);
        // The copy is switched to official before saving, which the stored IsOfficial of 1
        // confirms.
        editor.getView().findViewById(R.id.official_switch).performClick();
        editor.getView().findViewById(R.id.toolbar_ok).performClick();
        NoticeTestSupport.confirmLatestMessage();
        NoticeTestSupport.waitFor(() -> app.server.store.papers.size() == papers + 1);
        Map<String, String> copy = app.server.store.papers.get(papers);
        assertEquals("워크숍 장소 변경 #공지", copy.get("Title"));
        assertEquals("1", copy.get("IsOfficial"));
        // The copy keeps the image, the remaining link and the event with its times.
        assertTrue(copy.get("PaperAttachments").contains("<MediaURL>workshop.jpg</MediaURL>"));
        assertTrue(copy.get("PaperAttachments").contains("<PageURL>https://example.com/map</PageURL>"));
        assertTrue(copy.get("PaperAttachments").contains("<EventTitle>워크숍</EventTitle><EventBeginTime>2027-01-05 00:00:00</EventBeginTime>"
                + "<EventEndTime>2027-01-05 23:59:59</EventEndTime>"));
    }
}
