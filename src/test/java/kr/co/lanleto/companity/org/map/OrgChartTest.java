/*
 * Covers OrgMainFragment's chart tab: the department tree, a node's members screen, the card a
 * member opens, and the list tab's multi-select control coming back after a visit to the chart.
 * The first test reaches the chart on a second OrgMainFragment in the same MainActivity, the
 * second test on the first one. Both wait for isMapLoaded as well as for a child in main_content
 * before touching the chart.
 */
package kr.co.lanleto.companity.org.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgDetailActivity;
import kr.co.lanleto.companity.org.OrgMainFragment;
import kr.co.lanleto.companity.org.OrgTestSupport;
import kr.co.lanleto.companity.org.list.EmpInfoActivity;
import kr.co.lanleto.companity.org.model.EmpInfo;

/** The organisation chart: signed in from the launcher, Contacts (here a second time), then OrgMainFragment's chart tab. */
@RunWith(RobolectricTestRunner.class)
public class OrgChartTest {
    @Rule
    public final ErpServerRule erp = OrgTestSupport.server();

    @Test
    public void chartShowsTheTreeAndADepartmentsMembers() throws Exception {
        // Contacts opened a second time builds its own pages too
        OrgMainFragment org = OrgTestSupport.openContacts((MainActivity) OrgTestSupport.openContacts("leesy", "lee1234").getActivity());
        org.getView().findViewById(R.id.orgmain_tabcharttv).performClick();
        FrameLayout content = org.getView().findViewById(R.id.main_content);
        MobileQueryTest.waitFor(() -> content.getChildCount() > 0 && org.isMapLoaded());
        // The tree is taken as the last child added to main_content.
        DeptMapView tree = (DeptMapView) content.getChildAt(content.getChildCount() - 1);
        assertNotNull(OrgTestSupport.findText(tree, "란레토산업"));
        assertNotNull(OrgTestSupport.findText(tree, "국내영업팀"));

        // the 영업본부 node opens its subtree's members: 영업본부 itself and 국내영업팀
        OrgTestSupport.findText(tree, "영업본부").performClick();
        // Tapping a node's text starts OrgDetailActivity, built by hand from that intent.
        Intent detail = shadowOf(org.getActivity()).getNextStartedActivity();
        OrgDetailActivity members = Robolectric.buildActivity(OrgDetailActivity.class, detail).setup().get();
        RecyclerView depts = members.findViewById(R.id.recycler_view);
        OrgTestSupport.layout(depts.getRootView());
        // Two items: the tapped department itself at 0 and its one child department at 1.
        assertEquals(2, depts.getAdapter().getItemCount());
        View sales = depts.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("국내영업팀", ((android.widget.Button) sales.findViewById(R.id.button)).getText().toString());
        RecyclerView grid = sales.findViewById(R.id.grid);
        // The child department's grid shows its three members.
        assertEquals(3, grid.getAdapter().getItemCount());
        ((View) OrgTestSupport.findText(grid, "장우혁").getParent()).performClick();
        Intent card = shadowOf(members).getNextStartedActivity();
        assertEquals(EmpInfoActivity.class.getName(), card.getComponent().getClassName());
        // The card receives the member as a serializable EmpInfo under "DTO_Emplist"; 2008 is that
        // member's id.
        assertEquals(2008, ((EmpInfo) card.getSerializableExtra("DTO_Emplist")).getId());
    }

    @Test
    public void multiSelectIsOfferedAgainBackOnTheList() throws Exception {
        OrgMainFragment org = OrgTestSupport.openContacts("leesy", "lee1234");
        View root = org.getView();
        root.findViewById(R.id.orgmain_tabcharttv).performClick();
        FrameLayout content = root.findViewById(R.id.main_content);
        MobileQueryTest.waitFor(() -> content.getChildCount() > 0 && org.isMapLoaded());
        root.findViewById(R.id.orgmain_tablisttv).performClick();
        // Going back to the list tab after the chart has loaded shows the multi-select control
        // again.
        assertEquals(View.VISIBLE, root.findViewById(R.id.orgmain_multimode).getVisibility());
    }
}
