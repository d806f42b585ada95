/*
 * Exercises UISettingActivity as it is reached from MainActivity's drawer after signing in as
 * parkmj. Helpers open the screen, wait out the tap debounce, pick an option from a setting's
 * dialog, prepare a fingerprint-capable device, and follow the self-restart that a text size or
 * colour change causes. The tests cover these points: text size and theme surviving restarts, and
 * the pattern and fingerprint toggles updating the server and preferences. They also cover the
 * fingerprint row hidden with nothing enrolled, the about page and logout, and the lock screen on
 * resume when AppConfig.relockRequired is set.
 */
package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.fingerprint.FingerprintAuthenticator;
import app.login.LoginManager;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.WebViewFragmentTest;
import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.q0.AppConfig;
import stub.keystore.AndroidKeyStoreStandIn;

/** The settings screen as a signed-in user uses it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UISettingActivityTest {
    /**
     * Supplies erp.server, whose user and policy records the toggle test edits and reads.
     */
    @Rule
    public final ErpServerRule erp = new ErpServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * AppConfig.relockRequired is static and the last test sets it, so it is cleared after every
     * test.
     */
    @After
    public void tearDown() {
        AppConfig.relockRequired = false;
    }

    /**
     * Signs in with LoginManager directly and returns its result string, "success" or "failure" in
     * the asserts below. The type is passed on as given; the test uses "3" with a pattern and "5"
     * with the fingerprint public key.
     */
    private String login(String password, String type) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        new LoginManager(app, new LoginManager.LoginCallback() {
            public void onPolicyMessage(String message) { }
            public void onLoginResult(String r, DataSetContainer.DataSet d, String a, String b, String c) { result.set(r); }
            public void onPolicyResult(boolean isSuccess, DataSetContainer.DataSet dataSet) { }
            public void onLoginCheckResult(boolean s, DataSetContainer.DataSet d, boolean a, boolean b, boolean c, long t, int i) { }
            public void onPasswordChanged(boolean isSuccess, String message) { }
        }).requestLogin("parkmj", password, type);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Signs in from the launcher as parkmj and taps the drawer's settings button: the settings screen it starts. */
    private ActivityController<UISettingActivity> openFromDrawer() throws Exception {
        MainActivity main = SignInTest.openMainScreen("parkmj", "park1234");
        WebViewFragmentTest.openMenu(main);
        main.findViewById(R.id.settingBtn).performClick();
        // The settings button starts an activity, so the recorded intent is built into a fresh
        // controller.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UISettingActivity.class.getName(), next.getComponent().getClassName());
        // Returned without setup so that callers choose how far to drive the lifecycle, as the
        // resume test does with pause.
        return Robolectric.buildActivity(UISettingActivity.class, next);
    }

    private UISettingActivity open() throws Exception {
        UISettingActivity activity = openFromDrawer().setup().get();
        // taps within 200 ms of the last one are ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Opens the row's option dialog, taps the option with that label and closes the dialog. */
    private void choose(UISettingActivity activity, int row, String label) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup list = dialog.findViewById(R.id.settings_list);
        // Options sit at even child indexes, the odd children being skipped, and an option's label
        // is its last child.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            ViewGroup option = (ViewGroup) list.getChildAt(i);
            if (((TextView) option.getChildAt(option.getChildCount() - 1)).getText().toString().equals(label))
                option.performClick();
        }
        // Dismissing and idling lets the choice's effects, such as the restart, run before the
        // caller checks them.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A secure device with a fingerprint sensor and the given number of enrolled fingerprints. */
    private void fingerprintDevice(int enrolled) {
        // The fingerprint row needs a secure keyguard, the hardware feature, a detected sensor and
        // the USE_FINGERPRINT permission; enrolled sets how many fingerprints the sensor reports.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(enrolled);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * A text size or colour change finishes the activity and starts it again; the new instance is
     * built from that intent so that it reads the saved choice.
     */
    private UISettingActivity restarted(UISettingActivity activity) {
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UISettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UISettingActivity.class, next).setup().get();
    }

    @Test
    public void chosenTextSizeAndColourThemeShowAfterTheRestart() throws Exception {
        UISettingActivity activity = open();
        // The theme colour is read through the theme_color attribute before and after the colour
        // change.
        assertEquals(0xFF2E7D32, AppUtils.resolveAttribute2(activity, R.attr.theme_color));

        choose(activity, R.id.uisetting_textsize, activity.getString(R.string.textsize_big));
        activity = restarted(activity);
        assertEquals("Big", ((TextView) activity.findViewById(R.id.uisetting_textSize_value)).getText().toString());

        // Another second passes so the colour row's tap is not dropped by the debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        choose(activity, R.id.uisetting_colorset, activity.getString(R.string.colorset_text_blue));
        activity = restarted(activity);
        assertEquals(0xFF1565C0, AppUtils.resolveAttribute2(activity, R.attr.theme_color));
        // The text size chosen earlier survives the second restart.
        assertEquals("Big", ((TextView) activity.findViewById(R.id.uisetting_textSize_value)).getText().toString());
    }

    @Test
    public void patternAndFingerprintTogglesReachTheServerAndStick() throws Exception {
        // The user's pattern and the Pattern policy are set on the server so that the pattern
        // toggle starts selected; AndroidKeyStoreStandIn.install provides the key store that the
        // fingerprint key needs.
        Map<String, String> user = erp.server.store.userByLoginId("parkmj");
        user.put("PatternPassword", "14789");
        erp.server.store.policies.get(user.get("UserSeq")).put("Pattern", "Y");
        fingerprintDevice(1);
        AndroidKeyStoreStandIn.install();

        UISettingActivity activity = open();
        View pattern = activity.findViewById(R.id.ui_setting_lock_pattern_togglebutton);
        View bio = activity.findViewById(R.id.ui_setting_lock_bio_togglebutton);
        assertTrue(pattern.isSelected());
        assertFalse(bio.isSelected());
        pattern.performClick();
        bio.performClick();
        // Both toggles reach the server asynchronously; the wait ends once the pattern is off and
        // IsBioEnabled is "1".
        waitFor(() -> !pattern.isSelected() && new PrefStore(app).getString("IsBioEnabled", "0").equals("1"));

        // Turning the pattern off removed it from the server, so signing in with it now fails.
        assertNull(user.get("PatternPassword"));
        assertEquals("failure", login("14789", "3"));
        // A FingerprintAuthenticator on the YLW_KEY alias yields the public key that now signs in
        // with type "5".
        FingerprintAuthenticator keys = new FingerprintAuthenticator(app, "YLW_KEY");
        keys.initKeyStore();
        assertEquals("success", login(keys.getPublicKey2(), "5"));
        // A fresh screen reads both states back, showing that the change stuck.
        activity = open();
        assertFalse(activity.findViewById(R.id.ui_setting_lock_pattern_togglebutton).isSelected());
        assertTrue(activity.findViewById(R.id.ui_setting_lock_bio_togglebutton).isSelected());
    }

    @Test
    public void fingerprintLockIsNotOfferedWithoutAnEnrolledFingerprint() throws Exception {
        fingerprintDevice(0);

        UISettingActivity activity = open();
        // With no enrolled fingerprint, the whole fingerprint row is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.uisetting_biolock).getVisibility());
    }

    @Test
    public void aboutShowsTheVersionAndLogoutReturnsToLogin() throws Exception {
        UISettingActivity activity = open();

        activity.findViewById(R.id.uisetting_aboutksystem_mobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = activity.findViewById(R.id.aboutksystem_text_versionnumber);
        // The version line formats vtext with "1.0", and the back button returns to the settings
        // content.
        assertEquals(activity.getString(R.string.vtext, "1.0"), version.getText().toString());
        activity.findViewById(R.id.aboutKsystem_backbtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingContentscroll).getVisibility());

        // The back tap came just before, so time is advanced past the debounce before the logout
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.uisetting_logout).performClick();
        UISettingActivity settings = activity;
        waitFor(settings::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Login is started with FLAG_ACTIVITY_CLEAR_TASK, and the stored login_id is cleared to
        // empty.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", new PrefStore(app).getString("login_id", ""));
    }

    @Test
    public void returningAfterTheTimeoutOpensTheLockScreen() throws Exception {
        // Pausing before the flag is set plays the part of leaving the app, so resume is what
        // finds the flag.
        ActivityController<UISettingActivity> controller = openFromDrawer().setup().pause();
        UISettingActivity activity = controller.get();
        AppConfig.relockRequired = true;

        controller.resume();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), next.getComponent().getClassName());
        // The lock screen is started with relock true, the extra that AutoLogoutTest shows hands
        // on to Login.
        assertTrue(next.getBooleanExtra("relock", false));
    }
}
