/*
 * Signs in through SignInTest.openMainScreen, taps the drawer's logout view and checks three
 * effects. MainActivity must finish and start Login, the server's session store must be empty, and
 * the sessionInfo JSON cache must be gone.
 */
package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;

/** The drawer's Logout tells the server, drops the session and returns to Login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    @Test
    public void drawerLogoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity main = SignInTest.openMainScreen("leesy", "lee1234");
        // Sign-in opened exactly one session, so an empty store afterwards shows that the logout
        // reached the server.
        assertEquals(1, erp.server.store.sessions.size());

        main.findViewById(R.id.logout).performClick();

        // The finish comes asynchronously, so it is polled for with waitFor.
        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(erp.server.store.sessions.isEmpty());
        assertNull(AppUtils.readJsonCache("sessionInfo", main));
    }
}
