/*
 * Holds the sign-in path that other tests reuse. signInFromLauncher builds LockScreenActivity as
 * the launcher does, follows the Login intent it starts, types the id and password and taps login.
 * openMainScreen then waits for Login to finish and builds the MainActivity it started. The tests
 * cover the signed-in main screen, the server's error message in a dialog for a wrong password,
 * and the hand-off to PasswordChangeActivity once the company's password validity period is set.
 */
package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dataset2.PrefStore;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;

/** From the launcher, the login screen signs a user in and the main screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    /** Launches the app as the launcher does and signs in on the login screen it hands on to. */
    static Login signInFromLauncher(String id, String password) {
        // The lock screen must start Login next; building Login from that exact intent keeps any
        // extras the lock screen put on it.
        Activity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        ((EditText) login.findViewById(R.id.login_id_edit)).setText(id);
        ((EditText) login.findViewById(R.id.login_pw_edit)).setText(password);
        // The click only starts the server request, and callers wait for its outcome themselves.
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Signs in and opens the main screen that Login starts. */
    public static MainActivity openMainScreen(String id, String password) throws Exception {
        Login login = signInFromLauncher(id, password);
        // Login finishes once sign-in completes, so this polls before reading the activity it
        // started.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the returned main screen has its views filled
        // in.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void goodPasswordOpensMainScreenWithTheUsersName() throws Exception {
        MainActivity main = openMainScreen("kimjh", "kim1234");

        // IsLoggedIn is stored as the string "1"; "0" is only the default when it is unset.
        assertEquals("1", new PrefStore(main).getString("IsLoggedIn", "0"));
        assertEquals("김지훈", ((TextView) main.findViewById(R.id.menu_toolbar_username)).getText().toString());
        assertEquals("경영지원본부", ((TextView) main.findViewById(R.id.department_name_txt)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Login login = signInFromLauncher("kimjh", "wrong");

        // The error is shown in a dialog whose dialogContents view holds the server's message, and
        // Login stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialogContents);
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", message.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void lapsedPasswordOpensPasswordChange() throws Exception {
        // A 90-day validity period makes this user's password count as lapsed, so Login starts the
        // password change screen but does not finish.
        erp.server.store.company.put("PwdValidDay", "90");
        Login login = signInFromLauncher("choiyj", "choi1234");

        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PasswordChangeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(login.isFinishing());
    }
}
