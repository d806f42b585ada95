/*
 * A FrameLayout whose translation is set as a fraction of its own width or height, for sliding it
 * in or out.
 */
package kr.co.lanleto.companity.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingFragFrameLayout extends FrameLayout
{
    public SlidingFragFrameLayout(Context context)
    {
        super(context);
    }

    public SlidingFragFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SlidingFragFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setXFraction(float fraction)
    {
        final int width = getWidth();
        // Before layout the width is 0, so the screen width is used instead: fraction 0.5 on a
        // 1080-pixel screen shifts it 540 pixels, and negative fractions shift it left.
        setTranslationX((width == 0 ? getResources().getDisplayMetrics().widthPixels : width) * fraction);
    }

    public void setYFraction(float fraction)
    {
        final int height = getHeight();
        setTranslationY((height == 0 ? getResources().getDisplayMetrics().heightPixels : height) * fraction);
    }
}
