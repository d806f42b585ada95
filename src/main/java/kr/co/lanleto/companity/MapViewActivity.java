/*
 * Lets the user pick a location on a Google map and returns it to the caller as a StoreLocation in
 * the "mapObj" extra. onCreate reads a starting StoreLocation and flags from the intent, then
 * either asks for fine-location permission or goes straight to setupLocationClient, which connects
 * a Play services client and wires the OK and close buttons. onConnected then requests the map
 * fragment's map, and onMapReady sets up the map, the marker and the search controls. Long-press,
 * address search and the my-location button all go through showLocation, which keeps one marker
 * and the locationHolder selection in step with geocoded addresses. A selection of exactly (0,0)
 * counts as no selection everywhere.
 */
package kr.co.lanleto.companity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kr.co.lanleto.companity.r0.MessageBox;
import kr.co.lanleto.companity.org.WindowUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own callback for the map, the client connection and its failures, location
 * updates, and map clicks and long-presses.
 */
public class MapViewActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMapClickListener, LocationListener, GoogleMap.OnMapLongClickListener {

    private static final String TAG = MapViewActivity.class.getSimpleName();

    /**
     * Play services client built in setupLocationClient; location updates are removed and it is
     * disconnected in onDestroy.
     */
    private GoogleApiClient apiClient;
    /**
     * Created in setupLocationClient right after connect() and passed to requestLocationUpdates in
     * onConnected; it keeps the library's default settings.
     */
    private LocationRequest locationRequest = null;
    /**
     * Last fused-provider fix, read in moveToLastLocation, kept across recreation under the
     * "location" key and cleared by updateMyLocation when permission is missing.
     */
    private Location lastLocation;
    private GoogleMap map;
    /**
     * The current selection that the OK button returns; a location of exactly (0,0) means nothing
     * is selected yet.
     */
    private LocationInfo locationHolder;
    /**
     * Set once the permission dialog has been answered, so updateMyLocation does not prompt a
     * second time.
     */
    private boolean permissionAsked = false;
    /**
     * Whether fine-location access was granted; gates the my-location layer, the last-fix lookup
     * and location updates.
     */
    private boolean hasPermission;
    /**
     * Only ever restored from saved state; when present, moveToLastLocation restores this view
     * instead of using the last fix.
     */
    private CameraPosition cameraPosition;
    private SharedPreferences prefs;
    /**
     * True when the map should start from the device's position rather than from a location passed
     * in the intent.
     */
    private boolean useCurrentLocation;

    /**
     * From the "IsSearchDragDisabled" extra: turns off the search controls, long-press picking and
     * the my-location button handler, and lets the "zoom" extra set the zoom.
     */
    private boolean searchDragDisabled;
    /**
     * Static, so a zoom read in one launch stays in effect for later instances of this activity in
     * the same process.
     */
    private static int zoom = 15;
    /**
     * The single marker; showLocation creates it on first use and afterwards only moves and
     * relabels it.
     */
    private Marker marker;
    /**
     * Latest fix from location updates, used by the my-location button; null until the first
     * update arrives.
     */
    private LatLng lastLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Restores the fix and camera that onSaveInstanceState stored before recreation.
        if(savedInstanceState != null) {
            lastLocation = savedInstanceState.getParcelable("location");
            cameraPosition = savedInstanceState.getParcelable("camera_position");
        }

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The theme must be applied before setContentView so the inflated layout picks it up.
        applyColorTheme();

        setContentView(R.layout.map_activity);

        useCurrentLocation = true;
        locationHolder = new LocationInfo();

        StoreLocation loc = (StoreLocation) (getIntent().getSerializableExtra("LocationInfo"));
        searchDragDisabled = getIntent().getBooleanExtra("IsSearchDragDisabled", false);

