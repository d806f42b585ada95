package stub.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device side of Google Play services' location service, which only a device
 * with Play services has (the host has none, so every call of its clients fails). The library
 * (play-services-location 21.0.1) stays: LocationServices.getSettingsClient and
 * getFusedLocationProviderClient still make their clients (internal.location.zzce and zzbp), and
 * these Robolectric shadows answer, in place of the device's service, the two client calls the app
 * makes: the location settings check succeeds, and the current location is the platform
 * LocationManager's last known location (the passive provider's: the newest that any provider got),
 * so a mock location still comes back as one. Put in place with
 * {@code @Config(shadows = {PlayLocationStandIn.Settings.class, PlayLocationStandIn.FusedLocation.class})}.
 */
public class PlayLocationStandIn {

    @Implements(className = "com.google.android.gms.internal.location.zzce")
    public static class Settings {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzbp")
    public static class FusedLocation {
        @Implementation
        protected Task<Location> getCurrentLocation(int priority, CancellationToken token) {
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        }
    }
}
