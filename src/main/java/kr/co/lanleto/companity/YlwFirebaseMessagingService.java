/*
 * Receives push messages. Data messages carrying "paperKey" are rebroadcast locally under a fixed
 * action with the message, an optional badge number and a counter flag. They are shown as a
 * notification only when the app is in the background and the message has a notification payload;
 * all other messages are always shown. onCreate sets up the broadcast manager that
 * onMessageReceived depends on.
 */
package kr.co.lanleto.companity;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.lanleto.companity.q0.AppConstants;

public class YlwFirebaseMessagingService extends FirebaseMessagingService {

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().containsKey("paperKey")) {
            Intent intent = new Intent("kr.co.lanleto.forms.companity");
            String badge = remoteMessage.getData().get("badge");
            intent.putExtra("RemoteMsg", remoteMessage);
            // When getNotification() is null, the broadcast asks for a counter update and the shared counter is
            // incremented.
            if (remoteMessage.getNotification() == null) {
                intent.putExtra("UpdateCounter", true);
                AppConstants.badgeCount++;
            }

            if (badge != null && !badge.isEmpty()) {
                // The badge has to be a decimal integer string; a missing or empty value leaves
                // the extra unset.
                intent.putExtra("badge", Integer.parseInt(badge));
            }

            localBroadcastManager.sendBroadcast(intent);

            // Notifies only while the app is in the background and getNotification() is non-null.
            if (!AppConstants.isForeground && remoteMessage.getNotification() != null) {
                PaperHelper.showNotification(YlwFirebaseMessagingService.this, remoteMessage);
            }

        } else {
            PaperHelper.showNotification(YlwFirebaseMessagingService.this, remoteMessage);
        }

    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Logs the refresh only; the token itself is not stored or sent.
        Log.e("token", "refresh");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used so that the broadcast manager is independent of this
        // service instance's lifetime.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }
}
