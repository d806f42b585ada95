/*
 * A plain view that calls an optional PlayingListener on every change in its window's visibility.
 * The new visibility value is not passed along, so the listener has to read the state it needs
 * itself.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VisibilityView extends View {

    PlayingListener playingListener;

    public VisibilityView(Context context) {
        super(context);
    }

    public VisibilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisibilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VisibilityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The listener runs after super, so the view has already recorded the change when it is
        // called.
        if (playingListener != null) {
            playingListener.onPlayingChanged();
        }
    }

    public void setPlayingListener(PlayingListener playingListener) {
        this.playingListener = playingListener;
    }

    public interface PlayingListener {
        void onPlayingChanged();
    }
}
