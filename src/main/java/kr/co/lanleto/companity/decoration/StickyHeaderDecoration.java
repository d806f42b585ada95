/*
 * Draws a sticky section header over the top of a RecyclerView that uses a LinearLayoutManager. On
 * every onDrawOver pass it asks the adapter callbacks for the header that belongs to the first
 * visible item, inflates and binds a fresh view, then measures and lays it out at the top-left. It
 * then checks which child sits under the header's bottom edge. If that child is itself a header,
 * the current header is drawn shifted up so the incoming one appears to push it out; otherwise it
 * is drawn in place.
 */
package kr.co.lanleto.companity.decoration;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Callbacks the decoration needs from the adapter: map an item position to its header
     * position, give that header's layout and bind it, and tell whether a position is a header.
     */
    public interface StickyHeaderAdapter {
        int getHeaderLayoutId(int headerPosition);
        void bindHeaderView(View view, int headerPosition);
        int getHeaderPositionForItem(int itemPosition);
        boolean isHeader(int position);
    }

    /**
     * Set once in the constructor; the RecyclerView argument is not kept.
     */
    private StickyHeaderAdapter headerAdapter;

    public StickyHeaderDecoration(RecyclerView recyclerView, StickyHeaderAdapter stickyHeaderAdapter) {
        headerAdapter = stickyHeaderAdapter;
    }

    private View inflateHeaderView(int position, RecyclerView recyclerView) {
        int headerPosition = headerAdapter.getHeaderPositionForItem(position);
        int layoutId = headerAdapter.getHeaderLayoutId(headerPosition);
        // Inflating against the RecyclerView with attachToRoot false gives the view layout params,
        // which measureAndLayoutHeader reads, without adding it as a child; a new view is inflated
        // and bound on each draw pass.
        View header = LayoutInflater.from(recyclerView.getContext()).inflate(layoutId, recyclerView, false);
        headerAdapter.bindHeaderView(header, headerPosition);
        return header;
    }

    // Returns the child that spans the given y coordinate, or null if none does.
    private View findHeaderChildAt(RecyclerView recyclerView, int y0) {
        View childInContact = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Top is inclusive and bottom exclusive, so for y0 = 48 a child spanning 0..48 is
            // skipped and one spanning 48..96 is returned.
            if (child.getBottom() > y0) {
                if (child.getTop() <= y0) {
                    childInContact = child;
                    break;
                }
            }
        }
        return childInContact;
    }

    private void drawHeader(Canvas c, View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    // Draws the header shifted up so the next header pushes it out of view.
    private void drawHeaderWithPush(Canvas c, View header, View nextHeader) {
        c.save();
        // With a 48px header and the next header's top at 30, the header is drawn at -18, so its
        // bottom meets the next header's top.
        c.translate(0, nextHeader.getTop() - header.getHeight());
        header.draw(c);
        c.restore();
    }

    /**
     * Width is fixed to the parent width and height left unspecified, padding is subtracted
     * through getChildMeasureSpec with the header's own layout params, and the view is laid out at
     * (0,0), which both draw methods rely on.
     */
    private void measureAndLayoutHeader(ViewGroup parent, View header) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                header.getLayoutParams().width);

        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        // The cast requires a LinearLayoutManager or subclass; any other layout manager throws
        // ClassCastException here.
        int firstChildPosition = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // NO_POSITION is returned when no item is visible, for example on an empty list, so
        // nothing is drawn.
        if (firstChildPosition == RecyclerView.NO_POSITION) {
            return;
        }
        View headerView = inflateHeaderView(firstChildPosition, parent);
        measureAndLayoutHeader(parent, headerView);

        // Probes at the header's laid-out bottom, which equals its measured height because layout
        // starts at 0.
        View childInContact = findHeaderChildAt(parent, headerView.getBottom());

        // No child covers that y when the visible content ends above the header's bottom.
        if (childInContact == null) {
            return;
        }

        // Only a header child pushes the current header up; an ordinary item leaves it pinned at
        // the top.
        if (headerAdapter.isHeader(parent.getChildAdapterPosition(childInContact))) {
            drawHeaderWithPush(canvas, headerView, childInContact);
        } else {
            drawHeader(canvas, headerView);
        }
    }
}
