/*
 * Serializable model of one taxi service as the backend reports it. It is held in the User's
 * services and saved with the user. fromJson and taxiFromJson turn backend JSON into Service and
 * Taxi objects. clone gives a copy with its own cloned Taxi, while Address and Calendar stay
 * shared. State and pay method are kept as the string names of their enums.
 */
package com.dorriren.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Service implements Serializable, Cloneable {
    private String id;
    /**
     * Compared against ServiceState names as strings; VoteServiceAsynctask, for example, checks it
     * for RATED.
     */
    private String state;
    private String lastState;
    private Calendar startDate;
    private Address address;
    private Taxi taxi;
    private String payMethod;
    private String paymentState;
    /**
     * Stays 0 when the backend sends no fare.
     */
    private float fare;
    private boolean cancellable;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /** A ServiceState name. */
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    /** The state before the last refresh. */
    public String getLastState() { return lastState; }
    public void setLastState(String lastState) { this.lastState = lastState; }
    public Calendar getStartDate() { return startDate; }
    public void setStartDate(Calendar startDate) { this.startDate = startDate; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Taxi getTaxi() { return taxi; }
    public void setTaxi(Taxi taxi) { this.taxi = taxi; }
    /** A ServicePayMethod name. */
    public String getPayMethod() { return payMethod; }
    public void setPayMethod(String payMethod) { this.payMethod = payMethod; }
    public String getPaymentState() { return paymentState; }
    public void setPaymentState(String paymentState) { this.paymentState = paymentState; }
    public float getFare() { return fare; }
    public void setFare(float fare) { this.fare = fare; }
    public boolean isCancellable() { return cancellable; }
    public void setCancellable(boolean cancellable) { this.cancellable = cancellable; }

    @Override
    public Object clone() {
        try {
            Service service = (Service) super.clone();
            if (taxi != null) service.taxi = (Taxi) taxi.clone();
            return service;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a SERVICE object of the backend (same reading as LoginAsynctask). */
    public static Service fromJson(JSONObject jsonService) throws JSONException, ParseException {
        Service service = new Service();
        // optString with a null fallback keeps absent keys as null rather than as empty strings.
        service.setId(jsonService.optString("id", null));
        service.setState(jsonService.optString("state", null));

        // start_date is required. getString throws JSONException when it is missing, and parse
        // throws ParseException when it does not match the day/month/year 24-hour pattern. No zone
        // is set, so the device's default time zone applies.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(df.parse(jsonService.getString("start_date")));
        service.setStartDate(startDate);

        // An Address is always created; without a "location" object its coordinates stay 0.
        Address address = new Address();
        address.setName(jsonService.optString("address", null));
        JSONObject jsonLocation = jsonService.optJSONObject("location");
        if (jsonLocation != null) {
            address.setLatitude(jsonLocation.getDouble("latitude"));
            address.setLongitude(jsonLocation.getDouble("longitude"));
        }
        service.setAddress(address);

        JSONObject jsonTaxi = jsonService.optJSONObject("taxi");
        if (jsonTaxi != null) {
            service.setTaxi(taxiFromJson(jsonTaxi));
        }
        service.setPayMethod(jsonService.optString("pay_method", null));
        service.setPaymentState(jsonService.optString("payment_state", null));
        // A missing fare becomes 0, and a missing cancellable becomes false.
        service.setFare((float) jsonService.optDouble("fare", 0));
        service.setCancellable(jsonService.optBoolean("cancellable"));
        return service;
    }

    /** Reads a TAXI object of the backend. */
    public static Taxi taxiFromJson(JSONObject jsonTaxi) throws JSONException {
        Taxi taxi = new Taxi();
        taxi.setId(jsonTaxi.getString("id"));
        taxi.setLicense(jsonTaxi.getString("license_number"));
        JSONObject jsonLocation = jsonTaxi.optJSONObject("location");
        if (jsonLocation != null) {
            taxi.setLatitude(jsonLocation.getDouble("latitude"));
            taxi.setLongitude(jsonLocation.getDouble("longitude"));
        }
        return taxi;
    }
}
