/*
 * Starts Firebase and background beacon monitoring when the app process is created, and posts a
 * notification when a monitored beacon region is entered or left. onCreate registers a beacon
 * parser and restores the regions saved in BeaconDataStore, each a UUID string with an integer
 * index that becomes the region's unique id. startMonitoringRegion skips indexes already monitored
 * and adds the rest to one RegionBootstrap created on first use, which calls back into
 * didEnterRegion and didExitRegion. Those look up a message in BeaconDataStore and, if there is
 * one, show a notification opening MainActivity when signed in or LockScreenActivity otherwise,
 * then play a sound and vibrate briefly.
 */
package kr.co.lanleto.companity.main;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;

import java.util.Collection;
import java.util.HashMap;

import kr.co.lanleto.companity.MainActivity;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.beacon.BeaconDataStore;
import kr.co.lanleto.companity.q0.AppConfig;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.ScanState;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class YlwApplication extends Application implements BootstrapNotifier {

    private BeaconManager beaconManager;
    /**
     * Created by the first successful startMonitoringRegion call; later regions are added to the
     * same instance.
     */
    private RegionBootstrap regionBootstrap;

    private int notificationCounter = 9999;


    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        BackgroundPowerSaver manager = new BackgroundPowerSaver(this);

        // A static library setting, assigned here before any region is monitored.
        ScanState.MIN_SCAN_JOB_INTERVAL_MILLIS = 0;

        beaconManager = BeaconManager.getInstanceForApplication(this);
        // iBeacon layout
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // getRegions may return null, which the check below handles.
        HashMap<String, Integer> regions = new BeaconDataStore(this).getRegions();

        if (regions != null) {
            for (String uuidStr : regions.keySet()) {
                startMonitoringRegion(uuidStr, regions.get(uuidStr));
            }
        }
    }

    /**
     * Stops each region the manager currently monitors and also removes it from the bootstrap; a
     * RemoteException on one region is printed and the loop goes on to the next.
     */
    public void stopMonitoringAllRegions() {
        if (beaconManager != null) {
            Collection<Region> regions = beaconManager.getMonitoredRegions();
            for (Region region : regions) {
                if (region != null) {
                    try {
                        beaconManager.stopMonitoringBeaconsInRegion(region);
                        if (regionBootstrap != null) {
                            regionBootstrap.removeRegion(region);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void startMonitoringRegion(String uuiStr, int beaconIndex) {
        if (beaconManager != null) {
            Collection<Region> regions = beaconManager.getMonitoredRegions();
            for (Region region : regions) {
                // Duplicates are matched by unique id alone, so if index 3 is already monitored, a
                // call with index 3 returns without change even when the UUID differs.
                if (region.getUniqueId().equals("" + beaconIndex)) {
                    return;
                }
            }
        }

        try {
            // Only the first identifier is set, and the two null identifiers match any value; a
            // malformed UUID string makes Identifier.parse throw, which the catch logs.
            Region region = new Region(String.valueOf(beaconIndex), Identifier.parse(uuiStr), null, null);
            if (regionBootstrap == null) {
                regionBootstrap = new RegionBootstrap(this, region);
            } else {
                regionBootstrap.addRegion(region);
            }
        } catch (Exception e) {
            Log.e("beacon_check_uuid", e.getMessage());
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.e("skTest", "beacon-didEnter");
        // true asks for the enter message and false, in didExitRegion, the exit message; null
        // means nothing is shown.
        String message = new BeaconDataStore(this).lookupMessage(region, true);
        if (message != null) {
            showBeaconNotification(message);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.e("skTest", "beacon-didExit");
        String message = new BeaconDataStore(this).lookupMessage(region, false);
        if (message != null) {
            showBeaconNotification(message);
        }
    }

    /**
     * State changes are ignored; only enter and exit produce notifications.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {
    }

    private void showBeaconNotification(String s) {
        PackageManager pm = getPackageManager();
        try {
            Intent resultIntent;
            Log.e("skTest", "BeaconMessage" + AppConfig.signedIn);
            // The static signedIn flag is read when the notification is built, not when it is
            // tapped.
            resultIntent = new Intent(this, AppConfig.signedIn ? MainActivity.class : LockScreenActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every beacon notification share one
            // PendingIntent, whose contents are replaced each time.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists has no effect, so this runs on every
                // notification on Android O and later.
                notificationManager.createNotificationChannel(new NotificationChannel("beacon", "Beacon", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "beacon");
            builder.setSmallIcon(R.drawable.app_icon);
            builder.setAutoCancel(true);
            builder.setContentText(s + " ");
            builder.setContentIntent(resultPendingIntent);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            builder.setStyle(bigText);
            // The fixed id 999 makes each new beacon notification replace the previous one instead
            // of stacking.
            notificationManager.notify(999, builder.build());
            notificationCounter = (notificationCounter - 1) % 1000 + 9000;
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(this, notification);
            ringtone.play();
            ((Vibrator)getSystemService(YlwApplication.VIBRATOR_SERVICE)).vibrate(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
