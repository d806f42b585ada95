package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dataset2.PrefStore;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;
import stub.erp.ErpServer;

/** J3: the drawer's Logout tells the server, drops the session and returns to Login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        server = ErpServer.start();
        new PrefStore(RuntimeEnvironment.getApplication()).putString("ServerUrl", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void drawerLogoutEndsTheSessionAndReturnsToLogin() throws Exception {
        MainActivity main = SignInTest.openMainScreen("leesy", "lee1234");
        assertEquals(1, server.store.sessions.size());

        main.findViewById(R.id.logout).performClick();

        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(server.store.sessions.isEmpty());
        assertNull(AppUtils.readJsonCache("sessionInfo", main));
    }
}
