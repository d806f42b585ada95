package kr.co.lanleto.companity;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.login.MobileQuery;
import app.login.MobileQueryTest;
import app.session.UserValues;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/** What the editor tests share: a logged-in session against the stand-in server, and the user's taps on the pickers. */
public class EditorTestSupport {

    /** A plain host for an editor: the drawer and the addcreate container the editors use, as the main screen has them. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.GreenTheme);
            super.onCreate(savedInstanceState);
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.setId(R.id.drawer_layout);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.addcreate);
            drawer.addView(container, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(drawer);
        }

        /** Opens an editor as the feed's write button does. */
        public void open(Fragment editor) {
            Bundle args = new Bundle();
            args.putBoolean("createMode", true);
            editor.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.addcreate, editor).commitNow();
        }
    }

    /** Points the app at the server and logs leesy in, as the login screen does. */
    public static void logIn(ErpServer server) throws InterruptedException {
        PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
        prefs.putString("ServerUrl", server.url());
        prefs.putString("FileServiceUrl", server.url());
        AtomicReference<DataSetContainer.DataSet> result = new AtomicReference<>();
        new MobileQuery(RuntimeEnvironment.getApplication(), (dataSet, key, action) -> result.set(dataSet), 1, null)
                .sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList("leesy", "lee1234", "1", "device-1")), false);
        MobileQueryTest.waitFor(() -> result.get() != null);
        new UserValues(result.get());
        AppConstants.companySeq = String.valueOf(UserValues.companySeq);
        AppConstants.empSeq = String.valueOf(UserValues.empSeq);
    }

    /** Taps day `day` of the month `monthsAhead` after the current one in the open calendar. */
    public static void pickDay(View root, int monthsAhead, int day) {
        ViewPager pager = root.findViewById(R.id.calendar_viewpager);
        RecyclerView page = pager.findViewWithTag(pager.getCurrentItem() + monthsAhead);
        // The first cell showing `day` at or after the first of the month (earlier cells belong to the previous month).
        boolean inMonth = false;
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView cell = (TextView) page.getChildAt(i);
            inMonth |= cell.getText().toString().equals("1");
            if (inMonth && cell.getText().toString().equals(String.valueOf(day))) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** Sets the time in the time picker that is showing and presses its OK button. */
    public static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The text of the message box that is showing. */
    public static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialogContents)).getText().toString();
    }

    /** Presses the confirm (yes) button of the message box that is showing. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
    }
}
