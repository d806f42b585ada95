package kr.co.lanleto.companity.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import kr.co.lanleto.companity.photoview.e.DragListener;
import kr.co.lanleto.companity.photoview.e.GestureDetector;
import kr.co.lanleto.companity.photoview.e.GestureDetectorFactory;

/**
 * ImageView whose picture can be pinched to zoom and dragged while zooming is on, as it is by
 * default. The first gesture takes the picture over as its scale type shows it; setting a scale
 * type again shows it that way again.
 */
public class PhotoView extends ImageView {

    private final Attacher attacher = new Attacher();

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Attacher getIPhotoViewImplementation() {
        return attacher;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return attacher.zoomable ? attacher.detector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /**
     * Turns the gestures into changes of the image matrix.
     */
    public class Attacher implements DragListener {

        private final GestureDetector detector = GestureDetectorFactory.create(getContext(), this);
        private final Matrix matrix = new Matrix();
        private boolean zoomable = true;

        public void setZoomable(boolean zoomable) {
            this.zoomable = zoomable;
        }

        @Override
        public void onDrag(float dx, float dy) {
            // While two fingers pinch, the scale alone moves the picture.
            if (detector.isScaling()) {
                return;
            }
            takeOver();
            matrix.postTranslate(dx, dy);
            setImageMatrix(matrix);
        }

        @Override
        public void onFling(float startX, float startY, float velocityX, float velocityY) {
        }

        @Override
        public void onScale(float scaleFactor, float focusX, float focusY) {
            takeOver();
            matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            setImageMatrix(matrix);
        }

        private void takeOver() {
            if (getScaleType() != ScaleType.MATRIX) {
                matrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
            }
        }
    }
}
