package kr.co.lanleto.companity.photoview;

import android.view.MotionEvent;

/**
 * Pointer helpers for the photoview gesture detectors.
 */
public class MotionEventCompat {

    /**
     * Index of the pointer that a ACTION_POINTER_DOWN/UP action refers to.
     */
    public static int getActionIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
