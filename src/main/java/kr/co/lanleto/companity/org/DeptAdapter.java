/*
 * Shows departments as a vertical list of rows, each with a level-colored strip, a name button
 * that folds or unfolds the row, and a nested grid of employee photos. The constructor resolves
 * every color, size and drawable once and builds one EmployeeAdapter per department, index-aligned
 * with deptIds, so onBindViewHolder only looks values up by position. Fold state is kept in the
 * adapter and keyed by position, so a recycled holder gets the right state on each bind. The
 * static margins are written by the constructor and read by DeptViewHolder, so an adapter must
 * exist before any holder is created.
 */
package kr.co.lanleto.companity.org;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;
import kr.co.lanleto.companity.q0.AppConfig;

public class DeptAdapter extends RecyclerView.Adapter<DeptAdapter.DeptViewHolder> {

    /**
     * Department ids in display order; a position in this list is the index into employeeAdapters
     * and the value stored in expandedDepts.
     */
    private ArrayList<Integer> deptIds;
    private HashMap<Integer, DeptNode> deptInfos;
    private HashMap<Integer, List<Integer>> empIdsByDept;
    /**
     * Same length and order as deptIds, filled once in the constructor.
     */
    private List<EmployeeAdapter> employeeAdapters;
    /**
     * Positions whose employee grid is hidden. A position in this list is drawn folded, with the
     * strip color behind it, the collapsed button height and the down arrow; a position not in it
     * is drawn unfolded.
     */
    private List<Integer> expandedDepts;

    private int[] levelColors;
    /**
     * Holds whichever EmployeeAdapter was created or attached most recently; the constructor and
     * onBindViewHolder write it.
     */
    private EmployeeAdapter currentAdapter;

    private Drawable arrowDown;
    private Drawable arrowUp;

    private int screenWidth;

    private int collapsedHeight;
    private int expandedHeight;

    private float stripWidth;
    private float rightMargin;
    private float sectionWidth;
    private float gridHeight;

    /**
     * Static so the static DeptViewHolder constructor can read them; each new DeptAdapter
     * overwrites both values.
     */
    private static int nameMarginLeft;
    private static int dropDownPadding;

    public DeptAdapter(Context context, ArrayList<Integer> deptIds, HashMap<Integer, DeptNode> deptInfos,
                       HashMap<Integer, List<Integer>> empIdsByDept, HashMap<Integer, EmpInfo> employees, PictureCacheHelper cacheHelper,
                       EmployeeAdapter.EmployeeClickListener listener) {

        // One color per level. Resources org_color_level_0 through org_color_level_(LEVEL_COLOR_COUNT-1)
        // must exist, or getColor throws Resources.NotFoundException.
        levelColors = new int[AppConfig.LEVEL_COLOR_COUNT];

        this.deptIds = deptIds;
        this.deptInfos = deptInfos;
        this.empIdsByDept = empIdsByDept;
        this.employeeAdapters = new ArrayList<>();
        this.expandedDepts = new ArrayList<>();

        // empIdsByDept.get returns null for a department with no entry, and EmployeeAdapter counts
        // a null list as zero items.
        for(int i = 0 ; i < deptIds.size(); i++){
            currentAdapter = new EmployeeAdapter(empIdsByDept.get(deptIds.get(i)), employees, cacheHelper, listener, context);
            employeeAdapters.add(currentAdapter);
        }

        for(int i = 0 ; i < AppConfig.LEVEL_COLOR_COUNT ; i ++){
            int colorResId = context.getResources().getIdentifier("org_color_level_" + i, "color", context.getPackageName());
            levelColors[i] = ContextCompat.getColor(context, colorResId);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;

        this.collapsedHeight = (int) context.getResources().getDimension(R.dimen.organization_detail_button_height_collapsed);
        this.expandedHeight = (int) context.getResources().getDimension(R.dimen.organization_detail_button_height_expanded);

        this.arrowDown = ContextCompat.getDrawable(context, R.drawable.icon_map_arrow_down);
        int arrowWidth = (int) context.getResources().getDimension(R.dimen.organization_detail_dropdown_button_width);
        int arrowHeight = (int) context.getResources().getDimension(R.dimen.organization_detail_dropdown_button_height);
        // setCompoundDrawables uses the bounds already on the drawable, so they are set here once.
        // Both arrows share the same size, so swapping them does not shift the button text.
        this.arrowDown.setBounds(0, 0, arrowWidth, arrowHeight);
        this.arrowUp = ContextCompat.getDrawable(context, R.drawable.icon_map_arrow_up);
        this.arrowUp.setBounds(0, 0, arrowWidth, arrowHeight);

        this.stripWidth = context.getResources().getDimension(R.dimen.organization_detail_color_strip_width);
        this.rightMargin = context.getResources().getDimension(R.dimen.recycler_view_right_margin);
        this.sectionWidth = context.getResources().getDimension(R.dimen.grid_section_width_for_now);
        this.gridHeight = context.getResources().getDimension(R.dimen.grid_height);

        nameMarginLeft = (int) context.getResources().getDimension(R.dimen.organization_detail_employee_name_marginleft);
        dropDownPadding = (int) context.getResources().getDimension(R.dimen.grid_drop_down_right_padding);
    }

    @Override
    public int getItemCount() {
        return deptIds.size();
    }

    public static class DeptViewHolder extends RecyclerView.ViewHolder {

        private View colorTab;
        private GridLayoutManager gridLayout;
        private RecyclerView employeeList;
        private Button toggleButton;
        private RelativeLayout detailFoldable;

        private int boundDeptId = -1;
        private int stripColor;

        DeptViewHolder(View view) {
            super(view);
            this.colorTab = view.findViewById(R.id.color_tab);
            this.toggleButton = (Button) view.findViewById(R.id.button);
            this.toggleButton.setBackgroundColor(Color.TRANSPARENT);
            this.toggleButton.setPadding(nameMarginLeft, 0, dropDownPadding, 0);
            this.employeeList = (RecyclerView) view.findViewById(R.id.grid);
            // The span count 6 is only a starting value; onBindViewHolder replaces it with a value
            // computed from the screen width.
            this.gridLayout = new GridLayoutManager(view.getContext(), 6);
            this.employeeList.setLayoutManager(gridLayout);
            this.detailFoldable = (RelativeLayout) view.findViewById(R.id.detail_foldable_list);
        }
    }

    @Override
    public void onBindViewHolder(DeptViewHolder holder, int position) {
        // The click listener captures this bind's position. The listener and layout are rebound only
        // when the holder moves to a different department; the toggle state is restored every bind.
        if (holder.boundDeptId != deptIds.get(position)) {
            holder.boundDeptId = deptIds.get(position);
            holder.toggleButton.setText(deptInfos.get(deptIds.get(position)).getName());
            holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the listener was set and flips its
                    // membership in expandedDepts while updating the views directly. Because the
                    // state is stored, it survives recycling.
                    if (!expandedDepts.contains(Integer.valueOf(position))) {
                        expandedDepts.add(position);
                        holder.employeeList.setVisibility(View.GONE);
                        holder.detailFoldable.setBackgroundColor(holder.stripColor);
                        holder.toggleButton.getLayoutParams().height = collapsedHeight;
                        holder.toggleButton.setCompoundDrawables(null, null, arrowDown, null);
                    } else {
                        // Integer.valueOf makes this List.remove(Object), which drops the value; a
                        // plain int position would call remove(int) and remove by index instead.
                        expandedDepts.remove(Integer.valueOf(position));
                        holder.employeeList.setVisibility(View.VISIBLE);
                        holder.detailFoldable.setBackgroundColor(Color.TRANSPARENT);
                        holder.toggleButton.getLayoutParams().height = expandedHeight;
                        holder.toggleButton.setCompoundDrawables(null, null, arrowUp, null);
                    }
                }
            });

