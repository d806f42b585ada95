/*
 * Shows the organization chart as a sectioned list of departments and employees, plus a separate
 * flat employee list used while searching. requestData asks OrgPresenter for the data and shows a
 * blocking spinner. onLoadComplete then fills the signed-in user's row, the employee maps,
 * bookmarked employees and departments into OrgListAdapter, and notifies the host. Bookmarks are
 * read from PrefStore key Bookmark_EmpSeq, where each entry has the form "~,<seq>-,". The
 * isSearchMode flag picks which adapter supplies the selected employees for SMS, email, contact
 * export and select-all.
 */
package kr.co.lanleto.companity.org.list;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.database.LocalDatabase;
import app.dataset.DataSetContainer;
import app.login.OrgPresenter;
import app.session.UserValues;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.controls.LoadingView;
import kr.co.lanleto.companity.org.OrgMainListener;
import kr.co.lanleto.companity.org.model.EmpInfo;

public class EmpListFragment extends Fragment implements OrgListAdapter.OrgItemListener, OrgPresenter.OrgView, View.OnClickListener, OrgEmployeeAdapter.OnEmployeeClickListener {
    private Context context;
    private OrgMainListener host;
    private OrgPresenter presenter;
    private PrefStore pref;

    private RecyclerView orgRecyclerView;
    private RecyclerView searchRecyclerView;
    private OrgListAdapter infoAdapter;
    private OrgEmployeeAdapter empAdapter;

    /**
     * Department seq to the employee seqs of that department, in row order and without repeats;
     * rebuilt by fillEmpLists and read by onDeptExpand and when departments are added.
     */
    private HashMap<Integer, List<Integer>> deptEmpMap = new HashMap<>();
    /**
     * Employee seq to its EmpInfo. When a seq appears in several rows, the last row's object is
     * kept.
     */
    private HashMap<Integer, EmpInfo> empMap = new HashMap<>();

    private RelativeLayout serchIconLayout;
    private RelativeLayout searchBoxLayout;
    private EditText searchBoxTxt;
    /**
     * Chooses which adapter onSendAction, setAllChecked and the permission result read the
     * selection from: the search adapter when true, the org list adapter when false.
     */
    private boolean isSearchMode = false;

    //account
    private LinearLayout accountContainer;
    /**
     * Background shown behind accountContainer while the account chooser is visible; it is toggled
     * together with the container.
     */
    private RelativeLayout accountDialogBg;

    private ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int dpiScreenHeightPixels = dm.heightPixels;

        View view = inflater.inflate(R.layout.org_emplist_fragment, container, false);
        bindViews(view);

        // Order matters here: the presenter and both adapters must exist before requestData, and
        // addListHeaders needs infoAdapter.
        presenter = new OrgPresenter(context, this);
        //RecyclerView Setting
        infoAdapter = new OrgListAdapter(context, this);
        empAdapter = new OrgEmployeeAdapter(context, this);
        // Only the search list gets its adapter here; orgRecyclerView gets infoAdapter in
        // onLoadComplete, after the departments are added.
        searchRecyclerView.setAdapter(empAdapter);
        addListHeaders();

        // pref is created before requestData because onLoadComplete reads the bookmark string from
        // it.
        pref = new PrefStore(context);
        requestData();

        // A stored value with no "~," marker holds no entry in the "~,<seq>-," form, so it is
        // replaced with an empty string.
        String bookList = pref.getString("Bookmark_EmpSeq", "");
        if(!bookList.contains("~,")) {
            pref.putString("Bookmark_EmpSeq", "");
        }

