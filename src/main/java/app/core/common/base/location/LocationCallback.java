package app.core.common.base.location;

/**
 * One location answer: the position, whether it was got, and when not, why
 * ("nopermission", "gpsoff", "gpserror", "mockprovider").
 */
public interface LocationCallback {
    void onLocation(double latitude, double longitude, boolean succeed, String error);
}
