/*
 * Checks that signing in makes the app register beacon regions from the server's beacon list with
 * the AltBeacon BeaconManager. It also checks that the application's didEnterRegion and
 * didExitRegion callbacks post notification 999 carrying the region's message. A later sign-in,
 * after the server's list and the company's BeaconUpdateTime change, must replace the monitored
 * set. The monitored regions are read back as a sorted map from unique id to first identifier.
 */
package kr.co.lanleto.companity.main;

import static app.login.MobileQueryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.lanleto.companity.ErpServerRule;
import stub.erp.Table;

/**
 * After sign-in the server's beacon regions are monitored; entering or leaving one posts its message;
 * a sign-in after the list changed monitors the new list.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Supplies erp.server, whose command answers and company record the test rewrites midway.
     */
    @Rule
    public final ErpServerRule erp = new ErpServerRule();

    @Test
    public void enteringAndLeavingAServerBeaconsRegionPostsItsMessages() throws Exception {
        // the device has a Bluetooth LE radio (else the library ignores monitoring)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Monitoring starts asynchronously after sign-in, hence the wait for both regions below.
        SignInTest.openMainScreen("kimjh", "kim1234");
        YlwApplication app = (YlwApplication) RuntimeEnvironment.getApplication();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        waitFor(() -> beaconManager.getMonitoredRegions().size() == 2);
        Region lobby = null;
        // A region's unique id is the server's BeaconSeq, so "1" picks out that beacon's region.
        for (Region region : beaconManager.getMonitoredRegions())
            if (region.getUniqueId().equals("1"))
                lobby = region;
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", lobby.getId1().toString());

        // the radio's part: the library reports the device entering, then leaving the lobby's region
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling the callbacks directly plays the radio's part. Both messages use notification id
        // 999, so the exit message replaces the enter message.
        app.didEnterRegion(lobby);
        assertEquals("본사 로비 구역에 들어왔습니다. ", text(shadowOf(notifications).getNotification(999)));
        app.didExitRegion(lobby);
        assertEquals("본사 로비 구역을 나갔습니다. ", text(shadowOf(notifications).getNotification(999)));

        // the server's list changes (beacon 1 replaced, 2 gone, 3 added): the next sign-in monitors exactly the new list
        erp.server.commands.register("_SCAMobileBeaconList", r -> Collections.singletonList(
                new Table("_SCAMobileBeaconList", "BeaconSeq", "UUID", "EnterMessage", "ExitMessage")
                        .addValues("1", "fda50693-a4e2-4fb1-afcf-c6eb07647825", "새 로비에 들어왔습니다.", "")
                        .addValues("3", "b9407f30-f5f8-466e-aff9-25556b57fe6d", "주차장에 들어왔습니다.", "")));
        // The company's BeaconUpdateTime changes along with the list before the second sign-in.
        erp.server.store.company.put("BeaconUpdateTime", "20261202090000");
        SignInTest.openMainScreen("kimjh", "kim1234");
        // Waits for beacon 3 to appear, then checks that beacon 1 now carries its new identifier
        // and that beacon 2 is no longer monitored.
        waitFor(() -> monitored(beaconManager).containsKey("3"));
        assertEquals("{1=fda50693-a4e2-4fb1-afcf-c6eb07647825, 3=b9407f30-f5f8-466e-aff9-25556b57fe6d}", monitored(beaconManager).toString());
    }

    /**
     * A TreeMap sorts by unique id, so toString gives a fixed order such as {1=..., 3=...} for the
     * exact comparison above.
     */
    private static Map<String, String> monitored(BeaconManager beaconManager) {
        Map<String, String> regions = new TreeMap<>();
        for (Region region : beaconManager.getMonitoredRegions())
            regions.put(region.getUniqueId(), region.getId1().toString());
        return regions;
    }

    /**
     * Reads the notification's body text from its extras; a notification without EXTRA_TEXT would
     * throw here on null.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
