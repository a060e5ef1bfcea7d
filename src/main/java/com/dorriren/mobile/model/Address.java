/*
 * Serializable place used by services and requests: display name, city, postal code and
 * coordinates. Being Serializable lets it be written out inside the User that DataModel stores.
 */
package com.dorriren.mobile.model;

import java.io.Serializable;

public class Address implements Serializable {
    private String name;
    private String city;
    private String postalCode;
    /**
     * Degrees; both stay 0 until set, which Service.fromJson leaves them at when the backend sends
     * no location.
     */
    private double latitude;
    private double longitude;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
}
