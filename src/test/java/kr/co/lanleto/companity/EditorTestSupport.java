package kr.co.lanleto.companity;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.util.List;
import java.util.ArrayList;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.IntentFilter;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.dataset2.PrefStore;
import stub.erp.ErpServer;

/** What the editor tests share: the app started and signed in, the feed's write button, the user's taps on the pickers. */
public class EditorTestSupport {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static ActivityController<? extends Activity> shown;

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        shown = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        return shown.get();
    }

    /** Stops the main screen, so its feed lets go of the app-wide broadcast receivers before the next test. */
    public static void closeApp() {
        shown.pause().stop();
    }

    /** Opens each activity that the shown one starts while it finishes, as the system would. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
            activity = start(next);
        return activity;
    }

    /** Starts the app from its launcher activity, signs leesy in on the login screen and opens Community from the drawer. */
    public static MainActivity startApp(ErpServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PrefStore(app).putString("ServerUrl", server.url());
        new PrefStore(app).putString("FileServiceUrl", server.url());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = follow(start(launcher));
        ((EditText) login.findViewById(R.id.login_id_edit)).setText("leesy");
        ((EditText) login.findViewById(R.id.login_pw_edit)).setText("lee1234");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        MainActivity main = (MainActivity) follow(login);
        main.findViewById(R.id.communityBtn).performClick();
        idle();
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        waitFor(() -> feed.findViewHolderForAdapterPosition(1) != null);
        return main;
    }

    /** Opens an editor with the feed's write button (fabId: R.id.scheduleFab or R.id.voteFab) and returns its view. */
    public static View write(MainActivity main, int fabId) {
        main.findViewById(R.id.menu_fab).performClick();
        idle();
        main.findViewById(fabId).performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.addcreate).getView();
    }

    /** The text of the paper at the top of the feed. */
    public static String topOfFeed(MainActivity main) {
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        idle();
        return ((TextView) feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textContent)).getText().toString();
    }

    /** Opens the paper at the top of the feed and returns its detail screen's view. */
    public static View openTopOfFeed(MainActivity main) throws InterruptedException {
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        feed.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.addcreate).getView();
    }

    /** Taps day `day` of the month `monthsAhead` after the one the open calendar shows. */
    public static void pickDay(View root, int monthsAhead, int day) {
        ViewPager pager = root.findViewById(R.id.calendar_viewpager);
        RecyclerView page = pager.findViewWithTag(pager.getCurrentItem() + monthsAhead);
        // Cells before the month's "1" belong to the previous month.
        boolean inMonth = false;
        for (int i = 0; i < page.getChildCount(); i++) {
            TextView cell = (TextView) page.getChildAt(i);
            inMonth |= cell.getText().toString().equals("1");
            if (inMonth && cell.getText().toString().equals(String.valueOf(day))) {
                cell.performClick();
                idle();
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
        idle();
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

    /** The stand-in server, the app started and signed in, and an editor opened with the feed's write button (fabId); the "paper.broadcast"s it sends are kept. */
    public static class Editor extends ErpServerRule {
        private final int fabId;
        public MainActivity main;
        public View root;
        public final List<Intent> broadcasts = new ArrayList<>();
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };

        public Editor(int fabId) {
            this.fabId = fabId;
        }

        @Override
        protected void before() throws Throwable {
            super.before();
            main = startApp(server);
            LocalBroadcastManager.getInstance(main).registerReceiver(receiver, new IntentFilter("paper.broadcast"));
            root = write(main, fabId);
        }

        @Override
        protected void after() {
            LocalBroadcastManager.getInstance(main).unregisterReceiver(receiver);
            closeApp();
            super.after();
        }
    }
}
