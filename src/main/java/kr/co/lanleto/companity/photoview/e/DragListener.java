/*
 * Callbacks for drag steps, flings and scale changes from a gesture detector.
 */
package kr.co.lanleto.companity.photoview.e;

public interface DragListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
