/*
 * Routes the mode chooser's answer: group mode opens the department picker activity, otherwise the
 * member picker fragment opens.
 */
package kr.co.lanleto.companity;

class ReceiverTypeDialogListener implements ReceiverModeFragment.ModeListener {

    final ReceiverGroupClickListener clickListener;

    ReceiverTypeDialogListener(ReceiverGroupClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onModeSelected(boolean isGroupMode) {
        if (isGroupMode) {
            clickListener.openDepartmentSelect();
        } else {
            clickListener.openReceiverSelect();
        }
    }
}
