/*
 * A text view that reports after each layout whether its text overflows maxLines, and that handles
 * taps on ClickableSpans itself through its own touch listener. Links respond only after
 * setSpannable has supplied the Spannable that is hit-tested; until then touches are passed on
 * untouched.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class YlwEllipsizedTextView extends androidx.appcompat.widget.AppCompatTextView implements View.OnTouchListener {

    private ViewMoreVisibilityListener viewMoreListener;
    private Spannable spannable;

    public YlwEllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(this);
    }

    public YlwEllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public YlwEllipsizedTextView(Context context) {
        super(context);
        this.setOnTouchListener(this);
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);
        // True when there are more lines than maxLines, or when the last line is ellipsized. With
        // maxLines 3, five lines gives true, three lines with an ellipsis on the last gives true,
        // and two lines gives false. The listener is called on every layout pass, even when the
        // value has not changed.
        boolean lineZeroVisible = false;

        Layout layout = this.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines >= this.getMaxLines()) {
                if (lines > this.getMaxLines() || layout.getEllipsisCount(lines-1) > 0) {
                    lineZeroVisible = true;
                }
            }
        }
        if (viewMoreListener != null) {
            viewMoreListener.onVisibilityChanged(lineZeroVisible);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        ClickableSpan[] link;

        if (!(view instanceof TextView) || spannable == null) {
            return false;
        }

        TextView widget = (TextView) view;

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Maps the touch into text-layout coordinates by removing padding and adding the
            // current scroll.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only spans covering the touched character count; if several overlap, the first one
            // returned wins.
            link = spannable.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // DOWN highlights the span's range and UP fires its click; returning true consumes
                // both, so the view's own handling does not also run.
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(spannable, spannable.getSpanStart(link[0]),
                            spannable.getSpanEnd(link[0]));
                }

                return true;
            } else {
                // A touch off any link clears the highlight and falls through to false, so the
                // view handles it as usual.
                Selection.removeSelection(spannable);
            }

        }

        return false;
    }

    public void setSpannable(Spannable spannable) {
        this.spannable = spannable;
        setText(spannable);
    }

    public void setViewMoreVisibilityInterface(ViewMoreVisibilityListener viewMoreListener) {
        // Only the first listener is kept; later calls are ignored.
        if (this.viewMoreListener == null) {
            this.viewMoreListener = viewMoreListener;
        }
    }

    public interface ViewMoreVisibilityListener {
        void onVisibilityChanged(boolean isZeroLinesVisible);
    }
}
