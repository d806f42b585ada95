/*
 * Lays out and draws the department tree handed over as a node map and a parent-to-children map.
 * render runs layoutNode from the first top-level department to place every node on the grid. It
 * then adds one button per node at its grid position, collects dashed connector segments for
 * LineCanvas and sizes the view to the grid. In select mode each node also carries a check image.
 * Taps add or remove a node together with its whole subtree in the selected list and report the
 * list to SelectListener; otherwise a tap reports only the node's seq.
 */
package kr.co.lanleto.companity.org.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.org.model.DeptNode;

/**
 * Draws a department tree as a grid. Each node sits at a column, which is its depth counting from
 * 1, and at a row. The column is stored on its DeptNode with setDepth and the row with
 * setRow. Dashed connector lines are drawn by a child view that lies under the nodes.
 */
public class DeptMapView extends FrameLayout {

    /**
     * Pixel sizes from dimens, truncated to int. One grid column is nodeSize + marginX wide and
     * one row nodeSize + marginY tall; borderMargin pads all sides.
     */
    private int nodeSize;
    private int marginX;
    private int marginY;
    private int borderMargin;
    private int nodeTextSize;
    private int nodePadding;
    private int tickWidth;
    private int tickHeight;

    /**
     * Both arrays are filled at indexes 0 to 5, so AppConfig.LEVEL_COLOR_COUNT must be at least 6.
     */
    private int[] textLevelDrawables = new int[AppConfig.LEVEL_COLOR_COUNT];
    private int[] levelBackgrounds = new int[AppConfig.LEVEL_COLOR_COUNT];
    /**
     * Connector segments in grid units, filled by render and turned into pixels by LineCanvas.
     */
    private ArrayList<GridSegment> horizontalLines = new ArrayList<>();
    private ArrayList<GridSegment> verticalLines = new ArrayList<>();
    private Paint linePaint = new Paint();

    private HashMap<Integer, DeptNode> items;
    private HashMap<Integer, ArrayList<Integer>> childrenMap;
    private boolean selectable;

    public interface SelectListener {
        void onNodeClick(int deptSeq);
        void onSelectionChanged(ArrayList<DeptNode> deptList);
    }

