/*
 * Handles taps on the editor's receiver entry by choosing a picker from what the editor has
 * already selected. With no departments and no users selected, it adds a mode chooser whose answer
 * comes back through ReceiverTypeDialogListener to one of the two open methods. With departments
 * selected it reopens the department picker, and with only users selected it reopens the member
 * picker. The department picker is an activity whose result reaches the editor's onActivityResult
 * under request code 81. The member picker is a fragment added on top that reports through
 * ReceiverSelectionListener.
 */
package kr.co.lanleto.companity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import kr.co.lanleto.companity.org.WindowUtils;
import kr.co.lanleto.companity.org.map.DepartmentSelectActivity;

class ReceiverGroupClickListener implements View.OnClickListener {

    /**
     * The editor whose paper and selection lists are read and written here; the two listener
     * classes reach the editor back through this field.
     */
    final ReceiverPaperFragment fragment;

    ReceiverGroupClickListener(ReceiverPaperFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Sends the current department list as the "selectedDepts" extra so the picker opens with it.
     * The activity is started from the fragment, so its result goes to
     * ReceiverPaperFragment.onActivityResult, where code 81 replaces both selectedUsers and
     * selectedDepts.
     */
    final void openDepartmentSelect() {
        Intent intent;
        intent = new Intent(fragment.getActivity(), DepartmentSelectActivity.class);
        intent.putExtra("selectedDepts", fragment.selectedDepts);
        fragment.startActivityForResult(intent, 81);
    }

    final void openReceiverSelect() {
        // Adds nothing when the fragment now in R.id.addcreate is already a member picker.
        if (!(fragment.getFragmentManager().findFragmentById(R.id.addcreate) instanceof ReceiverGroupFragment)) {

            final ReceiverGroupFragment receiverGroupFragment = new ReceiverGroupFragment();
            Bundle groupOptions = new Bundle();
            // The paper's creator is passed as "userId" to the picker.
            groupOptions.putString("userId", fragment.paper.getCreatedBy());
            receiverGroupFragment.setArguments(groupOptions);

            // Existing receivers are handed over only when there are any, so an empty selection
            // opens the picker with nothing preselected.
            if (fragment.selectedUsers.size() > 0) {
                receiverGroupFragment.setSelectedMembers(fragment.selectedUsers);
            }

            receiverGroupFragment.setSelectionListener(
                    new ReceiverSelectionListener(ReceiverGroupClickListener.this));

            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.animator.slide_from_bottom,
                    R.animator.push_to_bottom,
                    R.animator.slide_from_bottom,
                    R.animator.push_to_bottom);

            // Added rather than replaced, into the editor's own container, so the editor stays
            // underneath and shows again when the picker goes.
            transaction.add(fragment.getId(), receiverGroupFragment);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed first so it does not cover the panel or picker opened below.
        WindowUtils.hideKeyboardFromFocus(fragment.getActivity());

        // With nothing selected yet the user first picks a mode; once a mode has produced a
        // selection, later taps go straight back to that picker.
        if(fragment.selectedDepts.size() == 0 && fragment.selectedUsers.size() == 0){

            // Adds no mode chooser when the fragment now in R.id.addcreate is already one.
            if (!(fragment.getFragmentManager().findFragmentById(R.id.addcreate) instanceof ReceiverModeFragment)) {

                final ReceiverModeFragment receiverModeFragment = new ReceiverModeFragment();

                receiverModeFragment.setListener(new ReceiverTypeDialogListener(ReceiverGroupClickListener.this));

                FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.animator.slide_from_bottom,
                        R.animator.push_to_bottom,
                        R.animator.slide_from_bottom,
                        R.animator.push_to_bottom);

                transaction.add(fragment.getId(), receiverModeFragment);
                transaction.commit();
            }

        }else if(fragment.selectedDepts.size() > 0){

            openDepartmentSelect();

        }else if(fragment.selectedUsers.size() > 0){

            openReceiverSelect();
        }
    }
}
