package kr.co.lanleto.companity.org;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.dataset.DataSetContainer;
import app.dataset2.PrefStore;
import app.login.MobileQuery;
import app.login.MobileQueryTest;
import app.session.UserValues;
import kr.co.lanleto.companity.q0.AppConfig;
import stub.erp.ErpServer;

/** The stand-in server, a login as a new user does it, and view helpers for the org screens' tests. */
public class OrgTestSupport {

    /** Starts the stand-in, points both settings at it and logs in, filling UserValues from the answer. */
    public static ErpServer startAndLogin(String loginId, String password) throws Exception {
        ErpServer server = ErpServer.start();
        Context context = RuntimeEnvironment.getApplication();
        PrefStore prefs = new PrefStore(context);
        prefs.putString("ServerUrl", server.url());
        prefs.putString("FileServiceUrl", server.url());
        AppConfig.prefix = null;
        AppConfig.suffix = null;
        AtomicReference<DataSetContainer.DataSet> login = new AtomicReference<>();
        new MobileQuery(context, (dataSet, key, action) -> login.set(dataSet), 1, null)
                .sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList(loginId, password, "1", "device-1")), false);
        MobileQueryTest.waitFor(() -> login.get() != null);
        new UserValues(login.get());
        return server;
    }

    /** Lays the view tree out on a phone-sized screen, so lists bind their rows. */
    public static void layout(View root) {
        ShadowLooper.idleMainLooper();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** The first view under root showing exactly this text, or null. */
    public static TextView findText(View root, String text) {
        return findText(root, View.NO_ID, text);
    }

    /** The first view under root with this id (any id for NO_ID) showing exactly this text, or null. */
    public static TextView findText(View root, int id, String text) {
        if (root instanceof TextView && (id == View.NO_ID || root.getId() == id) && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
