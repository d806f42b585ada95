package kr.co.lanleto.companity;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The LinearLayoutManager of the remark lists and of a vote option's attachment strip; callers
 * set the orientation themselves.
 */
public class CustomLinearlayoutManager extends LinearLayoutManager {

    public CustomLinearlayoutManager(Context context) {
        super(context);
    }
}
