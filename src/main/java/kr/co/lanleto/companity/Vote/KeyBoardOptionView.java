/*
 * Shows a row of attachment buttons inflated from keyboard_attach_options, and passes each button
 * press to a KeyboardOptionEvents listener. Each click checks for the listener when the click
 * happens, so setKeyboardOptionEventsInterface works whenever it is called, and clicks with no
 * listener do nothing. The schedule button is hidden in init. Callers can reach it through
 * getScheduleAttachBtn, and its callback has an empty default. In edit mode no click listeners are
 * attached.
 */
package kr.co.lanleto.companity.Vote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.LinearLayoutCompat;

import kr.co.lanleto.companity.R;

public class KeyBoardOptionView extends LinearLayoutCompat {
    private KeyboardOptionEvents keyboardOptionEvents;

    public KeyBoardOptionView(Context context) {
        super(context);
        init(context);
    }

    public KeyBoardOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyBoardOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context context) {
        String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)context
                .getSystemService(inflaterService);
        li.inflate(R.layout.keyboard_attach_options, this, true);
        // Hidden before the edit-mode check, so it is hidden in the layout editor too.
        findViewById(R.id.opt_schedule_attach).setVisibility(GONE);
        // Listeners are skipped in the layout editor. Each one checks keyboardOptionEvents when
        // clicked, not when bound.
        if (!isInEditMode()) {
            findViewById(R.id.opt_img_attach).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardOptionEvents != null) {
                        keyboardOptionEvents.onImageAttach();
                    }
                }
            });

            findViewById(R.id.opt_vdo_attach).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardOptionEvents != null) {
                        keyboardOptionEvents.onVideoAttach();
                    }
                }
            });

            findViewById(R.id.opt_weburl_attach).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardOptionEvents != null) {
                        keyboardOptionEvents.onUrlAttach();
                    }
                }
            });

            findViewById(R.id.opt_place_attach).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardOptionEvents != null) {
                        keyboardOptionEvents.onMapAttach();
                    }
                }
            });

            findViewById(R.id.opt_schedule_attach).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keyboardOptionEvents != null) {
                        keyboardOptionEvents.onScheduleAttach();
                    }
                }
            });
        }
    }

    /**
     * Each getter looks up its button by id on every call rather than keeping a field.
     */
    public ImageButton getImgAttachBtn() {
        return findViewById(R.id.opt_img_attach);
    }

    public KeyboardOptionEvents getKeyboardOptionEventsInterface() {
        return keyboardOptionEvents;
    }

    public ImageButton getMapAttachBtn() {
        return findViewById(R.id.opt_place_attach);
    }

    public ImageButton getUrlAttachBtn() {
        return findViewById(R.id.opt_weburl_attach);
    }

    public ImageButton getVdoAttachBtn() {
        return findViewById(R.id.opt_vdo_attach);
    }

    public ImageButton getScheduleAttachBtn() {
        return findViewById(R.id.opt_schedule_attach);
    }

    /**
     * Can be set or replaced at any time, because every click handler reads the field when the
     * click happens.
     */
    public void setKeyboardOptionEventsInterface(KeyboardOptionEvents keyboardOptionEventsInterface) {
        this.keyboardOptionEvents = keyboardOptionEventsInterface;
    }

    public interface KeyboardOptionEvents {
        void onMapAttach();

        void onUrlAttach();

        void onImageAttach();

        void onVideoAttach();

        // Only the notice editors show the schedule button, so only they handle it.
        default void onScheduleAttach() {
        }
    }
}
