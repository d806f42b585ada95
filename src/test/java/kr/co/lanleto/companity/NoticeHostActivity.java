package kr.co.lanleto.companity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

/** Test host for the editors: the main screen's drawer_layout with its addcreate container. */
public class NoticeHostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.GreenTheme);
        super.onCreate(savedInstanceState);
        DrawerLayout drawer = new DrawerLayout(this);
        drawer.setId(R.id.drawer_layout);
        FrameLayout addcreate = new FrameLayout(this);
        addcreate.setId(R.id.addcreate);
        drawer.addView(addcreate, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(drawer);
    }
}
