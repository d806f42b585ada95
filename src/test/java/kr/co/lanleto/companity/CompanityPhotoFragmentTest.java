/*
 * Signs in, copies the session values into AppConstants and adds one background photo on the
 * server. It then hosts CompanityPhotoFragment in an activity and follows its photo list through
 * the fragment's listener. The list first shows the added photo. A simulated picker result uploads
 * a new file to the server. Finally, selecting the new file and confirming deletion removes it
 * from the list and from the server.
 */
package kr.co.lanleto.companity;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dataset.DataSetContainer;
import app.login.MobileQuery;
import app.session.UserValues;
import kr.co.lanleto.companity.q0.AppConstants;

/** The company's background photos are listed, uploaded and deleted on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompanityPhotoFragmentTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    @Test
    public void photosAreListedUploadedAndDeleted() throws Exception {
        List<DataSetContainer.DataSet> login = new ArrayList<>();
        // The error listener is null here; the test waits only for the login data set.
        new MobileQuery(RuntimeEnvironment.getApplication(), (ds, key, action) -> login.add(ds), 1, null)
                .sendListQuery("_SCAGetLogin", new ArrayList<>(Arrays.asList("leesy", "lee1234", "1", "")), false);
        waitFor(() -> !login.isEmpty());
        new UserValues(login.get(0));
        // as the feed fills them (NewsFeedFragment) before it opens the photo screen
        AppConstants.fileServiceUrl = erp.server.url();
        AppConstants.empSeq = String.valueOf(UserValues.empSeq);
        AppConstants.companySeq = String.valueOf(UserValues.companySeq);
        // Adds an existing photo, kim.jpg, with 2001 as the second parameter, while the upload
        // below is named with 2002.
        erp.server.commands.run("_SCAMobile_SaveCompanyBackground", "1~,2001~,<Attachment><MediaURL>kim.jpg</MediaURL></Attachment>~,");

        // setup() takes the activity through resume before the container is set.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.addcreate);
        host.setContentView(container);
        CompanityPhotoFragment fragment = new CompanityPhotoFragment();
        List<String> listed = new ArrayList<>();
        // Each call brings the whole current list, so clearing first keeps listed equal to the
        // latest list.
        fragment.setListener(paths -> { listed.clear(); listed.addAll(paths); });
        // commitNow attaches the fragment at once, so its list request is already on its way when
        // waitFor starts.
        host.getSupportFragmentManager().beginTransaction().add(R.id.addcreate, fragment).commitNow();
        waitFor(() -> listed.equals(Arrays.asList("kim.jpg")));

        File photo = new File(host.getCacheDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // the media picker's answer
        fragment.onActivityResult(77, Activity.RESULT_OK, new Intent().putExtra("PhotoPath", new ArrayList<>(Arrays.asList(photo.getPath()))));
        waitFor(() -> listed.size() == 2);
        // The new upload comes first in the list, and its name starts with "2002_" and ends with
        // the picked file's name.
        String mine = listed.get(0);
        assertTrue(mine.startsWith("2002_") && mine.endsWith("beach.jpg"));
        // The server keeps it under fileServerDir\Companity\ with Windows-style separators.
        File stored = erp.server.files.file(UserValues.fileServerDir + "\\Companity\\" + mine);
        assertTrue(stored.exists());

        RecyclerView grid = fragment.getView().findViewById(R.id.photoreg_recycler);
        // Measuring and laying out the grid creates its view holders; without this,
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Selecting the added photo at position 1 leaves the delete button disabled.
        assertFalse(fragment.getView().findViewById(R.id.delete_image).isEnabled());
        // Selecting the own upload enables delete, and the yes button in the confirmation dialog
        // carries it out.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        fragment.getView().findViewById(R.id.delete_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn).performClick();
        // Afterwards the list holds only the added photo, the file is gone from the server and the
        // grid shows one item.
        waitFor(() -> listed.equals(Arrays.asList("kim.jpg")));
        assertFalse(stored.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
