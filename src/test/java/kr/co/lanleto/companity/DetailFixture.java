package kr.co.lanleto.companity;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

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
import app.login.MobileQuery;
import kr.co.lanleto.companity.model.Paper;
import kr.co.lanleto.companity.q0.AppConstants;
import stub.erp.ErpServer;

/** The stand-in server, a signed-in user, papers written through PaperCreate, and the detail screen of one. */
class DetailFixture {
    final ErpServer server;
    DetailHostActivity activity;

    DetailFixture() throws Exception {
        server = ErpServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new PrefStore(app).putString("ServerUrl", server.url());
        new PrefStore(app).putString("FileServiceUrl", server.url());
        AppConstants.companySeq = "1";
        AppConstants.fileServiceUrl = server.url();
        PaperHelper.setAppContext(app);
    }

    void signIn(String empSeq) {
        AppConstants.empSeq = empSeq;
    }

    /** Writes a paper as PaperCreateTask sends it; answers the stored paper. */
    Map<String, String> write(String json) throws Exception {
        server.papers.handle(json);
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

    /** Opens the paper's detail screen as the feed does. */
    PaperDetailFragment open(String paperId) throws Exception {
        Paper paper = read(paperId);
        activity = Robolectric.buildActivity(DetailHostActivity.class).setup().get();
        PaperDetailFragment fragment = new PaperDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lastUserFeedback", 0);
        bundle.putSerializable("paper_bundle", paper);
        bundle.putString("paperId", paper.getPaperId());
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.addcreate, fragment).commitNow();
        return fragment;
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.addcreate);
    }

    /** Runs the main looper, its clock moving on (answers, animations), until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    void stop() {
        server.stop();
    }
}
