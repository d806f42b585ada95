/*
 * Shows the organization detail screen. onCreate reads the department, department-to-employee and
 * employee maps plus the department id list from the launching Intent, sorts the ids by depth and
 * hands everything to DeptAdapter in a vertical list. A click on an employee cell comes back here
 * through EmployeeClickListener and opens EmpInfoActivity with that employee's EmpInfo, and the
 * close button finishes the activity.
 */
package kr.co.lanleto.companity.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.session.UserValues;
import app.dataset.DataSetContainer;
import app.database.LocalDatabase;
import app.login.OrgPresenter;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.list.EmpInfoActivity;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;


public class OrgDetailActivity extends Activity implements OrgPresenter.OrgView, EmployeeAdapter.EmployeeClickListener {

    /**
     * Keys are department ids. DeptOrderComparator also reads this map, so it must be filled
     * before sorting.
     */
    private HashMap<Integer, DeptNode> deptInfoMap;
    private HashMap<Integer, List<Integer>> deptEmpMap;
    private HashMap<Integer, EmpInfo> empInfoMap;

    private DeptAdapter deptAdapter;

    private PictureCacheHelper cacheHelper;

    private ArrayList<String[]> params = new ArrayList<>();
    private String[] empSeqParam;

    @Override
    public void onLoadComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestError(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestCancel(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestRetry(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestStart(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onUpdateComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onSaveComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onDeleteComplete(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onRequestFinish(DataSetContainer.DataSet dataSet) {

    }

    @Override
    public void onItemClick(int empSeq) {
        // employee item click listener
        Intent intent = new Intent(OrgDetailActivity.this, EmpInfoActivity.class);
        // empSeq is the clicked cell's bound id. An id missing from the map, such as -1 from a
        // cell not yet bound, puts a null extra. EmpInfo arrives through getSerializableExtra, so
        // it is sent on the same way.
        intent.putExtra("DTO_Emplist", empInfoMap.get(empSeq));
        // Request code 1; onActivityResult only passes the result to super.
        startActivityForResult(intent , 1);
    }

    /**
     * Orders department ids by their DeptNode depth. Every id being sorted must be a key in
     * deptInfoMap, or getDepth is called on null.
     */
    class DeptOrderComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer depth1, Integer depth2) {
            // The arguments are department ids despite their names; each is mapped to the depth of
            // its DeptNode.
            int order1 = deptInfoMap.get(depth1).getDepth();
            int order2 = deptInfoMap.get(depth2).getDepth();
            // Integer.compare puts shallower departments first and cannot overflow the way a
            // subtraction could. Collections.sort is stable, so departments of equal depth keep
            // their order from "DeptList".
            return Integer.compare(order1, order2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // HashMap
        deptInfoMap = (HashMap<Integer, DeptNode>) intent.getSerializableExtra("DeptHashMap");
        deptEmpMap = (HashMap<Integer, List<Integer>>) intent.getSerializableExtra("DeptToEmpHashMap");
        empInfoMap = (HashMap<Integer, EmpInfo>) intent.getSerializableExtra("EmpInfoHashMap");
        ArrayList<Integer> deptIds = (ArrayList<Integer>) intent.getSerializableExtra("DeptList");
        // "DeptList" must be present, because sorting a null list throws. Every id in it must be a
        // key in deptInfoMap, or the comparator dereferences null.
        Collections.sort(deptIds, new DeptOrderComparator());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        String strDate = sdf.format(cal.getTime());

        LocalDatabase localDB = LocalDatabase.getInstance(this);

        float thumbnailDimension = getResources().getDimension(R.dimen.organization_detail_employee_photo_height_width);

        // Creates the thumbnail cache folder under the shared Pictures directory with the file
        // prefix "Emp_", and the helper is passed on to DeptAdapter.
        cacheHelper = new PictureCacheHelper(
                this, "ylw.org.thumb", "Emp_");

        new OrgPresenter(this, this);

        params.add(new String[] {"key_ServerIP", UserValues.appKey});
        params.add(new String[] {"key_DSN", UserValues.dsnBis});
        params.add(new String[] {"companySeq", String.valueOf(UserValues.companySeq)});
        empSeqParam = new String[] {"empSeq", null};
        params.add(empSeqParam);

        // The layout must be set before the findViewById calls below, which return null otherwise.
        setContentView(R.layout.orgdetailview_activity);
        RecyclerView deptRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        Button button = (Button) findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        deptRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passing this as the context satisfies DeptAdapter's cast to Activity, and passing it as
        // the listener routes cell clicks to onItemClick.
        deptAdapter = new DeptAdapter(this, deptIds, deptInfoMap, deptEmpMap, empInfoMap, cacheHelper, this);
        deptRecyclerView.setAdapter(deptAdapter);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
