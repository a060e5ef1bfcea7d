/*
 * Pay-screen state for one service: the fare read from the service, a tip fraction and a password.
 * It is not Serializable and lives only as DataModel's current pay request.
 */
package com.dorriren.mobile.model;

public class PayServiceRequest {
    private Service service;
    private float tip;
    private String password;

    public Service getService() { return service; }
    public void setService(Service service) { this.service = service; }

    /** The amount to pay is the service's fare. */
    public float getAmount() { return service.getFare(); }

    /** Tip as a fraction of the amount (0.1 = 10 %). */
    public float getTip() { return tip; }
    public void setTip(float tip) { this.tip = tip; }

    /**
     * Fare plus the tip share. For example, a fare of 20.0 with a tip of 0.15 gives 20 + 3 = 23.0.
     * service must be set first, or getAmount throws NullPointerException.
     */
    public float getTotalAmount() { return getAmount() + getAmount() * tip; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