            // color by department level
            holder.stripColor = levelColors[(deptInfos.get(deptIds.get(position)).getDepth() - 1) % AppConfig.LEVEL_COLOR_COUNT];

            // stripColor uses index (depth - 1) mod LEVEL_COLOR_COUNT, so depths must be at least 1. With
            // 5 levels, depth 1 and depth 6 both map to index 0.
            holder.colorTab.setBackgroundColor(holder.stripColor);

            // Columns are the number of whole sections that fit in the width left after the strip
            // and the right margin. For example, width 1080, strip 20, margin 10 and section 170
            // give (1080-30)/170 = 6.17, floored to 6. The width must fit at least one section,
            // because GridLayoutManager rejects a span count below 1.
            int numColumns = (int) Math.floor((this.screenWidth - this.stripWidth - this.rightMargin) / this.sectionWidth);
            holder.gridLayout.setSpanCount(numColumns);
            // Kept as a float so the division below is not truncated; a department with no entry
            // counts as zero employees.
            float employeeSize = empIdsByDept.containsKey(deptIds.get(position)) ? empIdsByDept.get(deptIds.get(position)).size() : 0;
            // Rows round up so a partial row still gets space. For example, 13 employees over 6
            // columns give ceil(2.17) = 3 rows, so the grid is 3 * gridHeight tall; zero employees
            // give a height of 0.
            int numRows = (int) Math.ceil(employeeSize / numColumns);
            holder.employeeList.getLayoutParams().height = (int) (numRows * this.gridHeight);
        }

        if (this.expandedDepts.contains(position)) {
            holder.detailFoldable.setBackgroundColor(holder.stripColor);
            holder.toggleButton.getLayoutParams().height = collapsedHeight;
            holder.toggleButton.setCompoundDrawables(null, null, arrowDown, null);
            holder.employeeList.setVisibility(View.GONE);
        } else {
            holder.detailFoldable.setBackgroundColor(Color.TRANSPARENT);
            holder.employeeList.setVisibility(View.VISIBLE);
            holder.toggleButton.getLayoutParams().height = expandedHeight;
            holder.toggleButton.setCompoundDrawables(null, null, arrowUp, null);
        }

        // Setting the same adapter again would make the grid drop and rebuild its views, so it is
        // set only when the holder shows a different department.
        if (holder.employeeList.getAdapter() != this.employeeAdapters.get(position)) {
            currentAdapter = this.employeeAdapters.get(position);
            holder.employeeList.setAdapter(currentAdapter);
        }
    }

    @Override
    public DeptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets RecyclerView attach the view itself, while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.orgdetail_recycle_listview, parent, false);
        return new DeptViewHolder(view);
    }
}
