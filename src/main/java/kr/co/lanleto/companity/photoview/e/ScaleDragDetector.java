/*
 * Feeds each touch event to a platform ScaleGestureDetector and then to the inherited
 * multi-pointer drag handling. A pinch reports its scale factor and focus point to the same
 * listener that drags use, and isScaling tells whether a pinch is in progress.
 */
package kr.co.lanleto.companity.photoview.e;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Multi-pointer drag detection plus pinch scaling, reported through DragListener.onScale.
 */
public class ScaleDragDetector extends MultiPointerDragDetector {

    private final ScaleGestureDetector scaleDetector;

    public ScaleDragDetector(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, so 1.1 means the span grew
                // by ten percent since the last call.
                listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pinch detector sees every event first, so an onScale call comes before the drag
        // handling of that same event.
        scaleDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