    private SelectListener listener;
    private ArrayList<DeptNode> selected;
    /**
     * One path reused for every segment and rewound before each.
     */
    private Path linePath = new Path();
    /**
     * Dashes 10 px long with 5 px gaps.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{10, 5}, 0);

    public DeptMapView(Context context, HashMap<Integer, DeptNode> items, HashMap<Integer, ArrayList<Integer>> childrenMap, SelectListener listener, boolean selectable, ArrayList<DeptNode> selected) {
        super(context);
        this.items = items;
        this.childrenMap = childrenMap;
        this.listener = listener;
        this.selectable = selectable;
        // A copy, so taps change this list and not the caller's. The listener then receives this
        // copy itself, which later taps keep changing.
        this.selected = new ArrayList<>();
        if ( selected != null )
            this.selected.addAll(selected);

        setLevelDrawables();

        Resources res = getResources();
        nodeSize = (int) res.getDimension(R.dimen.dept_node_size);
        marginX = (int) res.getDimension(R.dimen.dept_margin_x);
        marginY = (int) res.getDimension(R.dimen.dept_margin_y);
        borderMargin = (int) res.getDimension(R.dimen.dept_border_margin);

        nodeTextSize = (int) res.getDimension(R.dimen.dept_node_txt_size);
        nodePadding = (int) res.getDimension(R.dimen.dept_node_padding);
        tickWidth = (int) res.getDimension(R.dimen.dept_node_tick_width);
        tickHeight = (int) res.getDimension(R.dimen.dept_node_tick_height);

        linePaint.setStrokeWidth(res.getDimension(R.dimen.dept_map_line_width));
        linePaint.setColor(ContextCompat.getColor(context, R.color.dept_map_line_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(dashEffect);
    }

    private class LineCanvas extends View {
        public LineCanvas(Context context) {
            super(context);
        }

        public void redraw() { invalidate(); }

        @Override
        protected void onDraw(Canvas canvas) {
            // Pixel offset of a cell's center from its left or top edge, border included.
            int center = borderMargin + nodeSize / 2;
            int maxHeight = getResources().getDisplayMetrics().heightPixels;
            for(GridSegment vl : verticalLines) {
                // Lines shorter than the screen height are drawn as one path; longer ones are cut
                // into pieces no longer than the screen. Example: with a row step of 130 px, rows
                // 0 to 10 span 1300 px, so on an 800 px screen they are drawn as 0 to 800 and 800
                // to 1300.
                if ((vl.endY - vl.startY) * (nodeSize + marginY) < maxHeight) {
                    linePath.rewind();
                    // A vertical segment at column c runs through the center of the cells drawn
                    // for depth c + 1, the children's column, from the top of row startY to the
                    // top of row endY.
                    linePath.moveTo(vl.startX * (nodeSize + marginX) + center, borderMargin + vl.startY * (nodeSize + marginY));
                    linePath.lineTo(vl.endX * (nodeSize + marginX) + center, borderMargin + vl.endY * (nodeSize + marginY));
                    canvas.drawPath(linePath, linePaint);
                } else {
                    int from = vl.startY * (nodeSize + marginY);
                    int end = vl.endY * (nodeSize + marginY);
                    while (from < end) {
                        int to = (from + maxHeight > end) ? end : from + maxHeight;
                        linePath.rewind();
                        linePath.moveTo(vl.startX * (nodeSize + marginX) + center, borderMargin + from);
                        linePath.lineTo(vl.endX * (nodeSize + marginX) + center, borderMargin + to);
                        canvas.drawPath(linePath, linePaint);
                        from = to;
                    }
                }
            }
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            for(GridSegment hl : horizontalLines) {
                if ((hl.endX - hl.startX) * (nodeSize + marginX) < maxWidth) {
                    linePath.rewind();
                    // A horizontal segment runs at the center of its row, from the left edge of
                    // the parent's cell to the left edge of the children's column. As the canvas
                    // lies under the nodes, only the part in the margin shows.
                    linePath.moveTo(borderMargin + hl.startX * (nodeSize + marginX), hl.startY * (nodeSize + marginY) + center);
                    linePath.lineTo(borderMargin + hl.endX * (nodeSize + marginX), hl.endY * (nodeSize + marginY) + center);
                    canvas.drawPath(linePath, linePaint);
                } else {
                    int from = hl.startX * (nodeSize + marginX);
                    int end = hl.endX * (nodeSize + marginX);
                    while (from < end) {
                        int to = (from + maxWidth > end) ? end : from + maxWidth;
                        linePath.rewind();
                        linePath.moveTo(borderMargin + from, hl.startY * (nodeSize + marginY) + center);
                        linePath.lineTo(borderMargin + to, hl.endY * (nodeSize + marginY) + center);
                        canvas.drawPath(linePath, linePaint);
                        from = to;
                    }
                }
            }
            super.onDraw(canvas);
        }
    }

    /**
     * A line in grid units: x counts columns and y counts rows.
     */
    private class GridSegment {
        public int startX;
        public int startY;
        public int endX;
        public int endY;
        public GridSegment(int x1, int y1, int x2, int y2) {
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
        }
    }

    // Assigns column and row to the node and its subtree; returns the number of rows the subtree uses.
    private int layoutNode(int nodeSeq, int level, int top)
    {
        // Children are stacked one below another starting at the parent's own row, so the first
        // child shares its parent's row.
        int height = top;
        ArrayList<Integer> children = childrenMap.get(nodeSeq);
        DeptNode node = items.get(nodeSeq);
        node.setDepth(level);
        node.setRow(top);
        if (children != null)
        {
            int left = level + 1;
            for (int child: children) {
                int txtHeight = layoutNode(child, left, height);
                height += txtHeight;
            }
        }
        height -= top;
        // A leaf still takes one row. Example: root with leaf A and node B holding two leaves
        // gives A row 0, B rows 1 to 2, root returns 3.
        return (height == 0) ? 1 : height;
    }

