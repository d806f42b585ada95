/*
 * Common contract for detectors that feed touch events to a DragListener.
 */
package kr.co.lanleto.companity.photoview.e;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    boolean isDragging();

    void setListener(DragListener listener);

}
