/*
 * A DrawerLayout whose drawers may span the full layout width. onMeasure requires exact sizes,
 * measures content children at the full size minus their margins, and measures drawer children
 * from their own layout params with no space kept free beside them; any other child throws. Touch
 * interception that ends in ArrayIndexOutOfBoundsException inside DrawerLayout is reported as not
 * intercepted. The helper methods classify children by layout_gravity resolved for the layout
 * direction.
 */
package kr.co.lanleto.companity.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class FullWidthDrawerLayout extends DrawerLayout
{
    public FullWidthDrawerLayout(Context context)
    {
        super(context);
    }

    public FullWidthDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FullWidthDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When the base class throws ArrayIndexOutOfBoundsException, the event is treated as not
        // intercepted and goes on to the children instead of crashing.
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            return false;
        }
    }

    // drawer 레이아웃 전체 넓이
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // Both dimensions must be EXACTLY, for example match_parent inside a parent of known size;
        // otherwise measurement stops with an exception.
        if (widthMode != View.MeasureSpec.EXACTLY || heightMode != View.MeasureSpec.EXACTLY)
            throw new IllegalArgumentException("DrawerLayout must be measured with MeasureSpec.EXACTLY.");

        setMeasuredDimension(widthSize, heightSize);

        // Gravity value for each drawer we've seen. Only one of each permitted.
        int foundDrawers = 0;
        // Stays 0, so the drawer width spec subtracts only the drawer's own margins: with a
        // 1080-pixel width, zero margins and a match_parent width, the drawer measures 1080 pixels
        // wide.
        int leftDrawerMargin = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            final View child = getChildAt(i);

            // GONE children take no part in measurement and are not checked for gravity.
            if (child.getVisibility() == GONE)
                continue;

            DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) child.getLayoutParams();

            if (isContentView(child))
            {
                // Content views get measured at exactly the layout's size.
                final int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, View.MeasureSpec.EXACTLY);
                final int contentHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, View.MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            }
            else if (isDrawerView(child))
            {
                final int childGravity = getChildAbsoluteGravity(child) & Gravity.HORIZONTAL_GRAVITY_MASK;

                // foundDrawers keeps the horizontal gravity bits of the drawers measured so far; a
                // drawer whose bits overlap them throws.
                if ((foundDrawers & childGravity) != 0)
                {
                    throw new IllegalStateException("Child drawer has absolute gravity " + gravityToString(childGravity) + " but this already has a " + "drawer view along that edge");
                }
                foundDrawers |= childGravity;

                final int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + leftDrawerMargin + lp.rightMargin, lp.width);
                final int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(drawerWidthSpec, drawerHeightSpec);
            }
            else
            {
                throw new IllegalStateException("Child " + child + " at index " + i + " does not have a valid layout_gravity - must be Gravity.LEFT, " + "Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }

    static String gravityToString(int gravity)
    {
        // LEFT is tested before RIGHT, and a value matching neither is printed in hex.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT)
        {
            return "LEFT";
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
        {
            return "RIGHT";
        }
        return Integer.toHexString(gravity);
    }

    boolean isContentView(View child)
    {
        // NO_GRAVITY marks the main content child.
        return ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    boolean isDrawerView(View child)
    {
        final int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
        // START and END are turned into LEFT or RIGHT for the child's layout direction, so a START
        // drawer in a right-to-left layout counts as RIGHT.
        final int absGravity = Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection());
        return (absGravity & (Gravity.LEFT | Gravity.RIGHT)) != 0;
    }

    int getChildAbsoluteGravity(View child)
    {
        final int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection());
    }
}
