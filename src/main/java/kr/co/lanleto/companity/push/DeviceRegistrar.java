/*
 * Registers this device with the server through the _SCAMobileDeviceTokenSave query, which
 * MobileQuery sends with six positional parameters: a leading field, user sequence, company
 * sequence, ANDROID_ID, push token and employee sequence. sendDeviceInfo sends empty leading and
 * token fields and ignores the response. sendFcmToken fetches the Firebase instance token and
 * sends it with "A" as the leading field. It does so only when the token differs from the last one
 * saved after a server result and an employee sequence is stored. A server error in either path
 * shows a short unsuccessful toast on the main thread.
 */
package kr.co.lanleto.companity.push;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.login.MobileQuery;
import app.dataset.DataSetContainer.DataSet;
import app.dataset2.PrefStore;
import service.SoapClient;
import app.session.UserValues;

import java.util.ArrayList;

import kr.co.lanleto.companity.R;

public class DeviceRegistrar{
    private Activity activity;

    public DeviceRegistrar(Activity activity) {
        this.activity = activity;
    }

    public void sendDeviceInfo() {
        // ANDROID_ID identifies the device to the server in both paths.
        String device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("");
        parameters.add(String.valueOf(UserValues.userSeq));
        parameters.add(String.valueOf(UserValues.companySeq));
        parameters.add(device_id);
        parameters.add("");
        // The employee sequence comes from the in-memory session here, but from the stored EmpSeq
        // preference in sendFcmToken.
        parameters.add(String.valueOf(UserValues.empSeq));
        final SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
            @Override
            public void onError(final boolean error) {
                // onError may be called off the main thread, and a Toast needs a Looper thread, so
                // the toast is posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
            @Override
            public void deliverResult(DataSet rs, String changedKey, String action) {   }
        };
        // The response is ignored, so no record is kept that this send succeeded.
        MobileQuery mobileQuery = new MobileQuery(activity, resultCallback, 0, errorListener);
        String queryName = "_SCAMobileDeviceTokenSave";
        mobileQuery.sendListQuery(queryName, parameters, true);
    }

    public void sendFcmToken() {
        // Passing the activity scopes the listener, so it is removed when the activity stops and a
        // token that arrives later is dropped.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>()
        {
            @Override
            public void onSuccess(InstanceIdResult aVar)
            {
                final PrefStore prefStore = new PrefStore(activity);
                // "_" is the default meaning no employee sequence is stored; in that case nothing
                // is sent.
                String emp_Seq = prefStore.getString("EmpSeq", "_");
                String savedToken = prefStore.getString("fcm_token_saved", "");
                final String token = aVar.getToken();
                // An unchanged token is not resent; for example, a second call after a successful
                // save returns without a query.
                if (token != null && !token.equals(savedToken))
                {
                    String device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    ArrayList<String> parameters = new ArrayList<>();
                    parameters.add("A");
                    parameters.add(String.valueOf(UserValues.userSeq));
                    parameters.add(String.valueOf(UserValues.companySeq));
                    parameters.add(device_id);
                    parameters.add(token);
                    parameters.add(String.valueOf(emp_Seq));
                    final SoapClient.ErrorListener errorListener = new SoapClient.ErrorListener() {
                        @Override
                        public void onError(final boolean error) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity.getApplicationContext(),
                                            activity.getApplicationContext().getResources().getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    };
                    MobileQuery.ResultCallback resultCallback = new MobileQuery.ResultCallback() {
                        @Override
                        public void deliverResult(DataSet rs, String changedKey, String action) {
                            // The token is saved only after a result is delivered, so after a
                            // failed send the next call compares against the old value and tries
                            // again.
                            prefStore.putString("fcm_token_saved", token);
                        }
                    };
                    // The parameters are built first, but the query is skipped when no employee
                    // sequence is stored, which leaves the saved token unchanged.
                    if (!emp_Seq.equals("_")) {
                        MobileQuery mobileQuery = new MobileQuery(activity, resultCallback, 0, errorListener);
                        String queryName = "_SCAMobileDeviceTokenSave";
                        mobileQuery.sendListQuery(queryName, parameters, true);
                    }
                }
            }
        });
    }
}
