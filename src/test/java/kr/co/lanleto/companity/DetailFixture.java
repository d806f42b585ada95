/*
 * A JUnit rule that adds to ErpServerRule's server by setting the static AppConstants company,
 * user and file URL, and gives tests ways to write papers, read them back and open their detail
 * screen. Papers go straight to the server's paper handler and are read with the app's own list
 * query, so tests see the form the server stores. The detail screen opens either by tapping a feed
 * row in MainActivity or by adding PaperDetailFragment to DetailHostActivity. shown looks in main
 * once it is set, and otherwise in activity. waitFor runs the main looper in 16 ms steps until its
 * condition holds or ten seconds pass.
 */
package kr.co.lanleto.companity;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.login.LoginManager;
import app.login.MobileQuery;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;

/** The stand-in server, a signed-in user, papers written through PaperCreate, and the detail screen of one. */
class DetailFixture extends ErpServerRule {
    /**
     * Set by open; shown reads it only while main is null.
     */
    DetailHostActivity activity;
    /**
     * Set by openFromFeed; once set, shown always looks in it.
     */
    MainActivity main;

    @Override
    protected void before() throws Throwable {
        // The server must be started before fileServiceUrl can be read from it.
        super.before();
        Application app = RuntimeEnvironment.getApplication();
        // These are static fields, so they carry over to later tests until something overwrites
        // them.
        AppConstants.companySeq = "1";
        AppConstants.fileServiceUrl = server.url();
        PaperHelper.setAppContext(app);
    }

    /**
     * Only sets the user number that read and the app's queries send; it makes no server call.
     */
    void signIn(String empSeq) {
        AppConstants.empSeq = empSeq;
    }

    /** Writes a paper as PaperCreateTask sends it; answers the stored paper. */
    Map<String, String> write(String json) throws Exception {
        server.papers.handle(json);
        // The last stored entry is taken as the paper just written, which holds only while nothing
        // else adds papers in between.
        return server.store.papers.get(server.store.papers.size() - 1);
    }

    /** The paper as the signed-in user's app reads it from the server. */
    Paper read(String paperId) throws Exception {
        AtomicReference<DataSetContainer.DataSet> result = new AtomicReference<>();
        new MobileQuery(RuntimeEnvironment.getApplication(), (ds, key, action) -> result.set(ds), 0, null)
                .sendListQuery("_SCAMobile_GetPaper", new ArrayList<>(Arrays.asList("1", AppConstants.empSeq, paperId)), false);
        waitFor(() -> result.get() != null);
        return PaperHelper.parsePaperFromRecord(result.get().tables.get(0).rows.get(0));
    }

    /** Signs in through the login query, as the login screen does. */
    void login(String loginId, String password) throws Exception {
        PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
        // BeginningInfo is removed so the wait below ends only when this login writes it again.
        prefs.remove("BeginningInfo");
        // Every callback is ignored; the login's completion is seen only through the stored
        // BeginningInfo.
        new LoginManager(RuntimeEnvironment.getApplication(), new LoginManager.LoginCallback() {
            public void onPolicyMessage(String message) {}
            public void onLoginResult(String result, DataSetContainer.DataSet ds, String fbId, String nothing, String version) {}
            public void onPolicyResult(boolean ok, DataSetContainer.DataSet ds) {}
            public void onLoginCheckResult(boolean ok, DataSetContainer.DataSet ds, boolean a, boolean b, boolean c, long t, int i) {}
            public void onPasswordChanged(boolean ok, String message) {}
        }).requestLogin(loginId, password, "1");
        waitFor(() -> !prefs.getString("BeginningInfo", "").equals(""));
    }

    /** Opens the main screen and its feed, as the drawer's community button does, and taps the paper whose text is title. */
    PaperDetailFragment openFromFeed(String title) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.communityBtn).performClick();
        // feedRow returns null until a row with that text is laid out, so the wait polls it.
        waitFor(() -> feedRow(title) != null);
        feedRow(title).performClick();
        waitFor(() -> shown() instanceof PaperDetailFragment);
        return (PaperDetailFragment) shown();
    }

    private View feedRow(String title) {
        RecyclerView feed = main.findViewById(R.id.feedRecycler);
        // Only children that are currently laid out are searched, so a paper further down the feed
        // is not found; the null check covers the time before the feed exists.
        for (int i = 0; feed != null && i < feed.getChildCount(); i++) {
            TextView text = feed.getChildAt(i).findViewById(R.id.textContent);
            if (text != null && text.getText().toString().equals(title))
                return feed.getChildAt(i);
        }
        return null;
    }

    /** Opens the paper's detail screen as the feed does. */
    PaperDetailFragment open(String paperId) throws Exception {
        // The paper is read from the server first, so the bundle carries what the app itself would
        // receive.
        Paper paper = read(paperId);
        activity = Robolectric.buildActivity(DetailHostActivity.class).setup().get();
        PaperDetailFragment fragment = new PaperDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lastUserFeedback", 0);
        bundle.putSerializable("paper_bundle", paper);
        bundle.putString("paperId", paper.getPaperId());
        fragment.setArguments(bundle);
        // commitNow adds the fragment synchronously, so its view exists by the time open returns.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.addcreate, fragment).commitNow();
        return fragment;
    }

    Fragment shown() {
        return (main != null ? main : activity).getSupportFragmentManager().findFragmentById(R.id.addcreate);
    }

    /** Runs the main looper, its clock moving on (answers, animations), until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time: each round moves the looper's clock 16 ms and sleeps
        // 5 ms, giving work on other threads time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // The condition is checked once more, so a condition met right at the deadline still
        // passes.
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
