package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;
import kr.co.lanleto.companity.main.SignInTest;

/**
 * What the notice tests share: the stand-in server, and a user signed in from the launcher whose
 * main screen shows the news feed (the drawer's Community).
 */
class NoticeTestSupport extends ErpServerRule {
    private final String loginId;
    private final String password;
    MainActivity main;

    /** The stand-in only; the test signs in itself. */
    NoticeTestSupport() {
        this(null, null);
    }

    /** The stand-in, and this user signed in on the news feed before each test. */
    NoticeTestSupport(String loginId, String password) {
        this.loginId = loginId;
        this.password = password;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        if (loginId != null)
            signIn(loginId, password);
    }

    /** Signs in from the launcher and opens the drawer's Community: the news feed. */
    void signIn(String loginId, String password) throws Exception {
        main = SignInTest.openMainScreen(loginId, password);
        main.findViewById(R.id.communityBtn).performClick();
        idle();
    }

    /** The fragment shown in the main screen's addcreate container. */
    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.addcreate);
    }

    /** The feed's list, once it shows a row whose text is text. */
    RecyclerView feedWith(String text) throws InterruptedException {
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        waitFor(() -> feedRow(feed, text) != null);
        return feed;
    }

    /** The feed row whose text is text, or null. */
    static View feedRow(RecyclerView feed, String text) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView content = feed.getChildAt(i).findViewById(R.id.textContent);
            if (content != null && text.equals(content.getText().toString()))
                return feed.getChildAt(i);
        }
        return null;
    }

    /** The feed's write button for a notice: the editor it shows. */
    Fragment openNoticeEditor() {
        main.findViewById(R.id.noticeFab).performClick();
        idle();
        return shown();
    }

    /** Stops the main screen (so its feed stops listening for paper broadcasts) and the server. */
    @Override
    protected void after() {
        if (main != null)
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        super.after();
    }

    static void idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The screen the app started for a result, answered as that screen would answer. */
    void answer(Class<? extends Activity> expected, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** The message shown last, and its OK/Confirm button pressed. */
    static String confirmLatestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.dialogContents)).getText().toString();
        View yes = dialog.findViewById(R.id.yesBtn) != null ? dialog.findViewById(R.id.yesBtn) : dialog.findViewById(R.id.okBtn);
        yes.performClick();
        idle();
        return text;
    }
}
