/*
 * Loads the department list through OrgPresenter, builds a seq-keyed node map and a
 * parent-to-children map from it, and shows them as a DeptMapView inside main_content.
 * loadDepartments starts the load and a modal spinner. The presenter then calls onLoadComplete,
 * which rebuilds both maps with addDept and calls showTree; the cancel and error callbacks only
 * close the spinner. In select mode, set by the isDeptSelect argument, loading starts from
 * onCreateView, the tree is shown as soon as data arrives, and selection changes go to the host.
 * Otherwise the tree waits until the host reports its map loaded, and a node tap opens
 * OrgDetailActivity for the departments under it that have employees.
 */
package kr.co.lanleto.companity.org.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dataset.DataSetContainer;
import app.login.OrgPresenter;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.org.OrgDetailActivity;
import kr.co.lanleto.companity.org.OrgMainListener;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;

public class DeptListFragment extends Fragment implements OrgPresenter.OrgView {

    private Context context;
    private OrgMainListener host;
    private OrgPresenter loader;

    private FrameLayout contentLayout;

    private ProgressDialog progressDialog;
    /**
     * Set once loadDepartments has run, so later calls do not start a second load or a second
     * spinner.
     */
    private boolean loaderStarted;
    /**
     * Becomes true after the first onLoadComplete; showTree does nothing before that, so a host
     * may call it early without harm.
     */
    private boolean dataLoaded;

    private boolean deptSelectMode;
    /**
     * Departments passed in the selectedDepts argument; DeptMapView shows them ticked when it is
     * first drawn.
     */
    private ArrayList<DeptNode> selectedDepts;

