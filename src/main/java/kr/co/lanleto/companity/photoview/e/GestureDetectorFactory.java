/*
 * Picks a detector by SDK level: DragDetector below ECLAIR, MultiPointerDragDetector below FROYO,
 * otherwise ScaleDragDetector, and attaches the listener before returning it.
 */
package kr.co.lanleto.companity.photoview.e;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {

    public static GestureDetector create(Context context, DragListener listener) {
        GestureDetector detector;

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
            detector = new DragDetector(context);
        } else if (sdkVersion < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerDragDetector(context);
        } else {
            detector = new ScaleDragDetector(context);
        }

        detector.setListener(listener);
        return detector;
    }
}
