/*
 * Drives an employee card end to end against the test server. It checks another employee's details
 * and the dial action, then, on the signed-in user's own card, a camera capture, a uCrop crop,
 * upload of the photo and thumbnail, a reload from the server, deletion, and a profile-text edit
 * through two nested screens. Native graphics mode gives real bitmaps, so the test can write a
 * JPEG, decode the uploaded bytes and sample a pixel. Activities started for a result are built by
 * hand, and answer passes their results back in the reverse of the order they opened. The steps
 * build on shared server state, so they stay in one test in this order.
 */
package kr.co.lanleto.companity.org.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.ErpServerRule;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.org.OrgTestSupport;
import kr.co.lanleto.companity.q0.AppConfig;

/**
 * The employee card and profile, opened from the contacts list: signed in from the launcher, the
 * drawer's Contacts, a tap on the employee's row. The camera is the one thing played by the test:
 * it writes the captured picture where the card asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmployeeCardTest {
    /**
     * File-store keys for employee 2002's profile photo and thumbnail; the upload and the deletion
     * are both checked against them.
     */
    private static final String PROFILE = "D:\\ErpFiles\\Org\\Profile\\EmpSeq_2002.Jpg";
    private static final String THUMB = "D:\\ErpFiles\\Org\\Thumbnail\\EmpSeq_2002.Jpg";
    @Rule
    public final ErpServerRule erp = OrgTestSupport.server();
    /**
     * Root of the employee list that setUp opens before each test.
     */
    private View contacts;

    @Before
    public void setUp() throws Exception {
        contacts = OrgTestSupport.openContacts("leesy", "lee1234").getView();
    }

    /** Hands the activity that activity started for a result its answer. */
    private static void answer(Activity from, Activity started) {
        // Reads the result code and data that started set, and delivers them to from's
        // onActivityResult, matched by the intent started was launched with.
        ShadowActivity shadow = shadowOf(started);
        shadowOf(from).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void cardShowsDetailsAndOwnPhotoAndProfileChange() throws Exception {
        ((View) OrgTestSupport.findText(contacts, R.id.orglist_header_depttv, "인사팀").getParent()).performClick();
        OrgTestSupport.layout(contacts);
        EmpInfoActivity other = OrgTestSupport.openCard(contacts, "박민준");
        LinearLayout rows = other.findViewById(R.id.org_emplinfo_infolayout);
        // The details rows fill only after the details query answers; this employee has seven
        // rows, and one of them is the date asserted next.
        MobileQueryTest.waitFor(() -> rows.getChildCount() == 7);
        assertNotNull(OrgTestSupport.findText(rows, "2019-07-01"));
        other.findViewById(R.id.org_empinfo_cellphone_btn_layout).performClick();
        // Tapping the cell-phone area starts a dial intent with a tel: URI.
        assertEquals("tel:010-2003-0003", shadowOf(other).getNextStartedActivity().getDataString());

        // own card: camera, crop, upload of the profile photo and its thumbnail
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EmpInfoActivity card = OrgTestSupport.openCard(contacts, "이서연");
        card.findViewById(R.id.org_empinfo_profile_photo_change_btn_layout).performClick();
        card.findViewById(R.id.org_empinfo_dialog_camera).performClick();
        Intent capture = shadowOf(card).getNextStartedActivityForResult().intent;
        // The card creates its capture file in this folder before starting the camera, and the
        // test acts as the camera by writing a 300x200 red JPEG into the first file.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "Download/MobileERP/Org/Temp").listFiles();
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 30, 30));
        try (FileOutputStream out = new FileOutputStream(shots[0])) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // RESULT_OK with an empty intent: the picture is in the file, and the card answers by
        // starting the crop.
        shadowOf(card).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent cropIntent = shadowOf(card).getNextStartedActivityForResult().intent;
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().get();
        // button1 confirms the crop, which sets the result that answer hands back to the card.
        crop.findViewById(android.R.id.button1).performClick();
        answer(card, crop);
        // The thumbnail file signals that the upload is done; only then is the profile image read.
        MobileQueryTest.waitFor(() -> erp.server.files.file(THUMB).isFile());
        byte[] stored = erp.server.files.read(PROFILE);
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The crop is square, so the 300x200 picture comes back 200x200: the shorter side sets the
        // size.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // The upload also sets ProfilePhotoUpdateTime on the user's record; the test waits until
        // it is no longer empty.
        MobileQueryTest.waitFor(() -> !erp.server.store.userByEmpSeq("2002").get("ProfilePhotoUpdateTime").equals(""));

        // after the org screen's photo sync the card shows the photo from the server
        AppConfig.uploadedPhotoPath = null;
        EmpInfoActivity again = OrgTestSupport.openCard(contacts, "이서연");
        ImageView shown = again.findViewById(R.id.org_empinfo_photo);
        // Layout gives the image view a size before its picture is loaded.
        OrgTestSupport.layout(shown.getRootView());
        // Passes only once the test's red picture, by way of the server, is on the card.
        MobileQueryTest.waitFor(() -> isRed(shown.getDrawable()));

        // the photo is deleted from the server, thumbnail with it
        again.findViewById(R.id.org_empinfo_profile_photo_change_btn_layout).performClick();
        again.findViewById(R.id.org_empinfo_dialog_init).performClick();
        MobileQueryTest.waitFor(() -> !erp.server.files.file(THUMB).exists());
        // After the dialog's init option, both files are gone: read returns null for the profile.
        assertNull(erp.server.files.read(PROFILE));

        // the profile text, edited on the profile screen's editor
        again.findViewById(R.id.org_empinfo_profile_change_btn_layout).performClick();
        EmpProfileManageActivity manage = Robolectric.buildActivity(EmpProfileManageActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        manage.findViewById(R.id.org_profile_update_btn_lo).performClick();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class,
                shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) edit.findViewById(R.id.profieedit_edittext)).setText("  채용 문의는 메일로 부탁드립니다.  ");
        edit.findViewById(R.id.profileedit_savebtn).performClick();
        // Save finishes the editor only after the server answers, so the test waits before handing
        // its result on.
        MobileQueryTest.waitFor(edit::isFinishing);
        // Results travel back outward: editor to manage screen, then, once the manage screen is
        // closed, manage screen to card.
        answer(manage, edit);
        manage.onBackPressed();
        answer(again, manage);
        assertEquals("채용 문의는 메일로 부탁드립니다.", ((TextView) again.findViewById(R.id.org_empinfo_profile)).getText().toString());
        assertEquals("채용 문의는 메일로 부탁드립니다.", erp.server.store.userByEmpSeq("2002").get("ProfileContent"));
    }

    /**
     * Samples the centre pixel: red above 150 and green below 80 still match the 200,30,30 fill
     * after JPEG compression and cropping, and a drawable that is not a bitmap never counts.
     */
    private static boolean isRed(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable))
            return false;
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(pixel) > 150 && Color.green(pixel) < 80;
    }
}