    /**
     * Department seq to node, holding the row with the latest begDate for each seq.
     */
    private HashMap<Integer, DeptNode> deptMap = new HashMap<>();
    /**
     * Parent seq to the seqs of its children in row order. Every node in deptMap is listed under
     * its current parent; DeptMapView.render reads the root from key 0.
     */
    private HashMap<Integer, ArrayList<Integer>> deptChildrenMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.org_list_layout, container, false);
        context = getContext();
        contentLayout = rootView.findViewById(R.id.main_content);

        Bundle args = getArguments();
        // Missing arguments mean browse mode.
        deptSelectMode = (args != null && args.getBoolean("isDeptSelect", false));
        if (deptSelectMode) {
            // Select mode starts the load as soon as the view exists.
            selectedDepts = (ArrayList<DeptNode>) args.getSerializable("selectedDepts");
            loadDepartments();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if ( context instanceof OrgMainListener )
            host = (OrgMainListener) context;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        if ( c instanceof OrgMainListener )
            host = (OrgMainListener) c;
    }

    /**
     * Keeps a host found by onAttach and only fills the field when none is set yet.
     */
    public void setHost(OrgMainListener host) {
        if ( this.host == null )
            this.host = host;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onRequestStart(DataSetContainer.DataSet d) {

    }

    @Override
    public void onRequestCancel(DataSetContainer.DataSet d) {
        // The spinner cannot be cancelled by the user, so the cancel and error callbacks must
        // close it here.
        dismissProgress();
    }

    @Override
    public void onRequestError(DataSetContainer.DataSet d) {
        dismissProgress();
    }

    @Override
    public void onRequestRetry(DataSetContainer.DataSet d) {

    }

    @Override
    public void onRequestFinish(DataSetContainer.DataSet d) {

    }

    @Override
    public void onUpdateComplete(DataSetContainer.DataSet d) {

    }

    /**
     * For a seq that appears more than once, the row with the latest begDate wins, compared as
     * strings ignoring case. String order must therefore match date order.
     */
    private void addDept(int seq, String name, int parentSeq, String level, String begDate) {
        ArrayList<Integer> childList;
        if (deptMap.containsKey(seq)) {
            DeptNode item = deptMap.get(seq);
            if ( item.getBegDate().compareToIgnoreCase(begDate) >= 0 )
                return;
            item.setName(name);
            item.setLevel(level);
            item.setBegDate(begDate);
            // Same parent as before: the children lists are already correct.
            if ( parentSeq == item.getParentSeq() )
                return;
            // The old parent's list always exists, because each node is put into its parent's list
            // when first stored. Passing Integer.valueOf removes that value, not the element at
            // that index.
            deptChildrenMap.get(item.getParentSeq()).remove(Integer.valueOf(seq));
            item.setParentSeq(parentSeq);
            if (!deptChildrenMap.containsKey(parentSeq))
                childList = new ArrayList<Integer>();
            else
                childList = deptChildrenMap.get(parentSeq);
        } else {
            DeptNode item = new DeptNode(seq, name, parentSeq, level, begDate);
            deptMap.put(seq, item);
            if (!deptChildrenMap.containsKey(parentSeq))
                childList = new ArrayList<Integer>();
            else
                childList = deptChildrenMap.get(parentSeq);
        }
        // Example: rows (5, parent 0) then (7, parent 5) give {0:[5], 5:[7]}; a later row for 7
        // with parent 0 and a newer begDate turns this into {0:[5,7], 5:[]}.
        childList.add(Integer.valueOf(seq));
        deptChildrenMap.put(parentSeq, childList);
    }

    private void clearDepts() {
        deptMap.clear();
        deptChildrenMap.clear();
    }

    @Override
    public void onLoadComplete(DataSetContainer.DataSet d) {
        // In select mode the host's onRefresh runs first on every load.
        if ( deptSelectMode )
            host.onRefresh();
        // Clearing first makes a reload replace the tree rather than merge into it.
        clearDepts();
        String parentColName = "ParentSeq";
        // Only the first table is read; its parent column is UppDeptSeq when present, else
        // ParentSeq.
        if ( d.tables.get(0).columns.hasColumn("UppDeptSeq") ) {
            parentColName = "UppDeptSeq";
        }
        for (int j = 0; j < d.tables.get(0).rows.size(); j++) {
            int nRow = j;
            // Integer.parseInt throws NumberFormatException if a DeptSeq or parent value is empty
            // or not numeric, which ends the loop before dataLoaded is set.
            int nDeptSeq = Integer.parseInt(
                    d.tables.get(0).rows.get(nRow).getValueByName("DeptSeq")
            );
            String sDeptName = d.tables.get(0).rows.get(nRow).getValueByName("DeptName");
            int nUpDeptSeq = Integer.parseInt(
                    d.tables.get(0).rows.get(nRow).getValueByName(parentColName)
            );
            String sDeptLevelSeq = d.tables.get(0).rows.get(nRow).getValueByName("UMDeptLevelName");
            String sBegDate = d.tables.get(0).rows.get(nRow).getValueByName("BegDate");
            addDept(nDeptSeq, sDeptName, nUpDeptSeq, sDeptLevelSeq, sBegDate);
        }
        dataLoaded = true;
        if ( !deptSelectMode ) {
            // Browse mode waits for the host's map; if it is not ready, dataLoaded lets a later
            // showTree call draw the tree.
            if (host != null && host.isMapLoaded())
                showTree();
        } else
            showTree();
        // The spinner closes either way, even when the tree is not drawn yet.
        dismissProgress();
    }

    @Override
    public void onSaveComplete(DataSetContainer.DataSet d) {

    }

    @Override
    public void onDeleteComplete(DataSetContainer.DataSet d) {

    }

    public void loadDepartments() {
        if(!loaderStarted) {
            showLoadingDialog();
            loader = new OrgPresenter(context, this);
            loader.load();
        }
        loaderStarted = true;
    }

    public void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the reference makes repeated calls harmless and lets showLoadingDialog
            // build a new dialog next time.
            progressDialog = null;
        }
    }

    public void showTree() {
        if (!dataLoaded)
            return;
        DeptMapView.SelectListener treeClickListener = new DeptMapView.SelectListener() {

            // Taken from the host on each click; they keep the previous click's values if host is
            // null.
            HashMap<Integer, List<Integer>> deptToEmpMap;
            HashMap<Integer, EmpInfo> empInfoMap;
            // Seqs found under the clicked node that have employees, in depth-first pre-order.
            private ArrayList<Integer> collected = new ArrayList<>();

            private void collectSubtree(int deptSeq) {
                if ( deptMap.containsKey(deptSeq)) {
                    // A department is collected only if deptToEmpMap has it, but its children are
                    // searched either way.
                    if ( !collected.contains(deptSeq) && deptToEmpMap.containsKey(deptSeq) )
                        collected.add(deptSeq);
                    if (deptChildrenMap.containsKey(deptSeq)) {
                        for (int child : deptChildrenMap.get(deptSeq))
                            if (!collected.contains(child))
                                collectSubtree(child);
                    }
                }
            }

            @Override
            public void onNodeClick(int deptSeq) {
                // Cleared per click, so each tap starts a fresh list.
                collected.clear();
                if (host != null) {
                    deptToEmpMap = host.getListGroups();
                    empInfoMap = host.getListSelection();
                }
                if ( deptToEmpMap != null && empInfoMap != null )
                    collectSubtree(deptSeq);
                // Example: tapping 10, whose children are 11 (has employees) and 12 (none, with
                // child 13 that has employees), sends DeptList [11, 13], with 10 first if it has
                // employees too.
                if ( collected.size() > 0 ) {
                    Intent intent = new Intent(context, OrgDetailActivity.class);
                    intent.putExtra("DeptHashMap", deptMap);
                    intent.putExtra("DeptToEmpHashMap", deptToEmpMap);
                    intent.putExtra("EmpInfoHashMap", empInfoMap);
                    intent.putExtra("DeptList", collected);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.org_no_employee, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSelectionChanged(ArrayList<DeptNode> deptList) {
                host.onItemsChanged(deptList);
            }
        };
        // The map view uses deptMap and deptChildrenMap directly; render writes each node's column
        // and row into these same DeptNode objects.
        DeptMapView mapView = new DeptMapView(context, deptMap, deptChildrenMap, treeClickListener, deptSelectMode, selectedDepts);
        mapView.render(context);
        mapView.setClipChildren(false);
        // Each call adds another map view to contentLayout; nothing here removes an earlier one.
        contentLayout.addView(mapView);
    }

    public void showLoadingDialog() {
        // Only one dialog at a time; a call while one is showing does nothing.
        if (progressDialog == null) {
            final Activity activity = getActivity();
            progressDialog = new ProgressDialog(activity, R.style.SpinnerTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();

            FrameLayout layout = new FrameLayout(activity);
            final LoadingView view = new LoadingView(activity);
            int s = (int) getResources().getDimension(R.dimen.loading_anim_size);
            view.setLayoutParams(new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
            layout.addView(view);
            // Setting the content after show replaces the dialog's body with a LoadingView
            // centered at loading_anim_size.
            progressDialog.setContentView(layout);

            //Start animation.
            view.startAnimation();
        }
    }
}
