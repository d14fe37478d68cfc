/*
 * Holds one location fix and a device id; Gson serializes the private fields by name, so renaming
 * a field changes the JSON key.
 */
package com.torbelor.bipark.njnagarden.model;

/**
 * description：定位结果，以json发送到网页
 */
public class LocationModel {

    private String address;
    private double longitude;
    private double latitude;
    private String deviceId;

    public LocationModel(String address, double longitude, double latitude, String deviceId) {
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.deviceId = deviceId;
    }
}
