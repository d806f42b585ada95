/*
 * Passes the receiver mode chooser's answer on: department mode opens the department selector, and
 * any other answer opens the individual receiver selector.
 */
package kr.co.lanleto.companity;

class OnConfirmResultListener implements ReceiverModeFragment.ModeListener {

    final ReceiverSelectClickListener clickListener;

    OnConfirmResultListener(ReceiverSelectClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onModeSelected(boolean deptMode) {
        if (deptMode) {
            clickListener.openDeptSelector();
        } else {
            clickListener.openReceiverSelector();
        }
    }

}
