/*
 * Sends the login query through MobileQuery to the server that the rule runs. The tests check that
 * a good sign-in brings a data set that fills UserValues and LoginSession. A wrong password brings
 * back an error message, and a port nobody listens on reaches the error listener. Callbacks write
 * to the result and error fields, and waitFor polls them while it pumps the main looper.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import app.session.LoginSession;
import app.session.UserValues;
import kr.co.lanleto.companity.ErpServerRule;

@RunWith(RobolectricTestRunner.class)
public class MobileQueryTest {
    /**
     * A JUnit rule is applied around each test method.
     */
    @Rule
    public final ErpServerRule erp = new ErpServerRule();
    private Context context;
    /**
     * Either the data set callback or the error callback sets a field; each test checks which one
     * was set.
     */
    private final AtomicReference<DataSetContainer.DataSet> result = new AtomicReference<>();
    private final AtomicReference<Boolean> error = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sets a ten second deadline. Each pass runs the tasks posted to the main looper, such as
        // an AsyncTask's onPostExecute, then sleeps 5 ms so the background thread can go on.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Fails with "timed out" when done is still false at the deadline.
        assertTrue("timed out", done.getAsBoolean());
    }

    private void login(String loginId, String password) throws InterruptedException {
        // One try, so a failure reaches the error listener after a single request.
        MobileQuery query = new MobileQuery(context, (dataSet, key, action) -> result.set(dataSet), 1, isTimeOut -> error.set(isTimeOut));
        // wait is false, so no progress dialog is shown.
        query.sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList(loginId, password, "1", "device-1")), false);
        // Stops on either outcome, so the unreachable-server test finishes too.
        waitFor(() -> result.get() != null || error.get() != null);
    }

    @Test
    public void loginQueryBringsTheDataSetThatFillsTheSession() throws Exception {
        login("leesy", "lee1234");

        DataSetContainer.DataSet ds = result.get();
        assertTrue(DataSetHelper.isSuccessDataSet(ds));
        // The constructor fills UserValues' static fields from the data set; the asserts below
        // read them back.
        new UserValues(ds);
        assertEquals(1002, UserValues.userSeq);
        assertEquals(2002, UserValues.empSeq);
        assertEquals("LANLETO_BIS", UserValues.dsnBis);
        assertEquals("LANLETO_OPER", UserValues.dsnOper);
        assertEquals("11", UserValues.deptSeq);
        LoginSession session = new LoginSession();
        session.loadLogin(ds);
        assertEquals("이서연", session.getUserName());
        assertEquals("인사팀", session.getDeptName());
    }

    @Test
    public void wrongPasswordComesBackAsErrorMessage() throws Exception {
        login("leesy", "wrong");

        DataSetContainer.DataSet ds = result.get();
        assertFalse(DataSetHelper.isSuccessDataSet(ds));
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", DataSetHelper.getErrorMessage(ds));
        // A refused sign-in still comes back as a data set; its validation table's first row
        // carries the ResultMessage.
        assertEquals("1", ds.tables.getTableByName("_SCAMobileAppLoginValidation").rows.getRow(0).getValueByName("ResultMessage"));
    }

    @Test
    public void unreachableServerReachesTheErrorListener() throws Exception {
        int closedPort;
        // Binding port 0 yields a free port. Closing the socket leaves nothing listening there, so
        // the connection is refused rather than timing out.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new PrefStore(context).putString("ServerUrl", "http://127.0.0.1:" + closedPort + "/");

        login("leesy", "lee1234");

        // FALSE, not TRUE: a refused connection is not a timeout, and the result callback never
        // runs.
        assertEquals(Boolean.FALSE, error.get());
        assertNull(result.get());
    }
}
