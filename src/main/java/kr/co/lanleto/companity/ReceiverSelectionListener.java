/*
 * Receives the member picker's choice: selectedUsers in the editor is replaced, not merged, and
 * the receiver names are redrawn from it.
 */
package kr.co.lanleto.companity;

import java.util.ArrayList;

import kr.co.lanleto.companity.model.FeedbackItem;

class ReceiverSelectionListener implements ReceiverGroupFragment.SelectionListener {

    final ReceiverGroupClickListener clickListener;

    ReceiverSelectionListener(ReceiverGroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onSelected(ArrayList<FeedbackItem> users) {
        clickListener.fragment.selectedUsers.clear();
        clickListener.fragment.selectedUsers.addAll(users);
        clickListener.fragment.updateReceiverNames();
    }
}
