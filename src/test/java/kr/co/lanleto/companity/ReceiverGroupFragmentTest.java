/*
 * Signs in as a writer, opens the notice editor and picks receivers twice. The first time goes
 * through the member list: a recent receiver group saved in the local database appears as a row,
 * clicking its title adds its members, and an initial-sound search narrows the list so one more
 * member can be added. The second time goes through the department chart activity, built from the
 * intent the app started for a result. Selection rules between a company and the departments under
 * it are checked there before the result is returned to the editor.
 */
package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.database.LocalDatabase;
import app.session.UserValues;
import kr.co.lanleto.companity.org.OrgTestSupport;
import kr.co.lanleto.companity.org.map.DepartmentSelectActivity;

/** The editor's receivers picked from the member list (recent group, initial sounds) and by department. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverGroupFragmentTest {
    @Rule
    public final NoticeTestSupport app = new NoticeTestSupport("kimjh", "kim1234");

    @Test
    public void receiversFromARecentGroupInitialSoundsAndADepartment() throws Exception {
        // The group a notice sent earlier left behind.
        LocalDatabase db = LocalDatabase.getInstance(app.main);
        // Users 2004 and 2005 are saved as the recent group for the session's company and user, so
        // the member list offers that group.
        db.replaceRecentReceivers(UserValues.dsnBis, UserValues.companySeq, UserValues.userSeq, "2004,2005", System.currentTimeMillis());
        db.close();
        View editor = app.openNoticeEditor().getView();
        editor.findViewById(R.id.notice_receive_group_entry).performClick();
        NoticeTestSupport.idle();
        app.main.findViewById(R.id.userList).performClick();
        NoticeTestSupport.idle();
        ReceiverGroupFragment picker = (ReceiverGroupFragment) app.shown();
        RecyclerView members = picker.getView().findViewById(R.id.companity_memberlist);
        // The member list loads asynchronously; the wait ends once more than three items are
        // bound.
        NoticeTestSupport.waitFor(() -> members.getAdapter().getItemCount() > 3);
        // Position 1 is the recent group; clicking its title adds both of its members at once.
        members.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.receive_grp_title).performClick();
        ((EditText) picker.getView().findViewById(R.id.search_text)).setText("ㅂㅁㅈ");
        NoticeTestSupport.idle();
        assertEquals(2, members.getAdapter().getItemCount());
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.getView().findViewById(R.id.close_fragment).performClick();
        NoticeTestSupport.idle();
        // The entry lists the chosen names, the group's two first and then the one found by
        // search.
        assertEquals("최유진, 정도현, 박민준", ((TextView) editor.findViewById(R.id.notice_receive_group_entry)).getText().toString());

        // The feed opens no second editor over an open one, so this one is closed first.
        editor.findViewById(R.id.close_fragment).performClick();
        // Closing the editor asks for confirmation; confirming removes it so a new editor can be
        // opened.
        NoticeTestSupport.confirmLatestMessage();
        editor = app.openNoticeEditor().getView();
        editor.findViewById(R.id.notice_receive_group_entry).performClick();
        NoticeTestSupport.idle();
        app.main.findViewById(R.id.deptChart).performClick();
        NoticeTestSupport.idle();
        // Robolectric does not launch the started activity, so it is built from the intent the
        // main screen started for a result; peeking leaves that intent for answer to take later.
        DepartmentSelectActivity depts = Robolectric.buildActivity(DepartmentSelectActivity.class,
                shadowOf(app.main).peekNextStartedActivityForResult().intent).setup().get();
        // Waits until the row tagged 11 exists, which means the chart has been built.
        NoticeTestSupport.waitFor(() -> depts.findViewById(R.id.addcreate).findViewWithTag(11) != null);
        // The company with all under it, less 영업본부's branch, then 국내영업팀 again: clearing the company clears it all.
        View chart = depts.findViewById(R.id.addcreate);
        ViewGroup company = (ViewGroup) OrgTestSupport.findText(chart, "란레토산업").getParent();
        ViewGroup sales = chart.findViewWithTag(20), domestic = chart.findViewWithTag(21);
        // In each row, child 0 picks the unit with everything under it and selected_bg clears it.
        company.getChildAt(0).performClick();
        sales.findViewById(R.id.selected_bg).performClick();
        domestic.getChildAt(0).performClick();
        company.findViewById(R.id.selected_bg).performClick();
        // Clearing the company also clears a department that was picked again after its branch was
        // removed.
        assertEquals(View.GONE, domestic.findViewById(R.id.selected_bg).getVisibility());
        // 영업본부 less 국내영업팀, then the company: picking the company picks it all.
        sales.getChildAt(0).performClick();
        domestic.findViewById(R.id.selected_bg).performClick();
        company.getChildAt(0).performClick();
        // Picking the company marks the department as selected even though it had been cleared
        // just before.
        assertEquals(View.VISIBLE, domestic.findViewById(R.id.selected_bg).getVisibility());
        company.findViewById(R.id.selected_bg).performClick();
        ((ViewGroup) depts.findViewById(R.id.addcreate).findViewWithTag(11)).getChildAt(0).performClick();
        // Back returns the chart's result; it is pressed on each poll until the activity is
        // finishing.
        NoticeTestSupport.waitFor(() -> {
            depts.onBackPressed();
            return depts.isFinishing();
        });
        assertEquals(2, ((ArrayList<?>) shadowOf(depts).getResultIntent().getSerializableExtra("selectedUsers")).size());
        // The chart's result is handed to the main screen as the answer, and the editor's entry
        // then shows the department name instead of member names.
        app.answer(DepartmentSelectActivity.class, shadowOf(depts).getResultIntent());
        assertEquals("인사팀", ((TextView) editor.findViewById(R.id.notice_receive_group_entry)).getText().toString());
    }
}
