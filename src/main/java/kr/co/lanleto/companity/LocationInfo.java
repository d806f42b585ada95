/*
 * Holds a place's name, address, address detail and map coordinates. The coordinates are
 * transient, so they are lost in Java serialization and getLocation returns null after
 * deserialization.
 */
package kr.co.lanleto.companity;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    private String name;
    private String address;
    private String addressDetail;
    private transient LatLng location;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(String addressDetail) {
        this.addressDetail = addressDetail;
    }

    @Override
    public String toString() {
        // Omits the coordinates when no location is set, as after deserialization.
        if (getLocation() == null) {
            return getName()+","+getAddress();
        }
        // For name "Home", address "Main St" and coordinates 37.5, 127.0, this gives "Home,Main
        // St,37.5,127.0"; a null name or address prints as "null".
        return getName()+","+getAddress()+","+getLocation().latitude+","+getLocation().longitude;
    }
}
