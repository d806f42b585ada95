/*
 * A RecyclerView whose onTouchEvent always returns false, and which caps its measured height by
 * default. While hasMaxHeight is true (the initial value), the parent's height spec is replaced by
 * an AT_MOST spec of the vote_main_max_height dimension.
 */
package kr.co.lanleto.companity.Vote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.lanleto.companity.R;

public class VoteRecyclerView extends RecyclerView {
    private boolean hasMaxHeight = true;

    public VoteRecyclerView(Context context) {
        super(context);
    }

    public VoteRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoteRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Touches are not handled by this list.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // For example, with a 300 px cap, content that is 500 px tall is measured at 300 px, and
        // content that is 120 px tall stays 120 px.
        super.onMeasure(widthSpec, hasMaxHeight ? View.MeasureSpec.makeMeasureSpec((int)getResources().getDimension(R.dimen.vote_main_max_height), View.MeasureSpec.AT_MOST) : heightSpec);
    }

    /**
     * Applies at the next measure pass. This setter does not request a new layout itself.
     */
    public void setHasMaxHeight(boolean hasMaxHeight) {
        this.hasMaxHeight = hasMaxHeight;
    }
}
