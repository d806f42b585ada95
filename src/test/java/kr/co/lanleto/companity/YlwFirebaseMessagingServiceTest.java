/*
 * Checks how the push service handles an incoming message. A data message sends a local broadcast
 * carrying the badge, and a notification message while the app is not in the foreground posts a
 * system notification. The test registers a receiver for the service's broadcast action and resets
 * the static AppConstants state. It then feeds the service two RemoteMessages built from Bundles,
 * idling the main looper after each so that queued broadcasts and posts are delivered.
 */
package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kr.co.lanleto.companity.q0.AppConstants;

/** A push message raises the feed's badge, or posts a notification while the feed is away. */
@RunWith(RobolectricTestRunner.class)
public class YlwFirebaseMessagingServiceTest {

    @Test
    public void pushMessagesUpdateTheBadgeAndPostTheNotification() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> badges = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, which is why each message is followed
        // by an idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { badges.add(intent); }
        }, new IntentFilter("kr.co.lanleto.forms.companity"));
        // These statics outlive a test, so both are reset. isForeground false makes the second
        // message post a notification.
        AppConstants.badgeCount = 0;
        AppConstants.isForeground = false;
        YlwFirebaseMessagingService service = Robolectric.setupService(YlwFirebaseMessagingService.class);

        // what the platform hands the service: a data message about a new paper
        Bundle data = new Bundle();
        data.putString("paperKey", "77");
        data.putString("badge", "3");
        // The message has a paper key and a badge of 3 but no notification keys. It produces one
        // broadcast with badge 3 and UpdateCounter true, and raises badgeCount from 0 to 1.
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, badges.size());
        assertEquals(3, badges.get(0).getIntExtra("badge", 0));
        assertTrue(badges.get(0).getBooleanExtra("UpdateCounter", false));
        assertEquals(1, AppConstants.badgeCount);

        // a notification message while the feed is not on screen
        Bundle shown = new Bundle();
        shown.putString("paperKey", "78");
        // The gcm.n. keys are how a RemoteMessage carries a notification part, so the service sees
        // a title and a body.
        shown.putString("gcm.n.e", "1");
        shown.putString("gcm.n.title", "새 공지");
        shown.putString("gcm.n.body", "워크숍 일정이 바뀌었습니다.");
        service.onMessageReceived(new RemoteMessage(shown));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("새 공지", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // badgeCount stays at 1, so this notification message does not raise the count again.
        assertEquals(1, AppConstants.badgeCount);
    }
}
