/*
 * Handles clicks on the create fragment's receiver label and opens the matching selector, reading
 * and writing the fragment's receivers and departments lists directly. With nothing chosen it
 * shows a mode chooser, which reports back through OnConfirmResultListener. Once picks exist, it
 * reopens whichever selector produced them.
 */
package kr.co.lanleto.companity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import kr.co.lanleto.companity.q0.AppConstants;
import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.map.DepartmentSelectActivity;

class ReceiverSelectClickListener implements View.OnClickListener {

    final PaperCreateFragment fragment;

    ReceiverSelectClickListener(PaperCreateFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts the department screen with the current departments preselected; its result comes back
     * to the fragment's onActivityResult as request 81.
     */
    final void openDeptSelector() {
        Intent intent = new Intent(fragment.getActivity(), DepartmentSelectActivity.class);
        intent.putExtra("selectedDepts", fragment.departments);
        fragment.startActivityForResult(intent, 81);
    }

    /**
     * Adds the receiver group screen over the fragment's container with the current receivers
     * preselected, unless that screen is already showing. Picks return through
     * OnReceiversSelectedListener.
     */
    final void openReceiverSelector() {
        if (fragment.getFragmentManager().findFragmentById(R.id.addcreate) instanceof ReceiverGroupFragment)
            return;
        ReceiverGroupFragment receiverFragment = new ReceiverGroupFragment();
        Bundle args = new Bundle();
        args.putString("userId", AppConstants.empSeq);
        receiverFragment.setArguments(args);
        if (fragment.receivers.size() > 0)
            receiverFragment.setSelectedMembers(fragment.receivers);
        receiverFragment.setSelectionListener(new OnReceiversSelectedListener(this));
        FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
        transaction.add(fragment.getId(), receiverFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        WindowUtils.hideKeyboardFromFocus(fragment.getActivity());
        // Departments take priority: if any exist the department screen reopens, otherwise the
        // receiver screen does.
        if (fragment.departments.size() == 0 && fragment.receivers.size() == 0) {
            // Skips adding a second mode chooser when one is already in the container.
            if (fragment.getFragmentManager().findFragmentById(R.id.addcreate) instanceof ReceiverModeFragment)
                return;

            ReceiverModeFragment modeFragment = new ReceiverModeFragment();
            modeFragment.setListener(new OnConfirmResultListener(this));
            FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_bottom, R.animator.push_to_bottom, R.animator.slide_from_bottom, R.animator.push_to_bottom);
            transaction.add(fragment.getId(), modeFragment);
            transaction.commit();
        } else if (fragment.departments.size() > 0) {
            openDeptSelector();
        } else if (fragment.receivers.size() > 0) {
            openReceiverSelector();
        }
    }
}
