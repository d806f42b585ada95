/*
 * A Serializable holder for a place: coordinates, name, address and address detail, plus width,
 * height and orientation ints. Getters and setters store values as given, with no checks. Being
 * Serializable lets it travel in Intent extras and Bundles.
 */
package kr.co.lanleto.companity;

import java.io.Serializable;

public class StoreLocation implements Serializable {

    /**
     * Coordinates stay 0.0 until set, so an unset location cannot be told apart from one really at
     * 0,0.
     */
    private double latitude;
    private double longitude;
    private String name;
    private String address;
    private String addressDetail;
    private int height;
    private int width;
    private int orientation;

    public String getAddress() {
        return address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getWidth() {
        return width;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getAddressDetail() {
        return addressDetail;
    }

    public void setAddressDetail(String addressDetail) {
        this.addressDetail = addressDetail;
    }
}
