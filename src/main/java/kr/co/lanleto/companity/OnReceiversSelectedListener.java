/*
 * Copies the people picked in the receiver group screen into the create fragment's receiver list,
 * then refreshes the fragment's receiver label.
 */
package kr.co.lanleto.companity;

import java.util.ArrayList;

import kr.co.lanleto.companity.model.FeedbackItem;

class OnReceiversSelectedListener implements ReceiverGroupFragment.SelectionListener {

    final ReceiverSelectClickListener clickListener;

    OnReceiversSelectedListener(ReceiverSelectClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onSelected(ArrayList<FeedbackItem> receivers) {
        // Clearing first makes each pick replace the earlier selection rather than add to it.
        clickListener.fragment.receivers.clear();
        clickListener.fragment.receivers.addAll(receivers);
        clickListener.fragment.updateReceiverLabel();
    }

}
