package kr.co.lanleto.companity.org.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgDetailActivity;
import kr.co.lanleto.companity.org.OrgMainListener;
import kr.co.lanleto.companity.org.OrgTestSupport;
import kr.co.lanleto.companity.org.list.EmpInfoActivity;
import kr.co.lanleto.companity.org.list.EmpListFragment;
import kr.co.lanleto.companity.org.model.FileMeta;
import kr.co.lanleto.companity.org.model.FileRecord;
import stub.erp.ErpServer;

/**
 * J18 organisation chart. OrgMainFragment (the pager that joins the list and the chart) is not in
 * the build yet, so a plain activity hosts both pages and joins them as OrgMainFragment does.
 */
@RunWith(RobolectricTestRunner.class)
public class OrgChartTest {
    private ErpServer server;

    public static class ChartHost extends FragmentActivity implements OrgMainListener {
        EmpListFragment list = new EmpListFragment();
        DeptListFragment chart = new DeptListFragment();
        boolean mapLoaded;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout pages = new FrameLayout(this);
            pages.setId(R.id.viewpager);
            setContentView(pages);
            list.setHost(this);
            getSupportFragmentManager().beginTransaction().add(R.id.viewpager, list).add(R.id.viewpager, chart).commitNow();
        }

        @Override public void onItemsChanged(ArrayList<FileRecord> records) {}
        @Override public void onMapReady() { mapLoaded = true; chart.showTree(); }
        @Override public HashMap<Integer, FileMeta> getListSelection() { return list.getEmpMap(); }
        @Override public void onRefresh() {}
        @Override public boolean isMapLoaded() { return mapLoaded; }
        @Override public HashMap<Integer, List<Integer>> getListGroups() { return list.getDeptEmpMap(); }
    }

    @Before
    public void setUp() throws Exception {
        server = OrgTestSupport.startAndLogin("leesy", "lee1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chartShowsTheTreeAndADepartmentsMembers() throws Exception {
        ChartHost host = Robolectric.buildActivity(ChartHost.class).setup().get();
        host.chart.loadDepartments();
        FrameLayout content = host.chart.getView().findViewById(R.id.main_content);
        MobileQueryTest.waitFor(() -> content.getChildCount() > 0 && host.mapLoaded);
        DeptMapView tree = (DeptMapView) content.getChildAt(content.getChildCount() - 1);
        assertNotNull(OrgTestSupport.findText(tree, "란레토산업"));
        assertNotNull(OrgTestSupport.findText(tree, "국내영업팀"));

        // the 영업본부 node opens its subtree's members: 영업본부 itself and 국내영업팀
        OrgTestSupport.findText(tree, "영업본부").performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        OrgDetailActivity members = Robolectric.buildActivity(OrgDetailActivity.class, detail).setup().get();
        RecyclerView depts = members.findViewById(R.id.recycler_view);
        OrgTestSupport.layout(depts.getRootView());
        assertEquals(2, depts.getAdapter().getItemCount());
        View sales = depts.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("국내영업팀", ((android.widget.Button) sales.findViewById(R.id.button)).getText().toString());
        RecyclerView grid = sales.findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getItemCount());
        ((View) OrgTestSupport.findText(grid, "장우혁").getParent()).performClick();
        Intent card = shadowOf(members).getNextStartedActivity();
        assertEquals(EmpInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(2008, ((FileMeta) card.getSerializableExtra("DTO_Emplist")).getId());
    }
}
