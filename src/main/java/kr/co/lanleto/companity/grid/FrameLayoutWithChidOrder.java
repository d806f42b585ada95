/*
 * A FrameLayout that draws its children in reverse order, so the first-added child is drawn last
 * and appears above later ones. Each constructor turns on custom drawing order, without which
 * getChildDrawingOrder is not consulted.
 */
package kr.co.lanleto.companity.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutWithChidOrder extends FrameLayout {

    public FrameLayoutWithChidOrder(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public FrameLayoutWithChidOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public FrameLayoutWithChidOrder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setChildrenDrawingOrderEnabled(true);
    }

    // Children are drawn in reverse order, so the first child ends up on top.
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // For 3 children, drawing steps 0, 1 and 2 map to child indices 2, 1 and 0.
        return childCount - 1 - i;
    }
}
