/*
 * Signs in and checks how the navigation drawer and the back key work on the main screen. The
 * drawer is opened through the web fragment and must close when Community is picked, which swaps
 * the news-feed container to the feed. It must then reopen from the feed's menu button and from
 * the contacts screen's menu button. Finally, two back presses must exit, with the first one only
 * showing the exit toast. Each drawer change is followed by settle, because under Robolectric the
 * slide only finishes when the looper is advanced and computeScroll is called by hand.
 */
package kr.co.lanleto.companity;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import java.util.concurrent.TimeUnit;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import kr.co.lanleto.companity.main.SignInTest;

/**
 * The drawer opens from the web screen, Community opens the feed and closes it, the feed's and the contacts'
 * menu buttons open it again, double back exits.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The server rule wraps each test, so the sign-in and the screens' queries get answers.
     */
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    /** Lets the drawer's slide run to its end (the host draws no frames, which would drive it). */
    private static void settle(DrawerLayout drawer) {
        // The first idle runs the posted open or close work and moves the clock a second;
        // computeScroll then lets the drag scroller jump to its end position, and the second idle
        // runs what that step posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerMenuOpensTheFeedAndDoubleBackExits() throws Exception {
        MainActivity main = SignInTest.openMainScreen("hanjw", "han1234");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        WebViewFragment web = (WebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed);

        // Opens the drawer through the web fragment instead of a button, so the fragment's link to
        // the activity's drawer is what gets tested.
        web.setDrawerOpen(true);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.communityBtn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // The news-feed container now holds the feed instead of the web fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed) instanceof NewsFeedFragment);

        main.findViewById(R.id.main_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.contactBtn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        // Contacts closed the drawer; its screen's own menu button must open it again.
        main.findViewById(R.id.orgmain_menubutton).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // Picking Community while the feed is already shown must still leave a feed in the
        // container.
        main.findViewById(R.id.communityBtn).performClick();
        settle(drawer);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed) instanceof NewsFeedFragment);

        // The first back press only warns with the exit toast and keeps the activity; a second one
        // finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
