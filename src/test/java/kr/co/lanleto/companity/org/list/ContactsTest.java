/*
 * Checks the contacts list in two ways. The first test takes the full app path (launcher sign-in,
 * the drawer, OrgMainFragment) to check departments, search and bookmarks. The second hosts
 * EmpListFragment alone in a bare FragmentActivity and checks the multi-select send and save
 * actions. Each test gets its own server from the ErpServerRule field. The second test calls
 * OrgTestSupport.login before building the fragment, so UserValues already holds the signed-in
 * user when the fragment is created.
 */
package kr.co.lanleto.companity.org.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgMainFragment;
import kr.co.lanleto.companity.org.OrgTestSupport;

/**
 * Contacts: signed in from the launcher, the drawer's Contacts opens OrgMainFragment on its
 * employee list, and opens it again. The multi-select runs on the list in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * OrgTestSupport.server also clears the static photo and background paths in AppConfig before
     * each test, so one test's upload cannot change what the next test's cards show.
     */
    @Rule
    public final ErpServerRule erp = OrgTestSupport.server();

    /**
     * Hosts EmpListFragment on its own, without MainActivity or the drawer, and returns only once
     * its list has an adapter and bound rows.
     */
    private EmpListFragment openContacts() throws Exception {
        // setup() takes the plain FragmentActivity through create, start and resume, so the
        // fragment added next gets a view at once.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        EmpListFragment fragment = new EmpListFragment();
        // commitNow adds the fragment synchronously; with a plain commit, getView on the next line
        // could still be null.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.orglist_recyclerview);
        // The adapter is only there after the list query answers, so the test polls for it;
        // findText before that point would find no rows.
        MobileQueryTest.waitFor(() -> list.getAdapter() != null);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its visible rows,
        // which are the views findText searches.
        OrgTestSupport.layout(fragment.getView());
        return fragment;
    }

    @Test
    public void listShowsDepartmentsSearchNarrowsAndBookmarkSticks() throws Exception {
        // Signs in through the launcher as the test user and ends on OrgMainFragment's employee
        // list.
        OrgMainFragment org = OrgTestSupport.openContacts("leesy", "lee1234");
        View root = org.getView();
        // sections me, bookmarks and all, my own row under me, then the six departments
        assertNotNull(OrgTestSupport.findText(root, "이서연"));
        assertNotNull(OrgTestSupport.findText(root, "영업본부"));
        ((View) OrgTestSupport.findText(root, R.id.orglist_header_depttv, "인사팀").getParent()).performClick();
        OrgTestSupport.layout(root);
                View row = OrgTestSupport.findText(root, "박민준");
        assertNotNull(row);

        ((EditText) root.findViewById(R.id.orglist_edittxt)).setText("국내");
        OrgTestSupport.layout(root);
        RecyclerView results = root.findViewById(R.id.orglist_searchView);
        assertEquals(3, results.getAdapter().getItemCount());
        assertNotNull(OrgTestSupport.findText(results, "윤지아"));

        // the card of 박민준, bookmarked there, is listed under the bookmarks when Contacts is opened again
        EmpInfoActivity info = OrgTestSupport.openCard(root, "박민준");
        info.findViewById(R.id.org_empinfo_bookmarkbtn).performClick();
        info.onBackPressed();

        // Reopening through the same MainActivity creates a new OrgMainFragment, so the bookmark
        // must come from saved state, not from the old views.
        View reopened = OrgTestSupport.openContacts((MainActivity) org.getActivity()).getView();
        RecyclerView list = reopened.findViewById(R.id.orglist_recyclerview);
        // Position 3 is the first bookmark: 0 is the "me" header, 1 is the user's own row, 2 is
        // the bookmarks header.
        View bookmarked = list.findViewHolderForAdapterPosition(3).itemView;
        assertNotNull(OrgTestSupport.findText(bookmarked, "박민준"));
    }

    @Test
    public void checkedEmployeesGetOneSmsOneMailAndAreSavedToContacts() throws Exception {
        // Logs in without the launcher, because this fragment is hosted without MainActivity.
        OrgTestSupport.login("leesy", "lee1234");
        EmpListFragment contacts = openContacts();
        View root = contacts.getView();
        ((View) OrgTestSupport.findText(root, R.id.orglist_header_depttv, "국내영업팀").getParent()).performClick();
        // Turns on checking for the expanded department, then taps two selection icons; the SMS
        // and mail URIs below hold exactly those two employees.
        contacts.setAllChecked(true);
        OrgTestSupport.layout(root);
        for (String name : new String[]{"윤지아", "임하늘"}) {
            // Three getParent steps from the name text reach the row that holds the selection
            // icon, the same climb openCard uses.
            View row = (View) OrgTestSupport.findText(root, name).getParent().getParent().getParent();
            row.findViewById(R.id.orglist_child_isselectimg).performClick();
        }

        // One intent carries all the numbers: each one is followed by a semicolon, so two
        // selections leave a trailing separator.
        contacts.onSendAction("SMS");
        assertEquals("smsto:010-2007-0007;010-2009-0009;", shadowOf(contacts.getActivity()).getNextStartedActivity().getDataString());
        contacts.onSendAction("MAIL");
        assertEquals("mailto:yoonja@lanleto.example;limhn@lanleto.example;", shadowOf(contacts.getActivity()).getNextStartedActivity().getDataString());

        // Grants both permissions the CONTACT action is run with, and registers one Google-type
        // account for it to offer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CONTACTS);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("leesy@lanleto.example", "com.google"));
        contacts.onSendAction("CONTACT");
        // The account chooser lists the account by name; tapping that text makes it the place the
        // contacts are written to.
        OrgTestSupport.findText(root, "leesy@lanleto.example").performClick();
        List<ContentProviderOperation> saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        // one batch per employee (the last one kept here): the raw contact in the account, the name,
        // cell phone and extension, the mail
        assertEquals(5, saved.size());
        // One result standing for the raw-contact insert, so every back-reference to index 0
        // resolves to raw_contacts/1.
        ContentProviderResult[] inserted = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1"))};
        // Operation 0 is the raw contact, so its account type is the chosen account's.
        assertEquals("com.google", saved.get(0).resolveValueBackReferences(inserted, 0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
        // Operation 1 is the name row, holding the whole name as the given name.
        assertEquals("임하늘", saved.get(1).resolveValueBackReferences(inserted, 1).getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        // Operation 3 is the extension row (2 is the cell phone, 4 the mail).
        assertEquals("2103", saved.get(3).resolveValueBackReferences(inserted, 3).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
    }
}
