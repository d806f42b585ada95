/*
 * Hosts a department list fragment for picking departments and returns the chosen departments,
 * plus the users in them, to the caller. The fragment reports selection changes through
 * onItemsChanged and asks for a user sync through onRefresh. loadUsers then fetches users from the
 * server into local storage. The state field coordinates back presses with that sync. If the user
 * leaves while it runs, the activity waits until the result or error arrives. finishWithSelection
 * then reads matching users from the local database and sets the result.
 */
package kr.co.lanleto.companity.org.map;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.login.MobileQuery;
import app.database.LocalDatabase;
import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import service.SoapClient;
import app.session.UserValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kr.co.lanleto.companity.PaperHelper;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.model.FeedbackItem;
import kr.co.lanleto.companity.org.OrgMainListener;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;

public class DepartmentSelectActivity extends FragmentActivity implements OrgMainListener {
    private int state; // 1 = User model is currently synced; 2 = performing sync; 3 = finishing activity; -1 = sync failed. Default = 0.
    /**
     * Receives the starting selection and the "isDeptSelect" flag through its arguments, and is
     * told to show or dismiss the loading dialog during a pending exit.
     */
    private DeptListFragment mapFragment;
    /**
     * Starts from the caller's extra and is then replaced wholesale by each onItemsChanged call.
     */
    private ArrayList<DeptNode> selectedDepts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_select);

        // Lets content draw under the status bar while keeping a stable layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Before API 23 the system cannot draw dark status-bar icons, so a tinted backing view is
        // colored instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById(R.id.statusBarSub).setBackgroundColor(ContextCompat.getColor(this, R.color.ylw_lightgreen_color_transparency));
        }

        mapFragment = new DeptListFragment();
        Bundle args = new Bundle();
        // The caller must pass a non-null collection of DeptNode under "selectedDepts".
        selectedDepts.addAll((Collection<DeptNode>) getIntent().getSerializableExtra("selectedDepts"));
        args.putSerializable("selectedDepts", selectedDepts);
        args.putBoolean("isDeptSelect", true);
        mapFragment.setArguments(args);

        View closeButton = findViewById(R.id.close_fragment);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WindowUtils.setLightStatusBar(this, closeButton);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Slides the fragment up from the bottom on enter and pushes it down on exit, for both the
        // commit and the back-stack pop.
        transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
        transaction.add(R.id.addcreate, mapFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With nothing selected there is nothing to query, so a running sync need not be awaited.
        if (selectedDepts.size() == 0 && state == 2) {
            state = 1;
        }
        // Only states 1, 2 and -1 act; in states 0 and 3 a back press does nothing.
        if (state == 1) {
            finishWithSelection();
        } else if (state == 2) {
            // Marks that the user is waiting; the sync callback or error listener then dismisses
            // the dialog and finishes.
            state = 3;
            mapFragment.showLoadingDialog();
        } else if (state == -1) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Collects users of the selected departments from the local user table and returns them along
     * with the departments.
     */
    private void finishWithSelection() {
        ArrayList<FeedbackItem> users = new ArrayList<>();
        int size = selectedDepts.size();
        if (size > 0) {
            LocalDatabase database = LocalDatabase.getInstance(this);
            ArrayList<String[]> filters = new ArrayList<>();
            filters.add(new String[]{"Dsn", UserValues.dsnBis});
            filters.add(new String[]{"CompanySeq", String.valueOf(UserValues.companySeq)});
            filters.add(new String[]{"UserSeq", String.valueOf(UserValues.userSeq)});
            filters.add(new String[]{"LanSeq", String.valueOf(UserValues.siteSeq)});
            String queryConditions = DataSetHelper.buildWhereClause(filters);
            StringBuilder query = new StringBuilder(queryConditions);
            // The loop writes ',' between ids and ')' after the last, so ids 3 and 7 give " AND
            // DeptSeq in (3,7)"; the size check keeps the list from being empty.
            query.append(" AND DeptSeq in (");
            for (int i = 0; i < size; i++) {
                query.append(this.selectedDepts.get(i).getId());
                query.append((i != size - 1) ? ',' : ')');
            }
            Cursor cursor = database.selectAll("CMPTYUsers", query.toString());
            while (!cursor.isAfterLast()) {
                FeedbackItem item = new FeedbackItem();
                item.setEmpSeq(cursor.getString(cursor.getColumnIndex("EmpSeq")));
                item.setUserName(cursor.getString(cursor.getColumnIndex("Name")));
                item.setDeptName(cursor.getString(cursor.getColumnIndex("DeptName")));
                item.setUserNameInitialSound(cursor.getString(cursor.getColumnIndex("UserNameInitialSound")));
                item.setDeptNameInitialSound(cursor.getString(cursor.getColumnIndex("DeptNameInitialSound")));
                // The stored flag is text, so only "1" counts as on.
                item.setOn(cursor.getString(cursor.getColumnIndex("IsOn")).equals("1"));
                item.setDeptSeq(cursor.getInt(cursor.getColumnIndex("DeptSeq")));
                item.setSelected(true);
                // Skips rows without a name and the current user's own row.
                if (item.getUserName() != null && !item.getEmpSeq().equals(String.valueOf(UserValues.empSeq))) {
                    users.add(item);
                }
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
        }
        // The result is always RESULT_OK; with no departments, users is an empty list.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selectedUsers", users);
        returnIntent.putExtra("selectedDepts", selectedDepts);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Starts a server sync of company users, marking state 2 until the callback or error listener
     * resolves it.
     */
    private void loadUsers() {
        state = 2;
        MobileQuery.ResultCallback onResult = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet result, String changedKey, String action) {
                // An error is signalled either by a first table named "ErrorMessage" or by that
                // table having an "ErrorMessage" column.
                if (result.tables.get(0).name.equals("ErrorMessage") || result.tables.get(0).columns.indexOf("ErrorMessage") != -1) {
                    // Only a user already waiting on back press is sent away here; otherwise the
                    // failure is recorded so the next back press shows the no-internet toast.
                    if (state == 3) {
                        mapFragment.dismissProgress();
                        finish();
                    }
                    state = -1;
                    Toast.makeText(DepartmentSelectActivity.this, R.string.error_generic, Toast.LENGTH_SHORT).show();
                } else {
                    // Syncing must finish before finishWithSelection, because that method reads
                    // the users from the local database.
                    PaperHelper.syncCompanyUsers(result, DepartmentSelectActivity.this);
                    if (state == 3) {
                        mapFragment.dismissProgress();
                        finishWithSelection();
                    }
                    state = 1;
                }
            }
        };
        ArrayList<String> params = new ArrayList<>();
        params.add(AppConstants.companySeq);
        params.add(String.valueOf(UserValues.siteSeq));
        LocalDatabase database = LocalDatabase.getInstance(this);
        StringBuilder tableRowConditionsBuilder = new StringBuilder(" where Dsn = '");
        tableRowConditionsBuilder.append(UserValues.dsnBis);
        tableRowConditionsBuilder.append("' and CompanySeq = ");
        tableRowConditionsBuilder.append(UserValues.companySeq);
        tableRowConditionsBuilder.append(" and UserSeq = ");
        tableRowConditionsBuilder.append(UserValues.userSeq);
        tableRowConditionsBuilder.append(" and LanSeq = ");
        tableRowConditionsBuilder.append(UserValues.siteSeq);
        // Sends this user and site's stored SyncDate as the third query parameter.
        String lastSync = database.getStringColumn("CMPTYUserSyncTable", "SyncDate", tableRowConditionsBuilder.toString());
        params.add(lastSync);
        // On a network failure a waiting user is told there is no connection and the activity
        // closes; otherwise state -1 defers that to the next back press.
        MobileQuery getUserInfoQuery = new MobileQuery(this, onResult, 0, new SoapClient.ErrorListener() {
            @Override
            public void onError(boolean isTimeout) {
                if (state == 3) {
                    mapFragment.dismissProgress();
                    Toast.makeText(DepartmentSelectActivity.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                    finish();
                }
                state = -1;
            }
        });
        getUserInfoQuery.sendListQuery("_SCAMobile_GetUsersInfo", params, true);
    }

    /**
     * The fragment's refresh request is what starts the user sync.
     */
    @Override
    public void onRefresh() {
        loadUsers();
    }

    @Override
    public void onMapReady() {

    }

    /**
     * The fragment reports its full current selection, so the list is replaced, not merged.
     */
    @Override
    public void onItemsChanged(ArrayList<DeptNode> items) {
        selectedDepts.clear();
        selectedDepts.addAll(items);
    }

    /**
     * This activity keeps no employee selection, so it returns null.
     */
    @Override
    public HashMap<Integer, EmpInfo> getListSelection() {
        return null;
    }

    /**
     * Always reports the map as not loaded.
     */
    @Override
    public boolean isMapLoaded() {
        return false;
    }

    /**
     * No employee groups are kept, so this returns null.
     */
    @Override
    public HashMap<Integer, List<Integer>> getListGroups() {
        return null;
    }
}
