/*
 * Shows an about screen with a back button and the app's version name read from the package
 * manager. Pressing back removes this fragment in a fragment transaction and makes the hosting
 * activity's settings header and settings scroll view visible again, so the host activity must
 * contain views with those ids.
 */
package kr.co.lanleto.companity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kr.co.lanleto.companity.R;

public class AboutFragment extends Fragment {

    private View rootview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootview = inflater.inflate(R.layout.aboutksystem_layout, container, false);

        Button back_btn = (Button)rootview.findViewById(R.id.aboutKsystem_backbtn);
        TextView versionNumbertext = (TextView)rootview.findViewById(R.id.aboutksystem_text_versionnumber);
        // Stays null when the package lookup throws, and that null is then passed as the format
        // argument.
        String versionname = null;
        try {
            versionname = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // getString with an argument formats the vtext resource, inserting the version name.
        versionNumbertext.setText(getResources().getString(R.string.vtext, versionname));

        // Closes this fragment and shows the settings content again.
        back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(AboutFragment.this);
                // commit only schedules the removal, so the settings views below are made visible
                // before the fragment is actually gone.
                transaction.commit();
                // getActivity() must be non-null when this runs; both lookups assume the activity
                // holds these ids.
                RelativeLayout headerlayout = (RelativeLayout)getActivity().findViewById(R.id.settingheader);
                headerlayout.setVisibility(View.VISIBLE);
                ScrollView scrollview = (ScrollView)getActivity().findViewById(R.id.settingContentscroll);
                scrollview.setVisibility(View.VISIBLE);
            }
        });

        return rootview;
    }
}
