/*
 * Scroller that ignores any duration it is asked for: both startScroll overloads pass its own 400
 * ms to Scroller. CalendarFragment puts it into its ViewPager so each page turn takes the same
 * time.
 */
package kr.co.lanleto.companity.calendar;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
    private int duration = 400;
    public FixedDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
