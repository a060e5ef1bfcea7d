/*
 * Holds one taxi's id, licence and position as plain fields; the sync task builds these from the
 * backend's taxi list and keys them by id in DataModel's taxi map.
 */
package com.dorriren.mobile.model;

import java.io.Serializable;

public class Taxi implements Serializable, Cloneable {
    private String id;
    private String license;
    private double latitude;
    private double longitude;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLicense() { return license; }
    public void setLicense(String license) { this.license = license; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, and with only strings and doubles as fields, the
            // copy shares nothing that can change.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot be reached, since the class implements Cloneable, so it is rethrown as
            // an error rather than declared.
            throw new AssertionError(e);
        }
    }
}
