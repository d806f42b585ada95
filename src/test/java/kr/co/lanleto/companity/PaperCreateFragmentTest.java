/*
 * Drives the schedule editor that the Editor rule opens from the feed's schedule button. Fields
 * are filled by tapping views and answering the date and time pickers, and the place comes back as
 * a result from the map screen. Saving first asks for confirmation and only then calls the server.
 * The created paper is checked in the broadcast the app sends, then in the feed and in its detail.
 * A second test edits a stored schedule whose vote has closed, and a third checks that a past
 * deadline and then an end before the start are refused without storing anything.
 */
package kr.co.lanleto.companity;

import static app.login.MobileQueryTest.waitFor;
import static kr.co.lanleto.companity.EditorTestSupport.confirm;
import static kr.co.lanleto.companity.EditorTestSupport.idle;
import static kr.co.lanleto.companity.EditorTestSupport.message;
import static kr.co.lanleto.companity.EditorTestSupport.pickDay;
import static kr.co.lanleto.companity.EditorTestSupport.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.dataset2.DataSetHelper;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/** A schedule written from the feed's write button, then seen in the feed and its detail. */
@RunWith(RobolectricTestRunner.class)
public class PaperCreateFragmentTest {
    /**
     * The rule signs in, opens the editor from the schedule button and exposes the server, the
     * activity, the editor's view and the captured broadcasts; setUp copies them into fields.
     */
    @Rule
    public final EditorTestSupport.Editor editor = new EditorTestSupport.Editor(R.id.scheduleFab);
    private ErpServer server;
    private MainActivity main;
    private View root;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        server = editor.server;
        main = editor.main;
        root = editor.root;
        broadcasts = editor.broadcasts;
    }

    /**
     * Clicks a view of the current editor and runs the main looper briefly, so the dialog or
     * fragment change it causes is shown before the next step.
     */
    private void tap(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Notice, official, title, dates (next month) and times, a place from the map screen, three attend options. */
    private void fillIn(int startDay, int endDay) {
        ((EditText) root.findViewById(R.id.notice_edit_txt)).setText("2분기 #전략회의 에 참석 여부를 알려 주세요.");
        tap(R.id.official_switch);
        ((EditText) root.findViewById(R.id.event_title_txt)).setText("2분기 전략 회의");
        tap(R.id.event_date_from_txt);
        // The middle argument moves the calendar forward by that many months: 1 puts the start in
        // next month, and the 0 below keeps the end in the month the calendar opens on.
        pickDay(root, 1, startDay);
        // The end calendar opens on the start's month.
        tap(R.id.event_date_to_txt);
        pickDay(root, 0, endDay);
        tap(R.id.event_time_from_txt);
        pickTime(10, 0);
        tap(R.id.event_time_to_txt);
        pickTime(11, 30);

        tap(R.id.event_place_txt);
        ShadowActivity shadow = shadowOf(main);
        // Tapping the place starts the map screen for a result; the test checks its target, then
        // answers with a StoreLocation under mapObj, the key the editor reads.
        Intent mapRequest = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MapViewActivity.class.getName(), mapRequest.getComponent().getClassName());
        StoreLocation place = new StoreLocation();
        place.setAddress("서울 중구 세종대로 110");
        place.setLatitude(37.5665);
        place.setLongitude(126.978);
        shadow.receiveResult(mapRequest, Activity.RESULT_OK, new Intent().putExtra("mapObj", place));
        idle();

        // Each tap adds one attend option, so the saved paper carries three vote items.
        tap(R.id.opt_attend);
        tap(R.id.opt_not_attend);
        tap(R.id.opt_delay);
    }

    @Test
    public void scheduleWithDatesPlaceAndAttendOptionsIsCreatedAndShown() throws Exception {
        // Days 10 to 12 of next month, 10:00 to 11:30, with a deadline on day 9 at 18:00, before
        // the event begins.
        fillIn(10, 12);
        tap(R.id.set_deadline_chk);
        tap(R.id.deadline_date_txt);
        pickDay(root, 1, 9);
        tap(R.id.deadline_time_txt);
        pickTime(18, 0);

        // Saving first shows paper_edit_warning; only confirming it sends the paper, after which
        // the app broadcasts it with the paper under EXTRA_PAPER.
        tap(R.id.toolbar_ok);
        assertEquals(main.getString(R.string.paper_edit_warning), message());
        confirm();
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(main.getString(R.string.paper_success), ShadowToast.getTextOfLatestToast());
        Paper paper = (Paper) broadcasts.get(0).getSerializableExtra(AppConstants.EXTRA_PAPER);
        assertEquals(AppConstants.PAPER_TYPE_SCHEDULE, paper.getPaperType());
        AttachmentItem event = paper.getAttachments().get(0);
        // Event times are epoch milliseconds; read back in the default time zone, the begin gives
        // day 10 at hour 10 and the end gives day 12.
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getEventBeginTime());
        assertEquals(10, begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, begin.get(Calendar.HOUR_OF_DAY));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(event.getEventEndTime());
        assertEquals(12, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(3, paper.getVoteItems().size());
        assertTrue(paper.getVoteClosingTime() != null);

        // The new paper is the feed's first row, and its detail shows the event title and the
        // picked address.
        assertEquals("2분기 #전략회의 에 참석 여부를 알려 주세요.", EditorTestSupport.topOfFeed(main));
        View detail = EditorTestSupport.openTopOfFeed(main);
        assertEquals("2분기 전략 회의", ((TextView) detail.findViewById(R.id.event_title_txt)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.event_place_txt)).getText().toString().contains("세종대로 110"));
    }

    @Test
    public void scheduleWhoseVoteHasClosedCanStillBeEdited() throws Exception {
        // The paper is written straight to the server with a vote closing time already past and an
        // event still ahead, then parsed from the reply, so the editor gets a Paper shaped as the
        // app would load it.
        Paper paper = PaperHelper.parsePaperFromDocument(DataSetHelper.stringToDocument(server.papers.handle(
                "{\"OperationType\":1,\"Type\":3,\"CompanySeq\":\"1\",\"NotiBody\":\"회식 참석 여부\",\"CreatedBy\":\"2002\",\"IsOfficial\":1,"
                + "\"VoteXml\":\"<Vote><VoteTitle>1</VoteTitle></Vote>\",\"VoteClosingTime\":\"2024-01-05 09:00:00\",\"EventTitle\":\"회식\","
                + "\"EventBeginTime\":\"2027-01-05 10:00:00\",\"EventEndTime\":\"2027-01-05 11:00:00\",\"AllDayEvent\":0}")));
        // The server's last stored map is the row this paper became; the test watches its Title to
        // see the edit arrive.
        Map<String, String> stored = server.store.papers.get(server.store.papers.size() - 1);
        PaperCreateFragment edit = new PaperCreateFragment();
        Bundle args = new Bundle();
        args.putSerializable("paper_bundle", paper);
        edit.setArguments(args);
        // The editor is added directly with the paper under paper_bundle, the argument it reads
        // the paper to edit from.
        main.getSupportFragmentManager().beginTransaction().add(R.id.addcreate, edit).commit();
        idle();
        root = edit.getView();
        ((EditText) root.findViewById(R.id.notice_edit_txt)).setText("회식 장소 변경");
        tap(R.id.toolbar_ok);
        assertEquals(main.getString(R.string.paper_edit_warning), message());
        confirm();
        // The edit goes through although the vote has closed: the stored row's Title becomes the
        // new text.
        waitFor(() -> "회식 장소 변경".equals(stored.get("Title")));
    }

    @Test
    public void pastDeadlineThenEndBeforeStartAreRefused() {
        // Stored papers are counted first, so the end can show that neither refused save added
        // one.
        int papers = server.store.papers.size();
        // Start on day 12 and end on day 10, so the end comes before the start.
        fillIn(12, 10);
        tap(R.id.set_deadline_chk);
        tap(R.id.deadline_date_txt);
        // Deadline today at 00:00, which has already passed when the test runs.
        pickDay(root, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        tap(R.id.deadline_time_txt);
        pickTime(0, 0);

        // The deadline is checked first: past_date_warning appears even though the dates are also
        // wrong.
        tap(R.id.toolbar_ok);
        assertEquals(main.getString(R.string.past_date_warning), message());

        // Unticking the deadline removes that error, so the next save reports
        // end_date_lesser_error.
        tap(R.id.set_deadline_chk);
        tap(R.id.toolbar_ok);
        assertEquals(main.getString(R.string.end_date_lesser_error), message());
        assertEquals(papers, server.store.papers.size());
    }
}