        // The zoom extra is a decimal string rounded up, e.g. "12.3" becomes 13; anything
        // unparsable falls back to 15. It is read only in search/drag-disabled mode.
        if(searchDragDisabled && getIntent().getStringExtra("zoom") != null){
            try {
                zoom = (int)Math.ceil(Double.valueOf(getIntent().getStringExtra("zoom")));
            } catch (Exception e) {
                zoom = 15;
            }

        }

        // A passed location is used as given and the device position is ignored; without one, the
        // selection starts at (0,0), meaning unset, and the device position is used unless
        // search/drag is disabled.
        if(loc != null && !searchDragDisabled){
            float lat = Float.parseFloat(String.valueOf(loc.getLatitude()));
            float lng = Float.parseFloat(String.valueOf(loc.getLongitude()));

            locationHolder.setLocation(new LatLng(lat, lng));
            useCurrentLocation = false;
        } else if (loc == null){
            float lat = 0, lng = 0;
            locationHolder.setLocation(new LatLng(lat, lng));
            useCurrentLocation = !searchDragDisabled;
        } else if(!searchDragDisabled){
            float lat = 0, lng = 0;
            locationHolder.setLocation(new LatLng(lat, lng));
        } else {
            float lat, lng;
            lat = Float.parseFloat(String.valueOf(loc.getLatitude()));
            lng = Float.parseFloat(String.valueOf(loc.getLongitude()));
            locationHolder.setLocation(new LatLng(lat, lng));
            useCurrentLocation = false;
        }

