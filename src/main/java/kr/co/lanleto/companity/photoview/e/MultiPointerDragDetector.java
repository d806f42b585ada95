/*
 * Extends DragDetector so drags follow one chosen pointer when several fingers are down. Before
 * each event is handed to the base class, the active pointer id is updated: the first pointer on
 * ACTION_DOWN, none after ACTION_UP or ACTION_CANCEL, and another pointer when the active one
 * lifts. The id is turned into activePointerIndex, which the getActiveX/getActiveY overrides use.
 */
package kr.co.lanleto.companity.photoview.e;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import kr.co.lanleto.companity.photoview.MotionEventCompat;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerDragDetector extends DragDetector {

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int activePointerIndex = 0;

    public MultiPointerDragDetector(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Masking strips the pointer index from the action so ACTION_POINTER_UP matches for any
        // pointer.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev.getAction());
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // The active pointer went up; continue with the other one
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                    lastX = ev.getX(newPointerIndex);
                    lastY = ev.getY(newPointerIndex);
                }
                break;
        }

        // With no active pointer, the lookup falls back to pointer id 0; findPointerIndex gives -1
        // when the id is not in the event.
        activePointerIndex = ev.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
        return super.onTouchEvent(ev);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        // If reading at activePointerIndex throws, for example for an index of -1, the primary
        // pointer's coordinate is used instead.
        try {
            return ev.getX(activePointerIndex);
        } catch (Exception e) {
            return ev.getX();
        }
    }

    @Override
    float getActiveY(MotionEvent ev) {
        try {
            return ev.getY(activePointerIndex);
        } catch (Exception e) {
            return ev.getY();
        }
    }
}
