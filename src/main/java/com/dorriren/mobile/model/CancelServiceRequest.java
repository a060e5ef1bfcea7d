/*
 * Holds the answers given on the cancel screen for one service: whether the request was a mistake,
 * whether another taxi was taken, and a free message. DataModel keeps it as the current cancel
 * request. It is not Serializable, so it lasts only while the app runs.
 */
package com.dorriren.mobile.model;

public class CancelServiceRequest {
    private Service service;
    private boolean byMistake;
    private boolean otherTaxi;
    /**
     * Starts empty rather than null, so a message that was never typed still reads as text.
     */
    private String message = "";

    public Service getService() { return service; }
    public void setService(Service service) { this.service = service; }
    public boolean isByMistake() { return byMistake; }
    public void setByMistake(boolean byMistake) { this.byMistake = byMistake; }
    public boolean isOtherTaxi() { return otherTaxi; }
    public void setOtherTaxi(boolean otherTaxi) { this.otherTaxi = otherTaxi; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