        // Without a network the activity finishes and the setup below is skipped.
        if(!WindowUtils.isNetworkConnected(this)){
            Toast.makeText(this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Current-location mode needs permission first; checkLocationPermission either sets up the
        // client at once or leaves it to onRequestPermissionsResult.
        if(useCurrentLocation) {
            checkLocationPermission();
        } else {
            setupLocationClient();
        }
    }

    /**
     * Syncs the map's my-location layer and button with the permission state and does nothing
     * until the map exists. It prompts only if no prompt has been answered yet and the device
     * position is wanted.
     */
    private void updateMyLocation() {
        if(map == null)return;

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        } else {
            if(!permissionAsked && useCurrentLocation){

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION} , 1);
            }
        }

        if(hasPermission){
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            map.setMyLocationEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            // Drops the previous fix, so onSaveInstanceState then stores null for it.
            lastLocation = null;
        }
    }

    /**
     * Puts the marker at the given point, labels it with the address's first two lines and records
     * point and address in locationHolder. A null address is looked up by reverse geocoding first.
     */
    private void showLocation(LatLng currentLatLng, Address address){

        if (address == null) {
            address = reverseGeocode(currentLatLng.latitude, currentLatLng.longitude);
        }

        if (address != null) {

            // Missing lines become empty strings, so the marker title, snippet and the stored
            // address never end up null.
            String adress1 = (address.getAddressLine(0) == null) ? "" : address.getAddressLine(0);
            String adress2 = "";
            if(address.getAddressLine(1) != null)
                adress2 = address.getAddressLine(1);

            // The first call adds the marker and animates to the configured zoom; later calls keep
            // the user's zoom and only pan.
            if (marker == null) {
                MarkerOptions marker = new MarkerOptions();
                marker.position(currentLatLng);
                marker.title(address.getAddressLine(0));
                marker.snippet(address.getAddressLine(1));
                this.marker = map.addMarker(marker);
                CameraPosition.Builder aaaa = new CameraPosition.Builder();
                aaaa.target(currentLatLng);
                aaaa.zoom(zoom);
                CameraPosition zzzz = aaaa.build();

                map.animateCamera(CameraUpdateFactory.newCameraPosition(zzzz));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLng(currentLatLng));
            }
            this.marker.setTitle(adress1);
            this.marker.setPosition(currentLatLng);
            this.marker.setSnippet(adress2);
            this.marker.showInfoWindow(); // show pop up

            locationHolder.setAddressDetail(adress2);
            locationHolder.setAddress(adress1);
            locationHolder.setLocation(currentLatLng);

        }else{

            // With no address the activity closes after an error toast.
            Toast.makeText(this, getString(R.string.location_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Returns the first address for the point. Any exception, such as get(0) on an empty result
     * list or a geocoder I/O error, is shown as a toast and replaced by an address with two blank
     * lines and the given coordinates, after panning the camera there.
     */
    public Address reverseGeocode(double latitude, double longitude){
        Address address = null;
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
            address = addressList.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            address = new Address(Locale.getDefault());

            address.setAddressLine(0, "");
            address.setAddressLine(1, "");

            address.setLatitude(latitude);
            address.setLongitude(longitude);
            // Uses map, so it relies on onMapReady having run; every caller is the map setup
            // itself or a handler wired there.
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

            return address;
        }

        return address;
    }

    /**
     * With permission already granted the client is set up at once; otherwise the request-code-1
     * prompt leads to onRequestPermissionsResult, which sets it up whatever the answer.
     */
    private void checkLocationPermission(){

        if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            hasPermission = true;
            setupLocationClient();
        }else{

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * With no restored camera, a last fix in current-location mode becomes the selection, so the
     * marker placed next in onMapReady appears at the device position.
     */
    private void moveToLastLocation(){
        if(hasPermission)
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // A restored camera wins and the selection is left unchanged.
        if(cameraPosition != null){
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            if(lastLocation != null && useCurrentLocation){
                locationHolder.setLocation(new LatLng(
                        lastLocation.getLatitude(), lastLocation.getLongitude()));
            }else if(useCurrentLocation){
                Toast.makeText(this, R.string.location_not_detected, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only records the fix; the camera and selection move only when the my-location button is
     * pressed.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * A failed Play services connection closes the activity.
     */
    @Override
    public void onConnectionFailed(ConnectionResult e){

        Toast.makeText(this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Runs after onConnected asked the fragment for the map. It sets up the my-location layer,
     * applies a restored camera or last fix, places the marker at a non-zero selection, then wires
     * the search field, the search and clear buttons and the my-location button.
     */
    @Override
    public void onMapReady(GoogleMap map){
        try {

            this.map = map;

            updateMyLocation();
            // Must run before the selection is read below, since it may replace it with the device
            // fix.
            if(hasPermission)
                moveToLastLocation();
            this.map.setOnMapClickListener((GoogleMap.OnMapClickListener)this);

            if(! searchDragDisabled){
                this.map.setOnMapLongClickListener((GoogleMap.OnMapLongClickListener)this);
            }

            this.map.getUiSettings().setCompassEnabled(true);
            this.map.getUiSettings().setZoomControlsEnabled(true);
            this.map.getUiSettings().setMapToolbarEnabled(true);
            this.map.getUiSettings().setZoomGesturesEnabled(true);

            CameraPosition.Builder aaaa;
            CameraPosition zzzz;

            LatLng savedLatLng  = locationHolder.getLocation();

            // (0,0) is the unset value, so no marker or camera move happens until the user picks a
            // point.
            if(savedLatLng.latitude != 0D || savedLatLng.longitude != 0D){
                Address address = reverseGeocode(locationHolder.getLocation().latitude,locationHolder.getLocation().longitude);

                // Only the first line is stored here; the detail stays unset until showLocation
                // runs, and the OK button sends a null detail as an empty string.
                locationHolder.setAddress(address.getAddressLine(0));

                MarkerOptions marker = new MarkerOptions();
                marker.position(locationHolder.getLocation());
                marker.title(address.getAddressLine(0));
                marker.snippet(address.getAddressLine(1));
                this.marker = map.addMarker(marker);
                this.marker.showInfoWindow();
                aaaa = new CameraPosition.Builder();
                aaaa.target(locationHolder.getLocation());
                aaaa.zoom(zoom);
                zzzz = aaaa.build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(zzzz));

               // Replaces the activity's own click listener with one that likewise just pans to
               // the tapped point.
               map.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
                   @Override
                   public void onMapClick(LatLng latlng) {
                       MapViewActivity.this.map.animateCamera(CameraUpdateFactory.newLatLng(latlng));
                   }
               });
            }
        }catch(NullPointerException e){
            Toast.makeText(this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
        }

        final EditText searchField = (EditText)findViewById(R.id.map_place_search);
        final ImageButton searchButton = (ImageButton)findViewById(R.id.map_search);
        final ImageButton closeButton = (ImageButton)findViewById(R.id.map_close_pop_up);

        // In disabled mode the controls stay visible but take no input.
        if(searchDragDisabled){
            searchButton.setEnabled(false);
            searchField.setEnabled(false);
            closeButton.setEnabled(false);
        }

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchLocation(searchField.getText().toString());
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action triggers a lookup; returning false leaves
                // other actions to default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchLocation(searchField.getText().toString());
                    return true;
                }else
                    return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText(null);
            }
        });

        // The layer is on only if updateMyLocation found permission granted.
        if(this.map.isMyLocationEnabled() && !searchDragDisabled) {
            this.map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

                @Override
                public boolean onMyLocationButtonClick() {
                    // Before the first location update a press does nothing; returning true also
                    // keeps the map from doing its own recentring.
                    if (lastLatLng != null) {
                        MapViewActivity.this.map.animateCamera(CameraUpdateFactory.newLatLng(lastLatLng));

                        showLocation(lastLatLng, null);
                        locationHolder.setLocation(lastLatLng);
                    }
                    return true;
                }
            });
        }

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int len = searchField.getText().toString().length();
            }
        });
    }

    /**
     * A tap only pans the camera; it never changes the selection.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Geocodes the typed text and shows the first match through showLocation, passing the found
     * address so no reverse lookup follows. Empty text only shows a warning.
     */
    public void searchLocation(String address){

        if(address.length() == 0) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.location_field_warning), Toast.LENGTH_SHORT).show();
            return;
        }
        List<Address> addressList = null;

        Geocoder geocoder = new Geocoder(this);
        try {
            addressList = geocoder.getFromLocationName(address, 1);
        } catch (IOException e) {
            Toast.makeText(this, R.string.location_exception, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        if(addressList == null) {
            Toast.makeText(this, R.string.location_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if(addressList.size() == 0) {
            Toast.makeText(this, getString(R.string.location_error), Toast.LENGTH_SHORT).show();
            return;
        }

           Address selectedAddress = addressList.get(0);
        showLocation(new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude()), selectedAddress);

        // Reached only when a match was shown, so the keyboard stays up after a failed search.
        WindowUtils.hideKeyboardFromFocus(this);
    }

    /**
     * Registered only when search/drag is enabled; the address is resolved here, so showLocation
     * does no second lookup.
     */
    @Override
    public void onMapLongClick(LatLng latLng){
        showLocation(latLng, reverseGeocode(latLng.latitude,latLng.longitude));
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Play services connection suspended");
    }

    /**
     * Once the client connects, asks the fragment for the map and, with permission, starts
     * location updates into onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {

        SupportMapFragment supportMapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);

        if(supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);
            // When the client was set up without a permission check, as for a passed-in location,
            // hasPermission is still false, so the real state is read here.
            if (!hasPermission) {
                hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            if (hasPermission) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
        else {
            // Without the map fragment it falls back to the permission check, which can set up the
            // client again.
            checkLocationPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // The isConnected check keeps these calls off a client that never connected or is already
        // disconnected.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Handles the request-code-1 prompt. The client is set up whether or not access was granted,
     * so the map still appears for manual picking; a denial only shows a toast, and any other code
     * leaves hasPermission false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults){

        hasPermission = false;
        switch (requestCode){
            case 1: {

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                } else{
                    Toast.makeText(this, getString(R.string.location_permission_errror),
                            Toast.LENGTH_SHORT).show();
                }
                setupLocationClient();
                permissionAsked = true;
                break;
            }
        }

        // If the map is not ready yet, updateMyLocation returns at once and onMapReady applies the
        // permission later.
        if(hasPermission)
            updateMyLocation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera and location are saved only once the map is ready.
        if(map != null){
            outState.putParcelable("camera_position", map.getCameraPosition());
            outState.putParcelable("location", lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the stored "colorSet" value 1 to 6 to a theme; a missing key reads as 2, and any other
     * value, e.g. 0 or 7, also gives the green theme.
     */
    private void applyColorTheme(){

        switch (prefs.getInt("colorSet", 2)){
            case 1:
                setTheme(R.style.OrangeTheme);
                break;
            case 2:
                setTheme(R.style.GreenTheme);
                break;
            case 3:
                setTheme(R.style.LightGreenTheme);
                break;
            case 4:
                setTheme(R.style.LightBlueTheme);
                break;
            case 5:
                setTheme(R.style.BlueTheme);
                break;
            case 6:
                setTheme(R.style.StrongOrangeTheme);
                break;
            default:
                setTheme(R.style.GreenTheme);
                break;
        }
    }

    /**
     * Builds and connects the Play services client with this activity as its callbacks, creates
     * the location request and wires the OK and close buttons. The connection result arrives later
     * in onConnected or onConnectionFailed.
     */
    public void setupLocationClient(){

        try {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            // enableAutoManage ties the client's connect and disconnect to this activity's
            // lifecycle and sends unresolved failures to onConnectionFailed.
            builder.enableAutoManage(this, this);
            builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this);
            builder.addApi(LocationServices.API);
            builder.addApi(com.google.android.gms.location.places.Places.GEO_DATA_API);
            builder.addApi(com.google.android.gms.location.places.Places.PLACE_DETECTION_API);
            apiClient = builder.build();
            apiClient.connect();
        } catch (Exception e){
            Toast.makeText(this, getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
            // finish() does not leave this method, so the request and button handlers below are
            // still set up.
            finish();
        }
        locationRequest = LocationRequest.create();

        findViewById(R.id.toolbar_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Default Lat, Lng 가 선택되지 않았으면 메시지 표시 후 팝업 종료 하지 않음.
                if (locationHolder.getLocation().latitude == 0 && locationHolder.getLocation().longitude == 0){
                    MessageBox msgBox = new MessageBox(MapViewActivity.this);
                    msgBox.setType("MsgBoxTypeOK");
                    msgBox.setMessage(getResources().getString(R.string.location_select));
                    msgBox.show(MapViewActivity.this);
                    msgBox.setCancelable(false);
                    return;
                }

                // The result carries the selection, the rounded camera zoom and the map view's
                // pixel size; an unset detail is sent as an empty string.
                Intent locIntent = new Intent();
                StoreLocation loc = new StoreLocation();
                loc.setAddressDetail((locationHolder.getAddressDetail() == null) ? "" : locationHolder.getAddressDetail());
                loc.setAddress(locationHolder.getAddress());
                loc.setLongitude(locationHolder.getLocation().longitude);
                loc.setLatitude(locationHolder.getLocation().latitude);
                // The zoom goes through setOrientation rounded to the nearest int, e.g. 14.6 gives
                // 15 and 14.4 gives 14.
                loc.setOrientation((int) Math.rint(map.getCameraPosition().zoom));
                View mapView = findViewById(R.id.map);

                // The map view's size in pixels at the moment of confirming.
                loc.setHeight(mapView.getHeight());
                loc.setWidth(mapView.getWidth());
                locIntent.putExtra("mapObj", loc);

                setResult(Activity.RESULT_OK, locIntent);
                finish();

            }
        });

        findViewById(R.id.close_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setResult, so the caller gets the default cancelled result.
                finish();
            }
        });
    }

}
