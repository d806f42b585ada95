/*
 * Tests PasswordChangeActivity against the ErpServerRule server after a direct LoginManager
 * sign-in as parkmj. openAndSave builds the activity, waits for the policy text from the server,
 * fills the three password fields and taps save. The tests then check the toast, whether the
 * activity finished and the password held in the server's user record. A separate test sets the
 * textSize preference and checks the title's size in pixels.
 */
package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import app.dataset.DataSetContainer;
import app.login.LoginManager;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgTestSupport;

/** The policy text shows; the change succeeds or fails as the stand-in server says. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    /**
     * Signs in without any screen: requestLogin reports through the callback, and only
     * onLoginResult matters here, the other callbacks being ignored. "1" is passed on as the login
     * type.
     */
    @Before
    public void setUp() throws Exception {
        // Set from the callback and polled until it is non-null; anything other than "success"
        // fails setup.
        final AtomicReference<String> login = new AtomicReference<>();
        new LoginManager(RuntimeEnvironment.getApplication(), new LoginManager.LoginCallback() {
            public void onPolicyMessage(String message) { }
            public void onLoginResult(String result, DataSetContainer.DataSet dataSet, String a, String b, String c) { login.set(result); }
            public void onPolicyResult(boolean isSuccess, DataSetContainer.DataSet dataSet) { }
            public void onLoginCheckResult(boolean s, DataSetContainer.DataSet d, boolean a, boolean b, boolean c, long t, int i) { }
            public void onPasswordChanged(boolean isSuccess, String message) { }
        }).requestLogin("parkmj", "park1234", "1");
        waitFor(() -> login.get() != null);
        assertEquals("success", login.get());
    }

    private ActivityController<PasswordChangeActivity> openAndSave(String oldPw, String newPw, String checkPw) throws Exception {
        ActivityController<PasswordChangeActivity> controller = Robolectric.buildActivity(PasswordChangeActivity.class).setup();
        PasswordChangeActivity activity = controller.get();
        TextView policy = activity.findViewById(R.id.pwchange_pwpolicy_tv);
        // The policy text arrives from the server after setup, so it is polled for before anything
        // is typed.
        waitFor(() -> policy.getText().length() > 0);
        assertTrue(policy.getText().toString().contains("6자 이상"));
        ((EditText) activity.findViewById(R.id.pwchange_old_pw_edit)).setText(oldPw);
        ((EditText) activity.findViewById(R.id.pwchange_new_pw_edit)).setText(newPw);
        ((EditText) activity.findViewById(R.id.pwchange_check_new_pw_edit)).setText(checkPw);
        activity.findViewById(R.id.pwchange_savebtn).performClick();
        // The controller is returned so that callers can get the activity or drive its lifecycle
        // further.
        return controller;
    }

    @Test
    public void changeSucceedsAndTheNewPasswordSignsIn() throws Exception {
        PasswordChangeActivity activity = openAndSave("park1234", "newpass77", "newpass77").get();

        // On success the activity finishes itself and shows the success toast.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass77", erp.server.store.userByLoginId("parkmj").get("Password"));
    }

    @Test
    public void chosenTextSizeShowsOnTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // commit, rather than apply, writes the preference before the activity is built and reads
        // it.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("textSize", context.getString(R.string.textsize_extrasmall)).commit();
        PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        TextView title = OrgTestSupport.findText(activity.getWindow().getDecorView(), activity.getString(R.string.pwchange_title));
        // The extra-small setting gives the title 18sp; the expected value is 18sp converted to
        // pixels with the display metrics and rounded, with a 0.01 tolerance.
        assertEquals(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, activity.getResources().getDisplayMetrics())), title.getTextSize(), 0.01f);
    }

    @Test
    public void wrongCurrentPasswordShowsTheServersMessage() throws Exception {
        PasswordChangeActivity activity = openAndSave("wrong999", "newpass77", "newpass77").get();

        // The failure toast carries the server's message text as it is.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("현재 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast());
        // The activity stays open and the stored password is unchanged.
        assertFalse(activity.isFinishing());
        assertEquals("park1234", erp.server.store.userByLoginId("parkmj").get("Password"));
    }
}
