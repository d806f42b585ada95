/*
 * Starts InvitationActivity with a JSON array of two invitations and a phone number in its extras,
 * then checks the header message and the two rows. It taps the second row and checks that the
 * activity finishes with RESULT_OK. That invitation must come back as a JSON string in the
 * selectedInvite extra.
 */
package kr.co.lanleto.companity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.lanleto.companity.R;

/** The invitations are listed and the tapped one goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {

    @Test
    public void tappedInvitationIsReturned() throws Exception {
        // The first entry has an appName, an invited date and a userName; the second has only a
        // name and an fAppID, which its row shows as the app label.
        String invites = "[{\"name\":\"란레토산업\",\"appName\":\"Companity\",\"fInvitedDate\":1710000000000,\"userName\":\"이서연\"},"
                + "{\"name\":\"란레토물산\",\"fAppID\":\"companity-2\"}]";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)
                .putExtra("invites", invites).putExtra("phoneNo", "010-2002-0002");
        // The header joins the phone number with the checkInvites string, with nothing in between.
        InvitationActivity activity = Robolectric.buildActivity(InvitationActivity.class, intent).setup().get();
        assertEquals("010-2002-0002" + activity.getString(R.string.checkInvites),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());

        RecyclerView list = activity.findViewById(R.id.invitationList);
        // setup alone gives the RecyclerView no layout pass, so measuring and laying it out on a
        // 1080 by 1920 area creates both row views.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        // The first row's date text ends with " - " and the inviting user's name.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString().endsWith(" - 이서연"));
        assertEquals("companity-2", ((TextView) list.getChildAt(1).findViewById(R.id.appLbl)).getText().toString());
        list.getChildAt(1).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject picked = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("selectedInvite"));
        assertEquals("란레토물산", picked.getString("name"));
    }
}
