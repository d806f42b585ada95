/*
 * Drives the auto-logout chain end to end under Robolectric. AutoLogout.startTimeout asks for
 * TimeoutService, and the test builds that service from the captured intent so that it schedules
 * an alarm. Firing the alarm's PendingIntent sets the static AppConfig.relockRequired flag. A
 * LockScreenActivity started with the relock extra must then start Login and finish. The flag is
 * static and shared across tests, so it is cleared before and after the run.
 */
package kr.co.lanleto.companity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import kr.co.lanleto.companity.q0.AppConfig;
import kr.co.lanleto.companity.utils.automaticlogout.AutoLogout;
import kr.co.lanleto.companity.utils.automaticlogout.TimeoutService;

/** When the auto-logout time is up the app is marked for re-lock, and the lock screen hands on to Login. */
@RunWith(RobolectricTestRunner.class)
public class AutoLogoutTest {

    @Test
    public void timeoutMarksReLockAndTheLockScreenHandsOnToLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.relockRequired = false;
        // Robolectric records the service start instead of running it, so the intent is picked up
        // below and the service is built by hand.
        AutoLogout.startTimeout(app);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimeoutService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; this is where the service schedules
        // its alarm.
        Robolectric.buildService(TimeoutService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm must fall timeoutMillis after now, give or take 1000 ms, to allow for the time
        // spent between scheduling and this check.
        assertEquals(AutoLogout.timeoutMillis, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Sending the operation delivers whatever the service registered, and idling the main
        // looper lets its receiver run before the flag is read.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(AppConfig.relockRequired);

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class,
                new Intent(app, LockScreenActivity.class).putExtra("relock", true)).setup().get();
        assertEquals(Login.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
        // Reset so that later tests in the same JVM do not start with the re-lock flag set.
        AppConfig.relockRequired = false;
    }
}
