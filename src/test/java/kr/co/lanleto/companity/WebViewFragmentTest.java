package kr.co.lanleto.companity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import app.login.MobileQueryTest;
import kr.co.lanleto.companity.common.AppUtils;
import kr.co.lanleto.companity.common.JsBridge;
import kr.co.lanleto.companity.main.SignInTest;
import stub.location.PlayLocationStandIn;

/**
 * The web screen, from the app's start: signed in from the launcher, the main screen opens on the web screen;
 * each action the page posts through the "bridge" JavaScript interface. Robolectric's WebView
 * fetches no page, so the address MainActivity names is never called; the test loads its own page.
 * Play services' location service is the stand-in's (stubs/server/stub/location).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayLocationStandIn.Settings.class, PlayLocationStandIn.FusedLocation.class, WebViewFragmentTest.CityHallGeocoder.class})
public class WebViewFragmentTest {
    @Rule
    public final ErpServerRule erp = new ErpServerRule();
    private MainActivity host;
    private WebViewFragment fragment;
    private JsBridge bridge;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        host = SignInTest.openMainScreen("hanjw", "han1234");
        fragment = (WebViewFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_news_feed);
        WebView webView = fragment.getView().findViewById(R.id.webview);
        webView.loadUrl("data:text/html,<p>web</p>");
        web = shadowOf(webView);
        bridge = (JsBridge) web.getJavascriptInterface("bridge");
    }

    /** Installs an outside viewer that takes ACTION_VIEW of content: addresses. */
    public static void addContentViewer(Context context) {
        ComponentName viewer = new ComponentName("example.viewer", "example.viewer.ViewActivity");
        IntentFilter viewable = new IntentFilter(Intent.ACTION_VIEW);
        viewable.addCategory(Intent.CATEGORY_DEFAULT);
        viewable.addDataScheme("content");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, viewable);
    }

    /** The page's openmenu: the web screen, under the screens the drawer has added since, opens the drawer. */
    public static void openMenu(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WebViewFragment)
                ((WebViewFragment) f).setDrawerOpen(true);
    }

    /** FileProvider keeps its roots in a static map, which outlives the test's own folders: empties it. */
    public static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Robolectric's Geocoder answers only on an instance the test holds; AddressResolver makes its own: each answers this. */
    @Implements(Geocoder.class)
    public static class CityHallGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.KOREA);
            address.setAddressLine(0, "서울특별시 중구 세종대로 110");
            return Collections.singletonList(address);
        }
    }

    private void post(String message) {
        bridge.postMessage(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bridgeActionsDoTheirWork() throws Exception {
        Context app = host.getApplicationContext();

        post("{action:'openmenu'}");
        DrawerLayout drawer = host.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 30; frame++) {
            // The drawer slides in over the frames the platform draws.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        post("{action:'statusbar', param:{color:'#FF336699', systemColor:'black'}}");
        assertEquals(0xFF336699, host.getWindow().getStatusBarColor());
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, fragment.getView().getSystemUiVisibility());

        // The page gets the session that the sign-in cached.
        post("{action:'initdata', callback:{function:'onInit'}}");
        assertEquals("javascript: onInit(" + AppUtils.readJsonCache("sessionInfo", app) + ")", web.getLastLoadedUrl());
        assertTrue(web.getLastLoadedUrl().contains("\"sessionID\""));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        post("{action:'clearbadge'}");
        assertEquals(0, shadowOf(notifications).size());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        post("{action:'localip', callback:{function:'onIp'}}");
        assertEquals("javascript: onIp('192.168.0.23')", web.getLastLoadedUrl());

        post("{action:'closeloading', callback:{function:'onReady'}}");
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loadingContainer).getVisibility());
        assertEquals("javascript: onReady()", web.getLastLoadedUrl());

        // No location permission: the page hears why, in the app's words.
        post("{action:'loadgps', id:'g1', param:{afterEventName:'after'}, callback:{function:'onGps'}}");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host).getNextStartedActivity().getAction());
        fragment.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript: onGps(\"g1\", "));
        assertTrue(web.getLastLoadedUrl().contains("\"error\":\"nopermission\",\"message\":\"" + host.getString(R.string.noGPSAuth) + "\""));
        assertTrue(web.getLastLoadedUrl().contains("\"afterEventName\":\"after\""));

        // With the permission and the GPS off, the location settings check passes (the network gives
        // the position): the page gets the device's position and its address.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(37.5663);
        position.setLongitude(126.9779);
        locations.simulateLocation(position);
        post("{action:'loadgps', id:'g2', callback:{function:'onGps'}}");
        MobileQueryTest.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript: onGps(\"g2\", "));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("{\"status\":{\"succeed\":true},\"data\":"
                + "{\"latitude\":\"37.5663\",\"longitude\":\"126.9779\",\"address\":\"서울특별시 중구 세종대로 110\"}"));

        // The file comes from the page's service into Downloads and is handed to a viewer. As on a
        // device, Downloads lies in the external storage that the FileProvider shares.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        byte[] report = "월간 보고서".getBytes(StandardCharsets.UTF_8);
        erp.server.files.upload("D:\\ErpFiles\\Web\\report.txt", java.util.Base64.getEncoder().encodeToString(report), true);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addContentViewer(app);
        post("{action:'filedownload', id:'f1', param:{filePath:'D:/ErpFiles/Web/report.txt', serviceURL:'"
                + erp.server.url().substring(0, erp.server.url().length() - 1) + "', bis:'BIS'}, callback:{function:'onFile'}}");
        MobileQueryTest.waitFor(() -> web.getLastLoadedUrl().startsWith("javascript: onFile("));
        assertEquals("javascript: onFile('f1', {'status' : {'succeed' : true,'code' : ''}})", web.getLastLoadedUrl());
        File saved = new File(downloads, "report.txt");
        assertTrue(java.util.Arrays.equals(report, Files.readAllBytes(saved.toPath())));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getData().toString().endsWith("report.txt"));

        // The page's logout ends the session on the server and returns to Login.
        post("{action:'logout'}");
        MobileQueryTest.waitFor(host::isFinishing);
        assertTrue(erp.server.store.sessions.isEmpty());
    }
}
