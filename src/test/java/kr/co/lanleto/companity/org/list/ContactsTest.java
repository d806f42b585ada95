package kr.co.lanleto.companity.org.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgTestSupport;
import stub.erp.ErpServer;

/**
 * J17 contacts: the employee list as OrgMainFragment's first page shows it. MainActivity and
 * OrgMainFragment are not in the build yet, so EmpListFragment is hosted in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        server = OrgTestSupport.startAndLogin("leesy", "lee1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EmpListFragment openContacts() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        EmpListFragment fragment = new EmpListFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.orglist_recyclerview);
        MobileQueryTest.waitFor(() -> list.getAdapter() != null);
        OrgTestSupport.layout(fragment.getView());
        return fragment;
    }

    @Test
    public void listShowsDepartmentsSearchNarrowsAndBookmarkSticks() throws Exception {
        EmpListFragment contacts = openContacts();
        View root = contacts.getView();
        // sections me, bookmarks and all, my own row under me, then the six departments
        assertNotNull(OrgTestSupport.findText(root, "이서연"));
        assertNotNull(OrgTestSupport.findText(root, "영업본부"));
        ((View) OrgTestSupport.findText(root, R.id.orglist_header_depttv, "인사팀").getParent()).performClick();
        OrgTestSupport.layout(root);
                View row = OrgTestSupport.findText(root, "박민준");
        assertNotNull(row);

        ((EditText) root.findViewById(R.id.orglist_edittxt)).setText("국내");
        OrgTestSupport.layout(root);
        RecyclerView results = root.findViewById(R.id.orglist_searchView);
        assertEquals(3, results.getAdapter().getItemCount());
        assertNotNull(OrgTestSupport.findText(results, "윤지아"));

        // the card of 박민준, bookmarked there, is listed under the bookmarks the next time
        ((View) row.getParent().getParent().getParent()).performClick();
        Intent card = shadowOf(contacts.getActivity()).getNextStartedActivity();
        EmpInfoActivity info = Robolectric.buildActivity(EmpInfoActivity.class, card).setup().get();
        info.findViewById(R.id.org_empinfo_bookmarkbtn).performClick();
        info.onBackPressed();

        View reopened = openContacts().getView();
        RecyclerView list = reopened.findViewById(R.id.orglist_recyclerview);
        View bookmarked = list.findViewHolderForAdapterPosition(3).itemView;
        assertNotNull(OrgTestSupport.findText(bookmarked, "박민준"));
    }
}
