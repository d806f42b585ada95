package app.core.common.base.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns a position into its address with Android's Geocoder. The answer is the address lines,
 * each followed by "~,", so the first part of a split on "~," is the full address; "" when no
 * address is known.
 */
public class AddressResolver {
    private Context context;

    public AddressResolver(Context context) {
        this.context = context;
    }

    /** country: the country code whose language the address is written in ("kr"). */
    public String resolve(String country, double latitude, double longitude) {
        StringBuilder result = new StringBuilder();
        try {
            List<Address> addresses = new Geocoder(context, localeOf(country)).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                    result.append(address.getAddressLine(i)).append("~,");
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    private static Locale localeOf(String country) {
        for (Locale locale : Locale.getAvailableLocales())
            if (locale.getCountry().equalsIgnoreCase(country) && !locale.getLanguage().equals(""))
                return locale;
        return Locale.getDefault();
    }
}