    private void setLevelDrawables()
    {
        textLevelDrawables[0] = R.drawable.dept_text_level_0;
        textLevelDrawables[1] = R.drawable.dept_text_level_1;
        textLevelDrawables[2] = R.drawable.dept_text_level_2;
        textLevelDrawables[3] = R.drawable.dept_text_level_3;
        textLevelDrawables[4] = R.drawable.dept_text_level_4;
        textLevelDrawables[5] = R.drawable.dept_text_level_5;

        levelBackgrounds[0] = R.drawable.dept_level0;
        levelBackgrounds[1] = R.drawable.dept_level1;
        levelBackgrounds[2] = R.drawable.dept_level2;
        levelBackgrounds[3] = R.drawable.dept_level3;
        levelBackgrounds[4] = R.drawable.dept_level4;
        levelBackgrounds[5] = R.drawable.dept_level5;
    }

    /**
     * Clears the marks of the whole subtree, also below a child that was not selected itself.
     * Each child's group is found by the tag render gave it.
     */
    private void deselectChildren(int deptSeq) {
        if ( !childrenMap.containsKey(deptSeq) )
            return;
        for(int childSeq: childrenMap.get(deptSeq)) {
            DeptNode child = items.get(childSeq);
            if ( selected.contains(child) ) {
                selected.remove(child);
                // findViewWithTag compares tags with equals, so the tag render set from
                // node.getId() must equal the Integer seq for this lookup to find the group.
                ViewGroup group = findViewWithTag(childSeq);
                View view = group.findViewById(R.id.selected_bg);
                view.setVisibility(View.GONE);
            }
            deselectChildren(childSeq);
        }
    }

    /**
     * Marks every unselected descendant with a fade-in, also below a child that was selected
     * already.
     */
    private void selectChildren(int deptSeq) {
        if ( !childrenMap.containsKey(deptSeq) )
            return;
        for(int childSeq: childrenMap.get(deptSeq)) {
            if ( !selected.contains(items.get(childSeq)) ) {
                selected.add(items.get(childSeq));
                ViewGroup group = findViewWithTag(childSeq);
                View view = group.findViewById(R.id.selected_bg);
                // Starts transparent and fades in to full opacity.
                view.setAlpha( 0.f );
                view.animate().alpha(1).start();
                view.setVisibility(View.VISIBLE);
            }
            selectChildren(childSeq);
        }
    }

