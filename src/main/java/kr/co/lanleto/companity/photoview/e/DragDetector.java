/*
 * Turns a touch stream into drag deltas and an optional fling for a DragListener, reading
 * coordinates through the overridable getActiveX/getActiveY so MultiPointerDragDetector can choose
 * the pointer. ACTION_DOWN starts a VelocityTracker and records the start point, ACTION_MOVE
 * reports deltas only once the touch slop is crossed, ACTION_UP turns the tracked velocity into
 * onFling, and ACTION_CANCEL just drops the tracker. setListener must be called before a drag
 * starts, since onDrag and onFling are called without a null check.
 */
package kr.co.lanleto.companity.photoview.e;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class DragDetector implements GestureDetector {

    protected DragListener listener;
    private boolean dragging;
    /**
     * Hold the down point until the slop is crossed, then the last reported position;
     * MultiPointerDragDetector resets them when the active pointer changes.
     */
    float lastX;
    float lastY;
    final float touchSlop;
    final float minimumFlingVelocity;

    /**
     * Lives from ACTION_DOWN until ACTION_UP or ACTION_CANCEL recycles it and sets it to null.
     */
    private VelocityTracker velocityTracker;

    public DragDetector(Context context) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        minimumFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        touchSlop = viewConfiguration.getScaledTouchSlop();
    }

    @Override
    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    @Override
    public boolean isDragging() {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(event);
                }

                lastX = getActiveX(event);
                lastY = getActiveY(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(event);
                final float y = getActiveY(event);
                final float dx = x - lastX;
                final float dy = y - lastY;

                // Distance is measured from the down point because lastX/lastY are not advanced
                // before dragging; with touchSlop 8, dx 6 and dy 8 give 10, so the drag starts and
                // that whole delta is reported.
                if (!dragging) {
                    // Use Pythagoras to see if drag length reaches the
                    // touch slop
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                // After the drag starts, lastX/lastY advance on every move, so each later delta is
                // the step since the previous event, and only these moves are added to the
                // tracker.
                if (dragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(event);
                    }

                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (dragging && null != velocityTracker) {
                    lastX = getActiveX(event);
                    lastY = getActiveY(event);

                    // Velocity tracker
                    velocityTracker.addMovement(event);
                    // Units of 1000 give velocities in pixels per second, the same units as
                    // minimumFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();

                    // If the velocity reaches minVelocity, perform a fling
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumFlingVelocity) {
                        listener.onFling(lastX, lastY, -vX, -vY);
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }
        // Returns true for every action, including ones no case matches.
        return true;
    }

    /**
     * Hooks that read the primary pointer here and are overridden to read the active pointer.
     */
    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }
}
