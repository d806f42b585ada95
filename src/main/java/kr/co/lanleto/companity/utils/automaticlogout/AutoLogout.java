/*
 * Schedules and cancels an inactivity timeout. startTimeout starts TimeoutService, whose receiver
 * listens for the kr.co.lanleto.timeout broadcast, and sets an RTC alarm to send that broadcast
 * timeoutMillis from now. cancelTimeout marks the timeout cancelled, removes the alarm and stops
 * the service.
 */
package kr.co.lanleto.companity.utils.automaticlogout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import kr.co.lanleto.companity.q0.AppConfig;

public class AutoLogout {
    /**
     * -1 disables the timeout; startTimeout then starts nothing.
     */
    public static long timeoutMillis = 10 * 60 * 1000; //10분

    /**
     * Request code 0 and a single action mean every call builds an intent that matches the
     * previous one, so AlarmManager.cancel finds the alarm. A further startTimeout call replaces
     * the pending alarm, pushing the deadline back instead of adding a second one.
     */
    private static PendingIntent createTimeoutIntent(Context context) {
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 0, new Intent("kr.co.lanleto.timeout"),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void cancelTimeout(Context context) {
        // Set before stopService, so that TimeoutService.onDestroy sees the cancellation and does
        // not request a relock.
        AppConfig.timeoutCancelled = true;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(createTimeoutIntent(context));
        context.stopService(new Intent(context, TimeoutService.class));
    }

    public static void startTimeout(Context context) {
        AppConfig.timeoutCancelled = false;
        if (timeoutMillis == -1) return;
        context.startService(new Intent(context, TimeoutService.class));
        // The deadline uses wall-clock time to match the RTC alarm, which does not wake a sleeping
        // device.
        long timeout_system_time = System.currentTimeMillis() + timeoutMillis;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, timeout_system_time, createTimeoutIntent(context));
    }
}
