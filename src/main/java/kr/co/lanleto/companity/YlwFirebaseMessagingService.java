package kr.co.lanleto.companity;

import android.content.Intent;
import android.util.Log;

import b.o.a.a_2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.lanleto.companity.q0.AppConstants;

/**
 * Messages with "paperKey" go out as a local broadcast. All others are shown directly as
 * notifications.
 */
public class YlwFirebaseMessagingService extends FirebaseMessagingService {

    private a_2 localBroadcastManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().containsKey("paperKey")) {
            Intent intent = new Intent("kr.co.lanleto.forms.companity");
            String badge = remoteMessage.getData().get("badge");
            intent.putExtra("RemoteMsg", remoteMessage);
            // When g() is null, the broadcast asks for a counter update and the shared counter is
            // incremented.
            if (remoteMessage.g() == null) {
                intent.putExtra("UpdateCounter", true);
                AppConstants.updateCounter++;
            }

            // The badge must be numeric text. Otherwise Integer.parseInt throws
            // NumberFormatException.
            if (badge != null && !badge.isEmpty()) {
                intent.putExtra("badge", Integer.parseInt(badge));
            }

            localBroadcastManager.a(intent);

            // Notifies only while the app is in the background and g() is non-null.
            if (!AppConstants.isForeground && remoteMessage.g() != null) {
                PaperHelper.showPushNotification(YlwFirebaseMessagingService.this, remoteMessage);
            }

        } else {
            PaperHelper.showPushNotification(YlwFirebaseMessagingService.this, remoteMessage);
        }

    }

    @Override
    public void b(String s) {
        super.b(s);
        Log.e("token", "refresh");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is obtained here, before any message arrives.
        localBroadcastManager = a_2.a(getApplicationContext());
    }
}
