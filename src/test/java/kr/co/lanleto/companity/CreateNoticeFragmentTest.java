/*
 * Drives the notice editor through a JUnit rule that supplies the server, a signed-in user and the
 * main screen, then checks what the server stored and what members read back. The first test
 * attaches two images, a place, a link and an all-day event, picks two receivers and confirms. The
 * second shows that empty text, and then a missing receiver, each stop the send before anything is
 * stored. Helpers read a member's feed with the same list query the app uses, tick members in the
 * receiver picker, scroll attachment rows into view and tap today's calendar cell. The steps must
 * run in this order because each answer goes to the activity or dialog opened just before it, and
 * idle or waitFor runs the main looper between steps.
 */
package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.dataset.DataSetContainer;
import app.login.MobileQuery;
import app.session.UserValues;
import kr.co.lanleto.companity.Search.SearchActivity;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.Paper;

/** A notice written from the feed's write button, with its attachments and receivers, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class CreateNoticeFragmentTest {
    /**
     * Built with a login and password; app.main, app.server and the editor helpers used below all
     * come from this rule.
     */
    @Rule
    public final NoticeTestSupport app = new NoticeTestSupport("kimjh", "kim1234");

    @Test
    public void noticeWithTagImagesPlaceLinkAndEventReachesTwoMembers() throws Exception {
        // The cast holds only if the editor the rule opens is a CreateNoticeFragment; otherwise
        // the test fails here with ClassCastException.
        CreateNoticeFragment editor = (CreateNoticeFragment) app.openNoticeEditor();
        View v = editor.getView();
        ((EditText) v.findViewById(R.id.notice_edit_txt)).setText("분기 회의 안내 #회의");

        v.findViewById(R.id.opt_img_attach).performClick();
        // The two cache files become the PhotoPath result of the media picker, so they are the
        // first two attachments, at indexes 0 and 1.
        app.answer(MediaPickerActivity.class, new Intent().putExtra("PhotoPath", new ArrayList<>(Arrays.asList(photo("a.jpg"), photo("b.jpg")))));

        // The map screen needs Google Play services, which the host lacks: its OK answer is given here.
        StoreLocation place = new StoreLocation();
        place.setAddress("서울특별시 중구 세종대로 110");
        place.setLatitude(37.5663);
        place.setLongitude(126.9779);
        // The place is attached third, after the two images, so it sits at index 2 in the
        // attachment list checked later.
        v.findViewById(R.id.opt_place_attach).performClick();
        app.answer(MapViewActivity.class, new Intent().putExtra("mapObj", place));

        v.findViewById(R.id.opt_weburl_attach).performClick();
        // SearchActivity is built from the intent the main activity actually started, so its own
        // OK handler produces the result rather than a hand-made intent.
        SearchActivity link = Robolectric.buildActivity(SearchActivity.class, shadowOf(app.main).peekNextStartedActivityForResult().intent).setup().get();
        ((EditText) link.findViewById(R.id.search_url_txt)).setText("https://lanleto.example/meeting");
        link.findViewById(R.id.toolbar_ok).performClick();
        // Pressing OK sets the activity's result, and getResultIntent passes that intent back to
        // the editor as the link attachment at index 3.
        app.answer(SearchActivity.class, shadowOf(link).getResultIntent());

        v.findViewById(R.id.opt_schedule_attach).performClick();
        // The schedule option adds a fifth row at position 4, after images 0 and 1, place 2 and
        // link 3; row scrolls to it so its view holder exists.
        EditText title = row(v, 4).findViewById(R.id.event_title_txt);
        title.requestFocus();
        title.setText("분기 회의");
        row(v, 4).findViewById(R.id.event_date_from_txt).performClick();
        // idle lets the calendar's child fragment transaction run before pickToday looks it up by
        // container ID.
        NoticeTestSupport.idle();
        pickToday(editor);
        row(v, 4).findViewById(R.id.btn_all_day).performClick();

        v.findViewById(R.id.notice_receive_group_entry).performClick();
        // The receiver entry opens a group screen on the main activity; its userList item then
        // leads to the member picker in the rule's container.
        NoticeTestSupport.idle();
        app.main.findViewById(R.id.userList).performClick();
        NoticeTestSupport.idle();
        ReceiverGroupFragment picker = (ReceiverGroupFragment) app.shown();
        RecyclerView members = picker.getView().findViewById(R.id.companity_memberlist);
        // pick taps adapter position 1, so the wait needs more than one item before any search is
        // typed.
        NoticeTestSupport.waitFor(() -> members.getAdapter().getItemCount() > 1);
        pick(picker, "이서연");
        pick(picker, "박민준");
        picker.getView().findViewById(R.id.close_fragment).performClick();
        NoticeTestSupport.idle();
        // The names are joined by a comma and a space, in the order they were ticked.
        assertEquals("이서연, 박민준", ((TextView) v.findViewById(R.id.notice_receive_group_entry)).getText().toString());

        v.findViewById(R.id.toolbar_ok).performClick();
        NoticeTestSupport.idle();
        assertEquals("등록하시겠습니까?", NoticeTestSupport.confirmLatestMessage());
        // The send finishes after the confirmation message, so the success toast is polled for
        // instead of being checked once.
        NoticeTestSupport.waitFor(() -> "등록되었습니다.".equals(ShadowToast.getTextOfLatestToast()));

        // The newest stored entry is taken as the paper just sent.
        Map<String, String> stored = app.server.store.papers.get(app.server.store.papers.size() - 1);
        assertEquals("분기 회의 안내 #회의", stored.get("Title"));
        // The hashtag in the text is stored again as HashTagXml; Receivers holds the two picked
        // members' numbers in pick order.
        assertEquals("<HashTag>#회의</HashTag>", stored.get("HashTagXml"));
        assertEquals("2002,2003", stored.get("Receivers"));
        // The writer's feed shows it from the editor's broadcast; the members' feeds read it from the server.
        app.feedWith("분기 회의 안내 #회의");
        // Each receiver's feed is read on its own, to show that the paper reaches both members.
        for (String member : new String[] { "2002", "2003" }) {
            Paper paper = feedPaper(member, stored.get("PaperID"));
            StringBuilder types = new StringBuilder();
            for (AttachmentItem item : paper.getAttachments())
                types.append(item.getType()).append(' ');
            // Types follow attachment order, each followed by a space, which gives the trailing
            // space.
            assertEquals("image image map link event ", types.toString());
            assertEquals("서울특별시 중구 세종대로 110", paper.getAttachments().get(2).getLocationName());
            assertEquals("https://lanleto.example/meeting", paper.getAttachments().get(3).getPageUrl());
            assertEquals("분기 회의", paper.getAttachments().get(4).getEventTitle());
        }
        // Only the first two attachments are images; the file name after the last backslash of
        // each mediaUrl must exist in the server's attachment directory.
        for (AttachmentItem image : feedPaper("2002", stored.get("PaperID")).getAttachments().subList(0, 2)) {
            String name = image.getMediaUrl().substring(image.getMediaUrl().lastIndexOf('\\') + 1);
            assertTrue(app.server.files.file(UserValues.fileServerDir + "\\Companity\\PaperAttachments\\" + name).isFile());
        }
    }

    @Test
    public void emptyTextAndMissingReceiverAreRefused() throws Exception {
        // Counting papers first lets the last assertion show that neither refused send stored
        // anything.
        int papers = app.server.store.papers.size();
        View v = app.openNoticeEditor().getView();
        // With neither text nor receiver set, the text check fires first; receivers are checked
        // only once text exists.
        v.findViewById(R.id.toolbar_ok).performClick();
        assertEquals("내용을 입력해 주세요.", NoticeTestSupport.confirmLatestMessage());
        ((EditText) v.findViewById(R.id.notice_edit_txt)).setText("공지");
        v.findViewById(R.id.toolbar_ok).performClick();
        assertEquals("받는 사람을 선택해 주세요.", NoticeTestSupport.confirmLatestMessage());
        assertEquals(papers, app.server.store.papers.size());
    }

    /** The paper as the member's news feed reads it from the server. */
    private Paper feedPaper(String empSeq, String paperId) throws Exception {
        // The callback may arrive later, so the AtomicReference holds the data set and waitFor
        // runs the looper until it is set.
        AtomicReference<DataSetContainer.DataSet> result = new AtomicReference<>();
        new MobileQuery(app.main, (ds, key, action) -> result.set(ds), 0, null)
                .sendListQuery("_SCAMobile_GetUserPapers", new ArrayList<>(Arrays.asList("1", empSeq, "0", "", "0")), false);
        NoticeTestSupport.waitFor(() -> result.get() != null);
        // The first table's rows are scanned for the paper's ID; a paper missing from that
        // member's feed fails the test instead of returning null.
        for (DataSetContainer.DataRow row : result.get().tables.get(0).rows)
            if (paperId.equals(row.getValueByName("PaperID")))
                return PaperHelper.parsePaperFromRecord(row);
        throw new AssertionError("not in the feed of " + empSeq);
    }

    /** Searches the member list by name and ticks the one member found. */
    private static void pick(ReceiverGroupFragment picker, String name) {
        ((EditText) picker.getView().findViewById(R.id.search_text)).setText(name);
        // idle lets the search filter apply before the list is read.
        NoticeTestSupport.idle();
        RecyclerView members = picker.getView().findViewById(R.id.companity_memberlist);
        // If the search matches nobody, no holder exists at position 1 and this line throws
        // NullPointerException.
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        NoticeTestSupport.idle();
    }

    /** The attachment row at position, scrolled into view. */
    static View row(View editor, int position) {
        RecyclerView rows = editor.findViewById(R.id.notice_attachment_recycler);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled to and the layout is run first.
        rows.scrollToPosition(position);
        NoticeTestSupport.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Today's cell of the calendar the editor shows. */
    private static void pickToday(Fragment editor) {
        Fragment calendar = editor.getChildFragmentManager().findFragmentById(R.id.datepicker_dialog_container);
        // The month list is found by its view tag 500.
        RecyclerView month = calendar.getView().findViewWithTag(500);
        Calendar first = Calendar.getInstance();
        int today = first.get(Calendar.DAY_OF_MONTH);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index is the weekday of the 1st counted from Sunday, plus today, minus 1. For a
        // month whose 1st is a Wednesday (DAY_OF_WEEK 4, offset 3), day 10 is cell 3 + 10 - 1 =
        // 12.
        int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + today - 1;
        month.scrollToPosition(cell);
        NoticeTestSupport.idle();
        month.findViewHolderForAdapterPosition(cell).itemView.performClick();
        NoticeTestSupport.idle();
    }

    private static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a four-byte file in the app's cache directory and returns its absolute path,
            // the form the PhotoPath extra carries.
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
        }
        return file.getAbsolutePath();
    }
}