        return view;
    }

    private void bindViews(View view){
        orgRecyclerView = (RecyclerView) view.findViewById(R.id.orglist_recyclerview);
        searchRecyclerView = (RecyclerView) view.findViewById(R.id.orglist_searchView);

        // Each RecyclerView gets its own vertical LinearLayoutManager, because a layout manager
        // can serve only one RecyclerView.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        orgRecyclerView.setLayoutManager(layoutManager);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        serchIconLayout = (RelativeLayout) view.findViewById(R.id.show_edittxt_btn);
        RelativeLayout searchResultBoxLayout = (RelativeLayout)view.findViewById(R.id.orglist_toplayout);

        searchBoxLayout = (RelativeLayout) view.findViewById(R.id.orglist_edittxt_layout);
        searchBoxTxt = (EditText) view.findViewById(R.id.orglist_edittxt);
        Button searchBtn = (Button) view.findViewById(R.id.searchbtn);

        serchIconLayout.setOnClickListener(this);
        searchBtn.setOnClickListener(this);

        accountContainer = (LinearLayout) view.findViewById(R.id.account_chooseDialog);
        accountDialogBg = (RelativeLayout) view.findViewById(R.id.org_account_dialog_background);

        // The watcher uses empAdapter, which is created after bindViews returns; it only runs once
        // text changes, and by then the adapter exists.
        searchBoxTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is lowercased with the default locale. An empty box calls clearFilter
                // instead of filtering with an empty string.
                String text = searchBoxTxt.getText().toString().toLowerCase(Locale.getDefault());
                if(text.isEmpty()){
                    empAdapter.clearFilter();
                } else {
                    filterEmployees(text);
                }
            }
        });

        // When the user starts dragging the search results, the soft keyboard is hidden so more of
        // the list can be seen.
        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBoxTxt.getWindowToken(),0);
                }
            }
        });
    }

    private void filterEmployees(String q) {
        empAdapter.filter(q);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        if(context instanceof OrgMainListener)
            host = (OrgMainListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OrgMainListener)
            host = (OrgMainListener) context;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.searchbtn :
                break;
            case R.id.show_edittxt_btn:
                setSearchMode(true);
                break;
        }
    }

    /**
     * Installs a new touch listener on each call. Returning true consumes every touch, so the org
     * list ignores input while the account chooser is open; false lets touches through again.
     */
    private void setListTouchable(boolean touchable){
        orgRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchable;
            }
        });
    }

    /**
     * Adds three sections in a fixed order: me, bookmarks, all. The adapter's later updates rely
     * on these headers already being present.
     */
    private void addListHeaders() {
        //header 추가
        String[] headerNames = new String[]{
                context.getResources().getString(R.string.org_emplist_header_me), context.getResources().getString(R.string.org_emplist_header_bookmark), context.getResources().getString(R.string.org_emplist_header_all)
        };

        for (int i = 0; i < headerNames.length; i++) {
            infoAdapter.addSection(headerNames[i]);
        }
    }

    /**
     * Starts the load and shows the blocking spinner. onLoadComplete or onRequestError dismisses it.
     */
    public void requestData() {
        presenter.loadOrgList();
        showProgress();
    }

    /**
     * At most one dialog exists, because the null check makes repeated calls no-ops until
     * dismissProgress clears the field. Not cancelable, so the user waits for onLoadComplete or
     * onRequestError.
     */
    private void showProgress() {
        if(progressDialog == null) {
            Activity activity = getActivity();
            progressDialog = new ProgressDialog(activity, R.style.SpinnerTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The dialog is shown first, and then its default content is replaced with a
            // FrameLayout holding one LoadingView. The view is centred as a square whose side is
            // loading_anim_size in pixels.
            FrameLayout parentLayout = new FrameLayout(activity);
            LoadingView loadingView = new LoadingView(activity);
            int bounds = (int) getResources().getDimension(R.dimen.loading_anim_size);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bounds, bounds, Gravity.CENTER);
            loadingView.setLayoutParams(layoutParams);
            parentLayout.addView(loadingView);

            progressDialog.setContentView(parentLayout);
            loadingView.startAnimation();
        }
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next showProgress build a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Pushes each employee of the expanded department into the adapter, then expands it. The
     * bookmark test looks for the whole "~,<seq>-," entry. With bookmarks "~,12-,~,34-,", seq 12
     * matches "~,12-,", while seq 1 looks for "~,1-," and does not match, so the delimiters stop
     * one seq matching as part of another. Seq 0 marks rows that had no EmpSeq and is skipped. A
     * department that is missing from deptEmpMap does nothing.
     */
    @Override
    public void onDeptExpand(int deptSeq) {
        String bookmarks = pref.getString("Bookmark_EmpSeq", "");
        List<Integer> empSeqArray = deptEmpMap.get(deptSeq);
        if (empSeqArray != null) {
            for (Integer empSeqValue : empSeqArray) {
                int empSeq = empSeqValue;
                EmpInfo dto = empMap.get(empSeq);
                boolean isBookmarked = bookmarks.contains("~," + empSeq + "-,");
                if (empSeq != 0) {
                    infoAdapter.updateEmployee(isBookmarked, false, empSeq, dto);
                }
            }
            infoAdapter.expandChildren();
        }
    }

    @Override
    public void onRequestStart(DataSetContainer.DataSet dataset) {


    }

    /**
     * Expects table 0 to hold the signed-in user's row, table 1 the departments and table 2 the
     * employees. The first try block fills the "me" row, the employee maps and the bookmarks. Any
     * exception in it, such as a non-numeric EmpSeq, skips the rest of that block. Departments are
     * still loaded in the second block, and the spinner is dismissed and the host notified in
     * either case.
     */
    @Override
    public void onLoadComplete(DataSetContainer.DataSet dataset) {
        DataSetHelper.logDataSet(dataset);
        try {
            if(dataset.tables.size() > 0  && dataset.tables.get(0).rows.size() > 0){

                // Each field falls back to an empty string when its column is absent, and each seq
                // falls back to 0 when its column or value is missing.
                String empName = dataset.tables.get(0).columns.hasColumn("EmpName") ? dataset.tables.get(0).rows.getRow(0).getValueByName("EmpName"): "";
                int empSeq = dataset.tables.get(0).columns.hasColumn("EmpSeq") && dataset.tables.get(0).rows.getRow(0).getValueByName("EmpSeq") != null ? Integer.parseInt(dataset.tables.get(0).rows.getRow(0).getValueByName("EmpSeq")) : 0;
                int deptSeq = dataset.tables.get(0).columns.hasColumn("DeptSeq") && dataset.tables.get(0).rows.getRow(0).getValueByName("DeptSeq") != null ? Integer.parseInt(dataset.tables.get(0).rows.getRow(0).getValueByName("DeptSeq")) : 0;
                String deptName = dataset.tables.get(0).columns.hasColumn("DeptName") ? dataset.tables.get(0).rows.getRow(0).getValueByName("DeptName") : "";
                String posName = dataset.tables.get(0).columns.hasColumn("PosName") ? dataset.tables.get(0).rows.getRow(0).getValueByName("PosName") : "";
                String cellPhone = dataset.tables.get(0).columns.hasColumn("CellPhone") ? dataset.tables.get(0).rows.getRow(0).getValueByName("CellPhone") : "";
                String extension = dataset.tables.get(0).columns.hasColumn("Extension") ? dataset.tables.get(0).rows.getRow(0).getValueByName("Extension") : "";
                String email = dataset.tables.get(0).columns.hasColumn("Email") ? dataset.tables.get(0).rows.getRow(0).getValueByName("Email") : "";
                String profileContent = dataset.tables.get(0).columns.hasColumn("ProfileContent") ? dataset.tables.get(0).rows.getRow(0).getValueByName("ProfileContent") : "";
                String lastDateTime = dataset.tables.get(0).columns.hasColumn("LastDateTime") ? dataset.tables.get(0).rows.getRow(0).getValueByName("LastDateTime") : "";

                // A profile download starts only when a non-empty Photo value is present, and it
                // passes LastDateTime along with the URL.
                if (dataset.tables.get(0).columns.hasColumn("Photo")){
                    String url = dataset.tables.get(0).rows.getRow(0).getValueByName("Photo");
                    if(!url.isEmpty()){
                        infoAdapter.startProfileDownload(url, lastDateTime);
                    }
                }

                // The first constructor argument is 0 here and in fillEmpLists.
                EmpInfo empDTO = new EmpInfo(0, empSeq, empName, deptSeq, deptName, cellPhone, extension, email, posName, profileContent);

                LocalDatabase db = LocalDatabase.getInstance(context);
                // Photo time is looked up in the local database by employee seq plus the session
                // values. The database is closed right after each lookup.
                String photoTime = db.getLastQueriedTime(String.valueOf(empSeq), UserValues.dsnBis, UserValues.appKey, UserValues.companySeq, false);
                db.close();

                empDTO.setPhotoTime(photoTime);
                // The "me" row is keyed by the session's UserValues.empSeq, not by the EmpSeq
                // parsed from the row. Its flags are the reverse of those used in onDeptExpand:
                // not bookmarked, and true in the second position.
                infoAdapter.updateEmployee(false, true, UserValues.empSeq, empDTO);

            }

            // The employee table has to be loaded before the bookmark lookups below and before
            // departments are added, because both read empMap and deptEmpMap.
            if(dataset.tables.size()>2)
                fillEmpLists(dataset.tables.get(2));

            String pendingList = pref.getString("Bookmark_EmpSeq", "");
            Log.i("skTest", "bookmarkList  " + pendingList);

            if (pendingList != null && !pendingList.isEmpty()) {
                // "~,12-,~,34-," splits into "~,12" and "~,34", because Java's split drops
                // trailing empty strings. Removing "~," leaves 12 and 34. Items that do not parse
                // are logged and skipped, and seqs that are not in empMap are ignored.
                String[] pendingItems = pendingList.split("-,");

                for (String item : pendingItems) {
                    try {
                        int dtoId = Integer.parseInt(item.replace("~,", ""));
                        EmpInfo savedDTO = empMap.get(dtoId);
                        if (savedDTO != null) {
                            infoAdapter.addPendingEmployee(dtoId, savedDTO);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Called even when no bookmarks were queued.
            infoAdapter.showPendingEmployees();

        } catch (Exception e) {
            Log.e("OrgList", e.getLocalizedMessage());
        }

        try {
            // Rows with an empty or missing DeptSeq are skipped. The third argument tells the
            // adapter whether the department has any employees in deptEmpMap.
            if(dataset.tables.get(1).rows.size()>0) {
                for (int i = 0; i < dataset.tables.get(1).rows.size(); i++) {
                    String str_deptid = dataset.tables.get(1).rows.getRow(i).getValueByName("DeptSeq") ;
                    if (str_deptid != null && !str_deptid.isEmpty()){
                        int num_deptId = Integer.parseInt(str_deptid);
                        String deptName = dataset.tables.get(1).rows.getRow(i).getValueByName("DeptName");

                        infoAdapter.addDepartment(num_deptId, deptName, deptEmpMap.containsKey(num_deptId));

                    }
                }
                // The adapter is attached only when table 1 has rows. With no departments,
                // orgRecyclerView keeps no adapter.
                orgRecyclerView.setAdapter(infoAdapter);
            }
        }catch (Exception e){
            Log.e("OrgList-GetDeptList", e.getMessage());
        }

        // Dismissed after both blocks, so the spinner closes even when either block failed.
        dismissProgress();


        // host is told the maps are ready. It may then read them through getDeptEmpMap and
        // getEmpMap.
        if(host != null){
            host.onMapReady();
        }
    }

    /**
     * Returns the live map itself. Its contents are cleared and refilled on each load.
     */
    public HashMap<Integer, List<Integer>> getDeptEmpMap() {
        return deptEmpMap;
    }

    public HashMap<Integer, EmpInfo> getEmpMap() {
        return empMap;
    }

    /**
     * Rebuilds both maps from the employee table, and adds each new employee other than the
     * signed-in user to the search adapter. The search adapter is not cleared here, so a second
     * load adds its employees again.
     */
    private void fillEmpLists(DataSetContainer.DataTable table) {
        deptEmpMap.clear();
        empMap.clear();
        // Text fields start empty. Each one is filled only when the table has that column, so a
        // missing column leaves every row with an empty string.
        String name = "";
        String dept = "";
        String position = "";
        String mobile = "";
        String number = "";
        String email = "";
        String jobTitle = "";
        int empSeq = 0, deptId = 0;

        for (int i = 0; i < table.rows.size(); i++) {
            // The seqs are reset for each row, so a row without EmpSeq or DeptSeq is stored under
            // 0 rather than the previous row's value.
            empSeq = 0;
            deptId = 0;
            if(table.columns.hasColumn("EmpName"))
                name = table.rows.getRow(i).getValueByName("EmpName");

            if(table.columns.hasColumn("EmpSeq") && table.rows.getRow(i).getValueByName("EmpSeq") != null)
                empSeq = Integer.parseInt(table.rows.getRow(i).getValueByName("EmpSeq"));

            if(table.columns.hasColumn("DeptSeq") && table.rows.getRow(i).getValueByName("DeptSeq") != null)
                deptId = Integer.parseInt(table.rows.getRow(i).getValueByName("DeptSeq"));

            if(table.columns.hasColumn("DeptName"))
                dept = table.rows.getRow(i).getValueByName("DeptName");

            if(table.columns.hasColumn("PosName"))
                position = table.rows.getRow(i).getValueByName("PosName");

            if(table.columns.hasColumn("CellPhone"))
                mobile = table.rows.getRow(i).getValueByName("CellPhone");

            if(table.columns.hasColumn("Extension"))
                number = table.rows.getRow(i).getValueByName("Extension");

            if(table.columns.hasColumn("Email"))
                email = table.rows.getRow(i).getValueByName("Email");

            if(table.columns.hasColumn("ProfileContent"))
                jobTitle = table.rows.getRow(i).getValueByName("ProfileContent");

            EmpInfo dto = new EmpInfo(0, empSeq, name, deptId, dept, mobile, number, email, position, jobTitle);
            // The local database is opened and closed once per row to read that employee's photo
            // time.
            LocalDatabase db = LocalDatabase.getInstance(context);
            String photoTime = db.getLastQueriedTime(String.valueOf(empSeq), UserValues.dsnBis, UserValues.appKey, UserValues.companySeq, false);
            db.close();

            dto.setPhotoTime(photoTime);

            // Checking empMap before the put below means only the first row of a repeated seq
            // reaches the search list. empMap still ends up holding the last row.
            if(empSeq != UserValues.empSeq && !empMap.containsKey(empSeq)) {
                empAdapter.addEmployee(dto);
            }
            empMap.put(empSeq, dto);

            // Appends the seq to its department's list and creates the list on first use. A
            // repeated seq in the same department is added only once.
            if(deptEmpMap.containsKey(deptId)){
                List<Integer> empSeqArray = deptEmpMap.get(deptId);
                if(!empSeqArray.contains(empSeq)) {
                    empSeqArray.add(empSeq);
                }
            }else {
                List<Integer> empSeqArray = new ArrayList<>();
                empSeqArray.add(empSeq);
                deptEmpMap.put(deptId, empSeqArray);
            }
        }
    }

    /**
     * Only the spinner is closed. Lists and maps keep whatever they held before, and host is not
     * notified.
     */
    @Override
    public void onRequestError(DataSetContainer.DataSet dataset) {
        dismissProgress();
    }

    @Override
    public void onRequestFinish(DataSetContainer.DataSet dataset) {

    }

    @Override
    public void onRequestCancel(DataSetContainer.DataSet dataset) {

    }

    @Override
    public void onRequestRetry(DataSetContainer.DataSet dataset) {

    }

    @Override
    public void onUpdateComplete(DataSetContainer.DataSet dataset) {

    }

    @Override
    public void onDeleteComplete(DataSetContainer.DataSet dataset) {

    }

    @Override
    public void onSaveComplete(DataSetContainer.DataSet dataset) {

    }

    /**
     * Request code 1 is for another employee and 0 for the signed-in user.
     */
    @Override
    public void onEmployeeClick(EmpInfo dto){
        Intent intent=new Intent(context, EmpInfoActivity.class);
        intent.putExtra("DTO_Emplist", dto);
        int requestCode;
        if(UserValues.empSeq != dto.getId()) {
            requestCode = 1;
        }else {
            requestCode = 0;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onEmployeeClick2(EmpInfo dto){
        Intent intent=new Intent(context, EmpInfoActivity.class);
        intent.putExtra("DTO_Emplist", dto);
        int requestCode;
        if(UserValues.empSeq != dto.getId()) {
            requestCode = 1;
        }else {
            requestCode = 0;
        }
        startActivityForResult(intent, requestCode);
    }

    public void setHost(OrgMainListener listener) { host = listener; }

    /**
     * Enabling slides the search box in and shows the search list. Disabling clears the query and
     * filter and shows the org list again.
     */
    public void setSearchMode(boolean enable) {
        isSearchMode = enable;
        if(isSearchMode) {
            openSearch();
        }else {
            hideSearchBox();
            empAdapter.clearFilter();
            orgRecyclerView.setVisibility(View.VISIBLE);
            searchRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With a screen width of 1080 px, a margin of 16 px and an icon size of 48 px, the icon slides
     * from x 1080 back to 1080 − (16 + 48) = 1016. When the icon finishes, the box slides from x
     * 16 to −1080, off the left edge. Clearing the text first triggers the watcher, which resets
     * the filter.
     */
    private void hideSearchBox() {
        searchBoxTxt.setText("");

        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int dpiWidthpixels = dm.widthPixels;
        ObjectAnimator animatorSearchbox = ObjectAnimator.ofFloat(searchBoxLayout, "x", getResources().getDimension(R.dimen.organization_list_recentview_margin_right),-dpiWidthpixels);
        animatorSearchbox.setDuration(200);

        ObjectAnimator animatorSearchIcon = ObjectAnimator.ofFloat(serchIconLayout, "x", dpiWidthpixels, dpiWidthpixels -(getResources().getDimension(R.dimen.organization_list_recentview_margin_right) + getResources().getDimension(R.dimen.organization_list_recentview_width_height)));
        animatorSearchIcon.setDuration(200);
        animatorSearchIcon.start();
        animatorSearchIcon.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSearchbox.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * This is the reverse of hideSearchBox, in the opposite order. The box slides in from −width
     * to the margin first. When it ends, the icon slides off to the right edge and the keyboard is
     * forced open for the focused search field.
     */
    private void openSearch() {
        orgRecyclerView.setVisibility(View.INVISIBLE);
        searchRecyclerView.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int dpiWidthPixels = dm.widthPixels;

        searchBoxLayout.setVisibility(RelativeLayout.VISIBLE);
        searchBoxTxt.requestFocus();

        ObjectAnimator animatorSearchbox = ObjectAnimator.ofFloat(searchBoxLayout, "x", -dpiWidthPixels, getResources().getDimension(R.dimen.organization_list_recentview_margin_right));
        animatorSearchbox.setDuration(200);
        animatorSearchbox.start();

        ObjectAnimator animatorSearchIcon = ObjectAnimator.ofFloat(serchIconLayout, "x", dpiWidthPixels - (getResources().getDimension(R.dimen.organization_list_recentview_margin_right) + getResources().getDimension(R.dimen.organization_list_recentview_width_height)), dpiWidthPixels);
        animatorSearchIcon.setDuration(200);

        animatorSearchbox.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSearchIcon.start();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(searchBoxTxt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Adds one chooser row to accountContainer for a device account, using its index as the view
     * id and its name as the tag. The listener's parameters shadow the method's own accountType
     * and accountName. When an account is picked, each selected employee is inserted as a contact
     * with cell phone, extension and email under that account, but only if WRITE_CONTACTS is
     * already granted.
     */
    private void addAccountView(final ArrayList<EmpInfo> dtoList, String accountName, String accountType, int viewId) {
        AccountDialog accountDialog = new AccountDialog(context, new AccountDialog.AccountSelectListener() {
            @Override
            public void onAccountSelected(String accountType, String accountName) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    for (EmpInfo dto : dtoList) {
                        String[] values = new String[]{dto.getCellPhone(), dto.getExtension()};
                        String[] marks = new String[]{accountName, accountType};
                        DataSetHelper.insertContact(context, marks, dto.getName(), values, dto.getEmail());
                    }
                    Toast.makeText(context, getResources().getString(R.string.org_empinfo_message_save), Toast.LENGTH_SHORT).show();

                } else if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)) {
                    // When a rationale is due, an indefinite Snackbar offers to open this app's
                    // system settings page instead of asking again.
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.choicelayout), R.string.account_permission_info, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            myAppSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(myAppSettings);
                        }
                    });
                    snackbar.show();
                } else {
                    // Request code 102 is handled in onRequestPermissionsResult. A grant only
                    // shows a toast, so the user has to pick the account again to save.
                    requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 102);
                }
            }
        }, accountType, accountName);

        accountDialog.setTag(accountName);
        accountDialog.setId(viewId);
        accountDialog.setBackgroundResource(R.drawable.layout_boxbackground);
        accountContainer.addView(accountDialog);
    }

    /**
     * Builds a single smsto URI with the numbers separated by semicolons. Two employees with
     * phones 111 and 222 give "smsto:111;222;". Null entries and empty phones are skipped, so no
     * usable phone leaves a bare "smsto:".
     */
    public void sendSms(ArrayList<EmpInfo> dtoList) {
        String phones = "smsto:";
        for (int j = 0; j < dtoList.size(); j++)
            if (dtoList.get(j) != null && !dtoList.get(j).getCellPhone().isEmpty())
                phones += dtoList.get(j).getCellPhone() + ";";

        Uri uri = Uri.parse(phones);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(smsIntent);
    }

    /**
     * Same pattern as sendSms. Each non-empty email is appended with a trailing semicolon to a
     * single mailto URI, which is opened with ACTION_SENDTO.
     */
    public void sendEmail(ArrayList<EmpInfo> dtoList) {
        String emails = "mailto:";
        for (int j = 0; j < dtoList.size(); j++) {
            if (dtoList.get(j) != null && !dtoList.get(j).getEmail().isEmpty()) {
                emails += dtoList.get(j).getEmail() + ";";
            }
        }
        Uri uri = Uri.EMPTY;
        uri = Uri.parse(emails);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(it);
    }

    /**
     * message selects the action: "SMS", "MAIL" or "CONTACT". Any other value, or an empty
     * selection, does nothing.
     */
    public void onSendAction(String message) {
        ArrayList<EmpInfo> dtoList;
        if(isSearchMode)
            dtoList = empAdapter.getSelectedEmployees();
        else dtoList = infoAdapter.getSelectedEmployees();

        if(dtoList != null && dtoList.size()> 0){
            switch (message){
                case "SMS" :
                    sendSms(dtoList);
                    break;
                case "MAIL" :
                    sendEmail(dtoList);
                    break;

                case "CONTACT" :
                    // CONTACT needs GET_ACCOUNTS to list device accounts. When it is missing, a
                    // Snackbar points to settings if a rationale is due; otherwise permission is
                    // requested with code 101.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                        showAccountList(dtoList);
                    } else if(shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.choicelayout), R.string.account_permission_info, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                myAppSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(myAppSettings);
                            }
                        });
                        snackbar.show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 101);
                    }
            }
        }
    }

    /**
     * Code 101 means GET_ACCOUNTS. On a grant, the selection is read again from the adapter
     * matching the current mode, so it reflects the mode at the time of the result. Code 102 means
     * WRITE_CONTACTS and only confirms the grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(isSearchMode)
                        showAccountList(empAdapter.getSelectedEmployees());
                    else showAccountList(infoAdapter.getSelectedEmployees());
                }
                break;
            }
            case 102: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, R.string.account_permission_granted, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Keeps the first child of accountContainer and removes the account rows from the previous
     * call before adding one row per account pair. Each pair holds the account name at index 0 and
     * the type at index 1. Touch blocking on the org list is enabled once the chooser is shown.
     */
    public void showAccountList(ArrayList<EmpInfo> dtoList) {
        int childCount = accountContainer.getChildCount();
        accountContainer.removeViews(1, childCount-1);
        String[][] accounts = DataSetHelper.getAccountPairs(getActivity());

        for (int i = 0; i < accounts.length; i++) {
            addAccountView(dtoList, accounts[i][0], accounts[i][1], i);
        }

        showAccountLayout();
        childCount = accounts.length;
        setListTouchable(true);
    }

    private void showAccountLayout() {
        accountDialogBg.setVisibility(View.VISIBLE);
        accountContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears touch blocking, so the org list reacts to touches again.
     */
    public void hideAccountLayout() {
        accountDialogBg.setVisibility(View.GONE);
        accountContainer.setVisibility(View.GONE);
        setListTouchable(false);
    }

    public boolean isSearchMode(){
        return isSearchMode;
    }

    /**
     * Selection mode is applied only to the adapter for the current mode; the other adapter is
     * left as it is.
     */
    public void setAllChecked(boolean enable) {
        if(isSearchMode){
            empAdapter.setSelectionMode(enable);
        } else{
            infoAdapter.setSelectionMode(enable);
        }
    }
}
