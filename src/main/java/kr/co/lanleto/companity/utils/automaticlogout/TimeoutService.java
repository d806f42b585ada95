/*
 * Keeps a broadcast receiver registered for the timeout alarm set by AutoLogout. The service turns
 * that alarm, or any stop not preceded by cancelTimeout, into AppConfig.relockRequired. On timeout
 * it also clears all notifications and stops itself.
 */
package kr.co.lanleto.companity.utils.automaticlogout;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import kr.co.lanleto.companity.q0.AppConfig;

public class TimeoutService
        extends Service {

    private BroadcastReceiver timeoutReceiver;
    private final IBinder binder = new LocalBinder();

    @Override
    public void onDestroy() {
        // Any destruction without a prior cancelTimeout, including the timeout path and a system
        // kill, requires a relock.
        if (!AppConfig.timeoutCancelled)
            AppConfig.relockRequired = true;
        try {
            // unregisterReceiver throws IllegalArgumentException if this receiver was never
            // registered, e.g. when the service is destroyed before onStartCommand runs.
            unregisterReceiver(timeoutReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void handleTimeout(Context context) {
        // Stopping the service leads to onDestroy, which unregisters the receiver.
        AppConfig.relockRequired = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the receiver, so repeated startTimeout calls leave exactly one
        // receiver registered.
        if (timeoutReceiver != null)
            unregisterReceiver(timeoutReceiver);
        timeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kr.co.lanleto.timeout"))
                    handleTimeout(context);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.lanleto.timeout");
        registerReceiver(timeoutReceiver, intentFilter);
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder
            extends Binder {
    }
}
