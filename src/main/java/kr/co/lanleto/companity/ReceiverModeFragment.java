/*
 * Lets the user pick one of two receiver modes, a department chart or a user list. The choice is
 * reported through ModeListener, then the fragment fades and removes itself with a slide
 * animation. The close button removes it without reporting a choice.
 */
package kr.co.lanleto.companity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ReceiverModeFragment extends Fragment implements BackPressHandler, View.OnClickListener {

    public interface ModeListener {
        /**
         * departMode is true for the department chart and false for the user list.
         */
        void onModeSelected(boolean departMode);
    }

    private ModeListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receiver_mode, container, false);
        view.findViewById(R.id.close_fragment).setOnClickListener(this);
        view.findViewById(R.id.userList).setOnClickListener(this);
        view.findViewById(R.id.deptChart).setOnClickListener(this);
        return view;
    }

    public void setListener(ModeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onBackPressed() {

        //알파값 변경
        getView().animate().alpha(0f).start();

        // 에니메이션 주기
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_from_bottom
                , R.animator.push_to_bottom
                , R.animator.slide_from_bottom
                , R.animator.push_to_bottom);
        transaction.remove(this);
        transaction.commit();

        return true;
    }

    @Override
    public void onClick(View v) {
        // The close case only breaks, so it reaches onBackPressed without calling the listener.
        // Unknown ids return before closing.
        switch (v.getId()){
            case R.id.close_fragment:
                break;
            case R.id.deptChart:
                listener.onModeSelected(true);
                break;
            case R.id.userList:
                listener.onModeSelected(false);
                break;
            default:
                return;
        }

        // 처리한 모든 경우 프레그먼트를 종료함.
        onBackPressed();
    }
}
