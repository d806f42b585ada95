/*
 * Lists pending invitations passed in as a JSON array string under the invites extra and lets the
 * user pick one. The phoneNo extra is shown above the list, joined to a string resource. Each row
 * shows the app name or fAppID, the name field, and, when present, the invite date with an
 * optional user name. Tapping a row returns that invite's JSON as the selectedInvite extra with
 * RESULT_OK and finishes the activity.
 */
package kr.co.lanleto.companity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.lanleto.companity.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationActivity extends androidx.appcompat.app.AppCompatActivity {
    private RecyclerView invitationList;

    /**
     * Parsed once in onCreate; stays null when parsing throws JSONException, which the adapter
     * treats as an empty list.
     */
    private JSONArray invites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            invites = new JSONArray(getIntent().getStringExtra("invites"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.empseq_login_background));
        setContentView(R.layout.invite_login);
        TextView messageLbl = (TextView) findViewById(R.id.message);
        // The phone number comes first, followed directly by the checkInvites text with no
        // separator.
        messageLbl.setText(getIntent().getStringExtra("phoneNo") + getString(R.string.checkInvites));

        invitationList = (RecyclerView) findViewById(R.id.invitationList);
        invitationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter reads the invites field of the enclosing activity rather than a copy.
        adapter = new InvitationAdapter();
        invitationList.setAdapter(adapter);
    };

    private InvitationAdapter adapter;

    class InvitationAdapter extends RecyclerView.Adapter<InvitationAdapter.InvitationViewHolder> {

        @Override
        public InvitationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_card, parent, false);
            return new InvitationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(InvitationViewHolder holder, int position) {
            try {
                JSONObject singleInvite = invites.getJSONObject(position);
                // Prefers appName and falls back to fAppID only when appName is absent; a missing
                // key throws JSONException, caught below, so fields after the failing one are not
                // set for this row.
                holder.appLabelView.setText(singleInvite.getString(singleInvite.has("appName") ? "appName" : "fAppID"));
                holder.companyNameView.setText(singleInvite.getString("name"));
                if (singleInvite.has("fInvitedDate")) {
                    // fInvitedDate is read as milliseconds since the epoch, as Date expects.
                    Date d = new Date(singleInvite.getLong("fInvitedDate") );
                    // Locale.US keeps the digits and separators fixed whatever the device locale;
                    // the device's default time zone still applies.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
                    String formattedDate = sdf.format(d);
                    if (singleInvite.has("userName")) {
                        formattedDate = formattedDate + " - " + singleInvite.getString("userName");
                    }
                    holder.dateView.setText(formattedDate);
                } else {
                    // Cleared explicitly because a recycled holder may still show the date of an
                    // earlier row.
                    holder.dateView.setText(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Zero rows when the invites extra could not be parsed.
            return invites == null ? 0 : invites.length();
        }

        class InvitationViewHolder extends RecyclerView.ViewHolder {
            TextView companyNameView;
            TextView dateView;
            TextView appLabelView;

            public InvitationViewHolder(View itemView) {
                super(itemView);
                companyNameView = (TextView) itemView.findViewById(R.id.companyName);
                dateView = (TextView) itemView.findViewById(R.id.date);
                appLabelView = (TextView) itemView.findViewById(R.id.appLbl);

                // Returns the chosen invite to the caller and closes the screen.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setSelected(true);
                        Intent data = new Intent();
                        try {
                            // If getJSONObject throws, the result is still set with RESULT_OK, but
                            // without the selectedInvite extra.
                            data.putExtra("selectedInvite", invites.getJSONObject(getAdapterPosition()).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setResult(RESULT_OK, data);
                        InvitationActivity.this.finish();
                    }
                });
            }
        }
    }
}
