package kr.co.lanleto.companity.org;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.dataset.DataSetContainer;
import app.login.MobileQuery;
import app.login.MobileQueryTest;
import app.session.UserValues;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.WebViewFragmentTest;
import kr.co.lanleto.companity.main.SignInTest;
import kr.co.lanleto.companity.org.list.EmpInfoActivity;
import kr.co.lanleto.companity.q0.AppConfig;

/** The stand-in server, a login, the contacts screen from the app's start, and view helpers for the org screens' tests. */
public class OrgTestSupport {

    /** The stand-in for each test, both settings pointed at it, and the user's own photo paths forgotten. */
    public static ErpServerRule server() {
        return new ErpServerRule() {
            @Override
            protected void before() throws Throwable {
                super.before();
                AppConfig.uploadedPhotoPath = null;
                AppConfig.uploadedBackgroundPath = null;
            }
        };
    }

    /** Logs in as a new user does it, filling UserValues from the answer. */
    public static void login(String loginId, String password) throws Exception {
        AtomicReference<DataSetContainer.DataSet> login = new AtomicReference<>();
        new MobileQuery(RuntimeEnvironment.getApplication(), (dataSet, key, action) -> login.set(dataSet), 1, null)
                .sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList(loginId, password, "1", "device-1")), false);
        MobileQueryTest.waitFor(() -> login.get() != null);
        new UserValues(login.get());
    }

    /** Signs in from the launcher and opens the drawer's Contacts: OrgMainFragment on its employee list. */
    public static OrgMainFragment openContacts(String loginId, String password) throws Exception {
        return openContacts(SignInTest.openMainScreen(loginId, password));
    }

    /** Opens the drawer's Contacts on the main screen (again): a new OrgMainFragment on its employee list. */
    public static OrgMainFragment openContacts(MainActivity main) throws Exception {
        // the web page's menu action opens the drawer, whose Contacts button is tapped
        WebViewFragmentTest.openMenu(main);
        main.findViewById(R.id.contactBtn).performClick();
        ShadowLooper.idleMainLooper();
        OrgMainFragment org = (OrgMainFragment) main.getSupportFragmentManager().findFragmentByTag("newsfeed");
        RecyclerView list = org.getView().findViewById(R.id.orglist_recyclerview);
        MobileQueryTest.waitFor(() -> list.getAdapter() != null);
        layout(org.getView());
        return org;
    }

    /** Taps the row of the employee shown under root with this name and opens the card it starts. */
    public static EmpInfoActivity openCard(View root, String name) {
        ((View) findText(root, name).getParent().getParent().getParent()).performClick();
        Intent card = shadowOf((Activity) root.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(EmpInfoActivity.class, card).setup().get();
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
