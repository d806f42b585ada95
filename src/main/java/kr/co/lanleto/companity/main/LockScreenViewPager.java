/*
 * A ViewPager whose paging can be switched off as a whole and limited per swipe direction.
 * Interception and touch handling reach ViewPager only while pagingEnabled is true. Because it
 * starts false, nothing pages until setPagingEnabled(true) is called or a touch is released.
 * During a move, a gesture heading in a disabled direction turns paging off again.
 */
package kr.co.lanleto.companity.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockScreenViewPager extends ViewPager {

    static {
        String[] modes = {"Password","Pattern","Bio"};
    }
    /**
     * Starts false, so the first gesture is not handled by ViewPager.
     */
    private boolean pagingEnabled = false;
    float lastTouchX;
    /**
     * Both direction flags default to false, which blocks moves either way until the setters
     * enable them.
     */
    private boolean leftToRightSwipeEnabled;
    private boolean rightToLeftSwipeEnabled;

    public LockScreenViewPager(Context context) {
        super(context);
    }

    public LockScreenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainViewPagerMode(String mode) {}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    // Blocks paging for a gesture moving in a disabled swipe direction; paging is re-enabled on release.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded only on down and not updated during the move, so the direction is
                // always measured from where the finger first touched.
                lastTouchX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                setPagingEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger that went down at 200 and is now at 150 gives -50, a right-to-left
                // swipe; exactly 0 disables neither direction.
                if (!rightToLeftSwipeEnabled && ev.getX() - lastTouchX < 0) {
                    setPagingEnabled(false);
                }
                if (!leftToRightSwipeEnabled && ev.getX() - lastTouchX > 0) {
                    setPagingEnabled(false);
                }
                break;
        }
        return pagingEnabled && super.onTouchEvent(ev);
    }

    public void setIsLeftToRightSwipeEnabled(boolean isLeftToRightSwipeEnabled) {
        leftToRightSwipeEnabled = isLeftToRightSwipeEnabled;
    }

    public void setIsRightToLeftSwipeEnabled(boolean isRightToLeftSwipeEnabled) {
        rightToLeftSwipeEnabled = isRightToLeftSwipeEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
