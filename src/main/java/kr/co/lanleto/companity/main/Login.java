/*
 * Signs a user in from an id and a password and routes the answer: success marks the session in
 * PrefStore and AppConfig, refreshes the beacon list and hands over to MainActivity; an expired
 * password leads to password change; anything else shows the server's error. onClick starts a
 * LoginManager with this activity as its callback, and onLoginResult receives the answer, so the
 * extras read in onCreate are in place before any result arrives. syncBeacons runs only on
 * success, and its query may answer after this screen has finished, because its callback works on
 * the application and the PrefStore passed in rather than on views.
 */
package kr.co.lanleto.companity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;

import app.dataset.DataSetContainer;
import app.dataset2.DataSetHelper;
import app.dataset2.PrefStore;
import app.login.LoginManager;
import app.login.MobileQuery;
import app.session.UserValues;

import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.beacon.BeaconDataStore;
import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.r0.MessageBox;

/**
 * The sign-in screen: id and password, signed in through LoginManager. A good pair opens
 * MainActivity with the pgmSeq or paperKey this screen was opened with; a refused one shows the
 * server's message; an expired password opens PasswordChangeActivity.
 */
public class Login extends Activity implements LoginManager.LoginCallback, View.OnClickListener {

    private EditText idEdit;
    private EditText passwordEdit;
    private String pgmSeq;
    private String paperKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Either extra may be absent and then stays null; a non-null paperKey decides the route
        // taken in onLoginResult.
        pgmSeq = getIntent().getStringExtra("pgmSeq");
        paperKey = getIntent().getStringExtra("paperKey");

        idEdit = findViewById(R.id.login_id_edit);
        passwordEdit = findViewById(R.id.login_pw_edit);
        // Prefills the id stored under login_id, or leaves the field empty when none is stored;
        // this screen only reads that key.
        idEdit.setText(new PrefStore(this).getString("login_id", ""));
        findViewById(R.id.login_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the id is trimmed, so spaces in a password are sent as typed. Each click makes a
        // new LoginManager, and its answer comes back through onLoginResult.
        new LoginManager(this, this).requestLogin(idEdit.getText().toString().trim(), passwordEdit.getText().toString(), "1");
    }

    @Override
    public void onLoginResult(String result, DataSetContainer.DataSet dataSet, String userFbId, String nothing, String serverVersion) {
        // The answer can arrive after the user has left this screen; starting activities or
        // showing a dialog is then skipped.
        if (isFinishing()) {
            return;
        }
        if (result.equals("success")) {
            new PrefStore(this).putString("IsLoggedIn", "1");
            syncBeacons(new PrefStore(this));
            AppConfig.signedIn = true;
            Intent intent = new Intent(this, MainActivity.class);
            // A paperKey wins over pgmSeq: when both extras came in, only paperKey and the
            // companity flag reach MainActivity.
            if (paperKey != null) {
                intent.putExtra("ISCOMPANITYMODE", true);
                intent.putExtra("paperKey", paperKey);
            } else {
                intent.putExtra("pgmSeq", pgmSeq);
            }
            startActivity(intent);
            // Finishing takes the sign-in screen off the back stack once MainActivity has been
            // started.
            finish();
        } else if (result.equals("expired")) {
            // This screen stays open beneath PasswordChangeActivity with an empty password field,
            // so the next sign-in uses the new password.
            passwordEdit.setText("");
            startActivity(new Intent(this, PasswordChangeActivity.class));
        } else {
            MessageBox messageBox = new MessageBox(this);
            messageBox.setType("MsgBoxTypeOK");
            // The text shown is whatever DataSetHelper extracts from the failed login's data set.
            messageBox.setMessage(DataSetHelper.getErrorMessage(dataSet));
            messageBox.show(this);
        }
    }

    /**
     * As the lock screen does after its login: a beacon list newer than the last fetch is fetched,
     * kept in BeaconDataStore, and its regions are monitored by the application.
     */
    private void syncBeacons(final PrefStore prefs) {
        String lastUpdateTime = prefs.getString("_YLWBEACON_LastUpdateTime", "19000101000000");
        final String updateTime = prefs.getString("_YLWBEACON_UpdateTime", "NULL");
        final YlwApplication application = (YlwApplication) getApplication();
        // The server lists no beacons any more: the stored ones are dropped and no longer monitored.
        if (updateTime.equals("NULL") && !lastUpdateTime.equals("19000101000000")) {
            new BeaconDataStore(application).clear();
            // Removing the key brings back the default time, so this clearing runs once rather
            // than at every later login.
            prefs.remove("_YLWBEACON_LastUpdateTime");
            application.stopMonitoringAllRegions();
        }
        // Both values are parsed as longs and compared, so a fetch happens only when the server's
        // time is newer: with both at 5 this returns, while 6 against 5 goes on to the query. A
        // value that is neither "NULL" nor a number makes parseLong throw.
        if (updateTime.equals("NULL") || Long.parseLong(updateTime) <= Long.parseLong(lastUpdateTime)) {
            return;
        }
        MobileQuery.ResultCallback callback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSetContainer.DataSet dataSet, String changedKey, String action) {
                // A failed query leaves LastUpdateTime untouched, so the next login asks again.
                if (dataSet == null) {
                    return;
                }
                BeaconDataStore store = new BeaconDataStore(application);
                store.save(dataSet);
                // The time is recorded only after save, so a list is marked current only once it
                // has been stored.
                prefs.putString("_YLWBEACON_LastUpdateTime", updateTime);
                HashMap<String, Integer> regions = store.getRegions();
                // Stopping every region first drops regions that are no longer in the list; each
                // region in the stored list is then started with its own value.
                application.stopMonitoringAllRegions();
                if (regions != null) {
                    for (String uuid : regions.keySet()) {
                        application.startMonitoringRegion(uuid, regions.get(uuid));
                    }
                }
            }
        };
        new MobileQuery(application, callback, 0, null).queryBeaconList(String.valueOf(UserValues.companySeq));
    }

    /**
     * This screen ignores LoginManager's policy, login-check and password-change callbacks, and
     * each of them does nothing here.
     */
    @Override
    public void onPolicyMessage(String message) {
    }

    @Override
    public void onPolicyResult(boolean isSuccess, DataSetContainer.DataSet dataSet) {
    }

    @Override
    public void onLoginCheckResult(boolean isSuccess, DataSetContainer.DataSet dataSet, boolean needNotify, boolean needUpdate, boolean isMandatoryUpdate, long timeoutMillis, int policyIndex) {
    }

    @Override
    public void onPasswordChanged(boolean isSuccess, String message) {
    }
}
