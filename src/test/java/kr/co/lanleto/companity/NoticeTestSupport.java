package kr.co.lanleto.companity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.login.MobileQuery;
import app.session.UserValues;
import androidx.fragment.app.Fragment;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/**
 * What the notice tests share: the stand-in server, a signed-in user and a host for the editors
 * (a plain activity with the main screen's containers: the feed does not open under Robolectric yet).
 */
class NoticeTestSupport {
    final ErpServer server;
    final NoticeHostActivity main;

    NoticeTestSupport(String loginId, String password) throws Exception {
        server = ErpServer.start();
        Context app = RuntimeEnvironment.getApplication();
        new PrefStore(app).putString("ServerUrl", server.url());
        new PrefStore(app).putString("FileServiceUrl", server.url());
        // The login query the login screen sends; its answer fills the session as after a login.
        AtomicReference<DataSetContainer.DataSet> login = new AtomicReference<>();
        new MobileQuery(app, (ds, key, action) -> login.set(ds), 1, null)
                .sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList(loginId, password, "1", "device-1")), false);
        waitFor(() -> login.get() != null);
        new UserValues(login.get());
        // What the news feed sets when it opens.
        AppConstants.companySeq = String.valueOf(UserValues.companySeq);
        AppConstants.empSeq = String.valueOf(UserValues.empSeq);
        AppConstants.fileServiceUrl = server.url();
        PaperHelper.setAppContext(app);
        main = Robolectric.buildActivity(NoticeHostActivity.class).setup().get();
    }

    /** Adds the fragment to the addcreate container as its opener does. */
    <T extends Fragment> T open(T fragment, Bundle args) {
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(R.id.addcreate, fragment).commitNow();
        idle();
        return fragment;
    }

    void stop() {
        server.stop();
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
        assertTrue(started.intent.getComponent().getClassName().equals(expected.getName()));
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
