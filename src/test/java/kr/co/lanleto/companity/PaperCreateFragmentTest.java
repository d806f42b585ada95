package kr.co.lanleto.companity;

import static kr.co.lanleto.companity.EditorTestSupport.confirm;
import static kr.co.lanleto.companity.EditorTestSupport.message;
import static kr.co.lanleto.companity.EditorTestSupport.pickDay;
import static kr.co.lanleto.companity.EditorTestSupport.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.model.AttachmentItem;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/** J12: a schedule written in PaperCreateFragment (hosted in a plain activity: the feed is not in the build yet). */
@RunWith(RobolectricTestRunner.class)
public class PaperCreateFragmentTest {
    private ErpServer server;
    private EditorTestSupport.HostActivity activity;
    private View root;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ErpServer.start();
        EditorTestSupport.logIn(server);
        activity = Robolectric.buildActivity(EditorTestSupport.HostActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("paper.broadcast"));
        PaperCreateFragment editor = new PaperCreateFragment();
        activity.open(editor);
        root = editor.getView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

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
        pickDay(root, 1, startDay);
        idle();
        // The end calendar opens on the start's month.
        tap(R.id.event_date_to_txt);
        pickDay(root, 0, endDay);
        idle();
        tap(R.id.event_time_from_txt);
        pickTime(10, 0);
        tap(R.id.event_time_to_txt);
        pickTime(11, 30);

        tap(R.id.event_place_txt);
        ShadowActivity shadow = shadowOf(activity);
        Intent mapRequest = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MapViewActivity.class.getName(), mapRequest.getComponent().getClassName());
        StoreLocation place = new StoreLocation();
        place.setAddress("서울 중구 세종대로 110");
        place.setLatitude(37.5665);
        place.setLongitude(126.978);
        shadow.receiveResult(mapRequest, Activity.RESULT_OK, new Intent().putExtra("mapObj", place));
        idle();

        tap(R.id.opt_attend);
        tap(R.id.opt_not_attend);
        tap(R.id.opt_delay);
    }

    @Test
    public void scheduleWithDatesPlaceAndAttendOptionsIsCreated() throws Exception {
        fillIn(10, 12);
        assertEquals(View.VISIBLE, root.findViewById(R.id.set_deadline_container).getVisibility());
        tap(R.id.set_deadline_chk);
        tap(R.id.deadline_date_txt);
        pickDay(root, 1, 9);
        idle();
        tap(R.id.deadline_time_txt);
        pickTime(18, 0);

        tap(R.id.toolbar_ok);
        assertEquals(activity.getString(R.string.paper_edit_warning), message());
        confirm();
        MobileQueryTest.waitFor(() -> !broadcasts.isEmpty());

        assertEquals(activity.getString(R.string.paper_success), ShadowToast.getTextOfLatestToast());
        assertEquals(103, broadcasts.get(0).getIntExtra(AppConstants.EXTRA_BROADCAST_TYPE, 0));
        Paper paper = (Paper) broadcasts.get(0).getSerializableExtra(AppConstants.EXTRA_PAPER);
        assertEquals(AppConstants.PAPER_TYPE_SCHEDULE, paper.getPaperType());
        assertTrue(paper.isOfficial());
        AttachmentItem event = paper.getAttachments().get(0);
        assertEquals("2분기 전략 회의", event.getEventTitle());
        assertTrue(event.getLocationName().contains("세종대로 110"));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getEventBeginTime());
        assertEquals(10, begin.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, begin.get(Calendar.HOUR_OF_DAY));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(event.getEventEndTime());
        assertEquals(12, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(3, paper.getVoteItems().size());
        assertTrue(paper.getVoteClosingTime() != null);
    }

    @Test
    public void pastDeadlineThenEndBeforeStartAreRefused() {
        int papers = server.store.papers.size();
        fillIn(12, 10);
        tap(R.id.set_deadline_chk);
        tap(R.id.deadline_date_txt);
        pickDay(root, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        idle();
        tap(R.id.deadline_time_txt);
        pickTime(0, 0);

        tap(R.id.toolbar_ok);
        assertEquals(activity.getString(R.string.past_date_warning), message());

        tap(R.id.set_deadline_chk);
        tap(R.id.toolbar_ok);
        assertEquals(activity.getString(R.string.end_date_lesser_error), message());
        assertEquals(papers, server.store.papers.size());
    }
}
