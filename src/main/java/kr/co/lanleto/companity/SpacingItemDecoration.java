package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    /**
     * Creates an ItemDecoration which gives equal spacing between all items of the view.
     * @param spacing The spacing of the decoration, in pixels
     */
    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Creates an ItemDecoration which gives equal spacing between all items of the view.
     * @param context The current application context
     * @param spacingID The ID of the resource from which to get the spacing. Note that if your
     *                  spacing is 16dp, you should provide it in the res/dimens.xml as 16dp, and
     *                  the framework will handle calculating the pixels for you.
     */
    public SpacingItemDecoration(Context context, int spacingID) {
        this(context.getResources().getDimensionPixelSize(spacingID));
    }

    @Override
    public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The same inset on all four sides, so neighbours end up 2 × spacing apart while the outer
        // edges get 1 ×. With 8 px that means 16 px between items and 8 px at the edges. Set after
        // super, so it overwrites whatever super produced.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
