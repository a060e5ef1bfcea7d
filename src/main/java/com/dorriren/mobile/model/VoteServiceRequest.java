/*
 * Carries one rating: the service being rated, a driver score, a vehicle score and a comment, with
 * getters and setters only.
 */
package com.dorriren.mobile.model;

public class VoteServiceRequest {
    private Service service;
    private int ratingDriver;
    private int ratingVehicle;
    /**
     * Starts empty rather than null, so a rating sent without a comment still has a message value.
     */
    private String message = "";

    public Service getService() { return service; }
    public void setService(Service service) { this.service = service; }
    public int getRatingDriver() { return ratingDriver; }
    public void setRatingDriver(int ratingDriver) { this.ratingDriver = ratingDriver; }
    public int getRatingVehicle() { return ratingVehicle; }
    public void setRatingVehicle(int ratingVehicle) { this.ratingVehicle = ratingVehicle; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