    private View.OnClickListener nodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped view is the Button or the check image, whose parent group carries the seq
            // as its tag.
            ViewGroup group = (ViewGroup) view.getParent();
            Integer deptSeq = Integer.parseInt(group.getTag().toString());
            // In select mode a tap on a node ticks it, adds it and every descendant, and reports
            // the full list.
            if ( selectable ) {
                View tick = group.findViewById(R.id.selected_bg);
                tick.setAlpha( 0.f );
                tick.animate().alpha(1).start();
                tick.setVisibility(View.VISIBLE);
                selected.add(items.get(deptSeq));
                selectChildren(deptSeq);
                listener.onSelectionChanged(selected);
            } else
                listener.onNodeClick(deptSeq);
        }
    };

    private View.OnClickListener checkClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup group = (ViewGroup) view.getParent();
            Integer deptSeq = Integer.parseInt(group.getTag().toString());
            // The check image lies over the node at the same size, so in select mode a tap on a
            // ticked node lands here and clears the node and its subtree.
            view.setVisibility(View.GONE);
            selected.remove(items.get(deptSeq));
            deselectChildren(deptSeq);
            listener.onSelectionChanged(selected);
        }
    };

    public void render(Context context)
    {
        int key = 0;
        // Only the first department under parent 0 is laid out as the root; childrenMap must have
        // key 0.
        int rootSeq = childrenMap.get(key).get(0);
        layoutNode(rootSeq, 1, 0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nodeSize, nodeSize);
        horizontalLines.clear();
        verticalLines.clear();
        // Rebuilds from scratch. The line canvas is added first, so it is drawn under the node
        // groups added after it.
        removeAllViews();

        LineCanvas lineCanvas = new LineCanvas(context);
        addView(lineCanvas);

        // Insets that center the tick image within the node square.
        int tickLeft = (nodeSize - tickWidth) / 2;
        int tickTop = (nodeSize - tickHeight) / 2;

        int right = 0;
        int bottom = 0;
        // One pass per parent key: a horizontal leg from the parent into the children's column,
        // and a vertical line across the children's rows.
        Iterator iterator = childrenMap.keySet().iterator();
        while (iterator.hasNext())
        {
            int level = (Integer)iterator.next();
            int column;
            if (level != 0)
            {
                // The key is a parent seq, though it is named level.
                DeptNode parent = (DeptNode)items.get(level);
                column = parent.getDepth();
                GridSegment leg = new GridSegment(column - 1, parent.getRow(), column, parent.getRow());
                horizontalLines.add(leg);
            } else {
                // Top-level departments hang from key 0, which has no node, so no leg is drawn and
                // their vertical line uses column 0, the center of depth 1.
                column = 0;
            }
            ArrayList<Integer> children = (ArrayList)childrenMap.get(level);
            int top = 0;
            int bottom1 = 0;
            for (int index = 0; index < children.size(); index++)
            {
                DeptNode node = (DeptNode)items.get(children.get(index));
                int row = node.getRow();
                if (index == 0) {
                    top = row;
                    bottom1 = row;
                }
                FrameLayout group = new FrameLayout(context);
                group.setClipChildren(false);

                Button txtNode = new Button(context);
                txtNode.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                txtNode.setGravity(Gravity.CENTER);
                txtNode.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)nodeTextSize);
                txtNode.setSingleLine(false);
                txtNode.setEllipsize(TextUtils.TruncateAt.END);
                txtNode.setLines(3);
                txtNode.setIncludeFontPadding(true);
                txtNode.setMaxLines(3);
                txtNode.setPadding(nodePadding, nodePadding, nodePadding, nodePadding);

                // Level colours cycle by (column - 1) modulo AppConfig.LEVEL_COLOR_COUNT. If that is 6,
                // column 7 reuses the colours of column 1.
                txtNode.setTextColor(ContextCompat.getColorStateList(context,
                        textLevelDrawables[((node.getDepth() - 1) % AppConfig.LEVEL_COLOR_COUNT)]));
                txtNode.setBackgroundResource(levelBackgrounds[((node.getDepth() - 1) % AppConfig.LEVEL_COLOR_COUNT)]);
                txtNode.setText(node.getName());
                txtNode.setOnClickListener(nodeClickListener);
                // Depth 1 is the leftmost column at x = borderMargin, and row 0 is at y =
                // borderMargin.
                group.setX((node.getDepth() - 1) * (nodeSize + marginX) + borderMargin);
                group.setY(node.getRow() * (nodeSize + marginY) + borderMargin);
                group.addView(txtNode, lp);
                // The tag carries the seq that the click listeners and subtree walks read back.
                group.setTag(node.getId());
                if ( selectable ) {
                    ImageView checkView = new ImageView(context);
                    checkView.setId(R.id.selected_bg);
                    checkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    checkView.setPadding(tickLeft, tickTop, tickLeft, tickTop);
                    group.addView(checkView, lp);
                    checkView.setImageResource(R.drawable.icon_photo_check);
                    checkView.setBackgroundResource(R.drawable.dept_tick_bg);
                    // Added after the button and given elevation nodePadding, the check stacks
                    // over the node.
                    checkView.setElevation(nodePadding);
                    checkView.setOnClickListener(checkClickListener);
                    // Visible only for nodes in selected, which at first holds the selectedDepts
                    // passed in.
                    checkView.setVisibility(selected.contains(node) ? View.VISIBLE : View.GONE);
                }
                addView(group, lp);
                if (node.getDepth() > right) {
                    right = node.getDepth();
                }

                if (row > bottom) {
                    bottom = row;
                }
                if (bottom1 < row) {
                    bottom1 = row;
                }
                if (top > row) {
                    top = row;
                }
            }
            // Children on a single row need no vertical line.
            if (bottom1 != top)
            {
                GridSegment verticalLine = new GridSegment(column, top, column, bottom1);
                verticalLines.add(verticalLine);
            }
        }
        // right is the deepest column and bottom the last row. Example: nodeSize 100, marginX 40,
        // borderMargin 20 and right 3 give 300 + 80 + 40 = 420 px wide; bottom 2 with marginY 30
        // gives 300 + 60 + 40 = 400 px high.
        int width = nodeSize * right + marginX * (right - 1) + borderMargin * 2;
        int height = nodeSize * (bottom + 1) + marginY * bottom + borderMargin * 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        setMinimumWidth(width);
        setMinimumHeight(height);
        setLayoutParams(params);
        // The line canvas gets the same size so lines can reach every cell, then it is redrawn.
        lineCanvas.setLayoutParams(params);
        lineCanvas.redraw();
    }
}
