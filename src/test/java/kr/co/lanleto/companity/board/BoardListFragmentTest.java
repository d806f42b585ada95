package kr.co.lanleto.companity.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.WebViewFragmentTest;
import kr.co.lanleto.companity.main.SignInTest;

/**
 * The notice boards, from the app's start: signed in from the launcher, the drawer's notice board button (here
 * a second time) opens the boards that MainActivity.loadBoards got from the stand-in; a board's
 * items page by page, then another board's and a search's, an item's detail with its
 * attachments, and an attachment downloaded, decrypted to the cache and handed to a viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardListFragmentTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();
    private Context context;

    @Before
    public void setUp() throws Exception {
        WebViewFragmentTest.forgetFileProviderRoots();
        context = RuntimeEnvironment.getApplication();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Layout passes run on the frames the platform draws.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /** The page's menu opens the drawer, whose notice board button is tapped: the newest board screen. */
    private static BoardListFragment openBoards(MainActivity host) throws Exception {
        WebViewFragmentTest.openMenu(host);
        Fragment shown = host.getSupportFragmentManager().findFragmentByTag("newsfeed");
        // Until the drawer's board query has answered, a tap only says "Empty" and asks again.
        for (int i = 0; i < 50 && host.getSupportFragmentManager().findFragmentByTag("newsfeed") == shown; i++) {
            settle();
            host.findViewById(R.id.noticeboardBtn).performClick();
            ShadowLooper.idleMainLooper();
        }
        return (BoardListFragment) host.getSupportFragmentManager().findFragmentByTag("newsfeed");
    }

    /** Waits for the first page of 20 items, then scrolls down to its end until the list holds count items. */
    private static void pageTo(RecyclerView items, int count) throws Exception {
        MobileQueryTest.waitFor(() -> items.getAdapter().getItemCount() == 20);
        settle();
        items.scrollBy(0, 10000);
        MobileQueryTest.waitFor(() -> items.getAdapter().getItemCount() == count);
        settle();
    }

    @Test
    public void boardPagesSearchDetailAndAttachment() throws Exception {
        MainActivity host = SignInTest.openMainScreen("leesy", "lee1234");
        openBoards(host);
        // Opened a second time, the board picker offers "All" and each of the stand-in's boards, once.
        BoardListFragment list = openBoards(host);
        Spinner picker = list.getView().findViewById(R.id.board_spinner);
        assertEquals(erp.server.store.boards.size() + 1, picker.getCount());
        RecyclerView items = list.getView().findViewById(R.id.list);

        // The "All" entry loads the first page of every board; scrolling down to its end loads the next.
        pageTo(items, erp.server.store.boardItems.size());
        // After that end, the last board (25 items) and a search (24 matches) page to their ends too.
        // Picked as in the picker on a device: reported once, on layout (Robolectric's one-argument
        // setSelection would also report it at once).
        picker.setSelection(erp.server.store.boards.size(), false);
        pageTo(items, 25);
        EditText search = list.getView().findViewById(R.id.et_header);
        search.setText("사내");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        pageTo(items, 24);

        // A search narrows the list to what matches.
        search.setText("식단");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MobileQueryTest.waitFor(() -> items.getAdapter().getItemCount() == 1);
        settle();
        items.getLayoutManager().findViewByPosition(0).performClick();
        settle();

        // The detail shows the body and the item's two attachments.
        BoardDetailFragment detail = (BoardDetailFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_board_detail);
        assertEquals("3월 구내식당 식단표와 이용 안내를 첨부합니다.",
                ((TextView) detail.getView().findViewById(R.id.board_detail_body)).getText().toString());
        RecyclerView attachments = detail.getView().findViewById(R.id.attachment_list);
        MobileQueryTest.waitFor(() -> attachments.getAdapter().getItemCount() == 2);
        settle();

        // The first attachment comes down encrypted, is decrypted into cache/Temp and is viewed.
        WebViewFragmentTest.addContentViewer(context);
        attachments.getLayoutManager().findViewByPosition(0).performClick();
        MobileQueryTest.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getData().toString().endsWith("/Temp/Board/3/menu-2024-03.txt"));
        String menu = new String(Files.readAllBytes(new File(host.getCacheDir(), "Temp/Board/3/menu-2024-03.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(menu.startsWith("3월 구내식당 식단표"));
        assertFalse(Arrays.equals(menu.getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(host.getCacheDir(), "Board/3/menu-2024-03.txt").toPath())));

        // The second one's download is left with the back key and the detail closed before it ends.
        attachments.getLayoutManager().findViewByPosition(1).performClick();
        detail.fileDialog.cancel();
        detail.getView().findViewById(R.id.board_detail_close_btn).performClick();
        MobileQueryTest.waitFor(() -> new File(host.getCacheDir(), "Board/3/cafeteria-guide.txt").exists());
        // Its decryption and answer then run, after the detail has gone.
        settle();
        settle();
    }
}
