/*
 * An edit text that, when Back is released, drops its own focus and tells an optional listener
 * before the input method handles the key. The event is still passed to super, so normal Back
 * handling, such as hiding the keyboard, continues.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class NoticeEditText extends androidx.appcompat.widget.AppCompatEditText {

    private BackPressListener backPressListener;

    public NoticeEditText(Context context) {
        super(context);
    }

    public NoticeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoticeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {

        // Only ACTION_UP is matched, so one Back press fires the listener once rather than on both
        // down and up.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            clearFocus();
            if (backPressListener != null) {
                backPressListener.onBackPressed();
            }
        }
        return super.dispatchKeyEventPreIme(keyEvent);
    }

    public interface BackPressListener {
        void onBackPressed();
    }

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }
}
