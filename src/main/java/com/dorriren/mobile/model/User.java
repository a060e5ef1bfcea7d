/*
 * Holds the user's profile, credentials, business account, payment flags and promo discount, plus
 * two live collections: services keyed by id and favourite addresses. The collections are created
 * with the object and have no setters, so callers change the returned instances in place, and the
 * sync task refills the services map on every poll. Because the class is Serializable, every
 * field, the password and token included, belongs to its saved form.
 */
package com.dorriren.mobile.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** The app's user; kept across starts by DataModel. A user without token is not signed in. */
public class User implements Serializable {
    private String id;
    private String name;
    private String phone;
    private String phonePrefix;
    private String email;
    private String password;
    /**
     * The sync task and the push receiver check this before any authorised call, and logout clears
     * it while keeping the user object, as the tests assert.
     */
    private String token;
    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration follows insertion order, which
     * is the order in which the sync task puts the backend's list.
     */
    private HashMap<String, Service> services = new LinkedHashMap<String, Service>();
    /**
     * The field is never reassigned; callers add and remove entries on this list directly.
     */
    private ArrayList<Address> favouriteAdresses = new ArrayList<Address>();
    /**
     * Business account fields, filled from the business account screen; the number is expected
     * here right after that screen saves.
     */
    private String businessAccountNumber;
    private String businessAccountUser;
    private String businessAccountPassword;
    private String cardLastDigits;
    private boolean paymentActive;
    /**
     * Becomes true once a payment password exists; while it is false, the pay page asks for one
     * first.
     */
    private boolean hasAppPaymentPassword;
    private float discount;
    /**
     * Kept as text; nothing in this class parses it into a date.
     */
    private String discountExpirationString;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPhonePrefix() { return phonePrefix; }
    public void setPhonePrefix(String phonePrefix) { this.phonePrefix = phonePrefix; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    /** Services by service id. */
    public HashMap<String, Service> getServices() { return services; }
    /**
     * Returns the live list, not a copy, so changes made through it show in the user at once.
     */
    public ArrayList<Address> getFavouriteAdresses() { return favouriteAdresses; }
    public String getBusinessAccountNumber() { return businessAccountNumber; }
    public void setBusinessAccountNumber(String businessAccountNumber) { this.businessAccountNumber = businessAccountNumber; }
    public String getBusinessAccountUser() { return businessAccountUser; }
    public void setBusinessAccountUser(String businessAccountUser) { this.businessAccountUser = businessAccountUser; }
    public String getBusinessAccountPassword() { return businessAccountPassword; }
    public void setBusinessAccountPassword(String businessAccountPassword) { this.businessAccountPassword = businessAccountPassword; }
    public void setCardLastDigits(String cardLastDigits) { this.cardLastDigits = cardLastDigits; }
    public boolean isPaymentActive() { return paymentActive; }
    public void setPaymentActive(boolean paymentActive) { this.paymentActive = paymentActive; }
    public boolean hasAppPaymentPassword() { return hasAppPaymentPassword; }
    public void setHasAppPaymentPassword(boolean hasAppPaymentPassword) { this.hasAppPaymentPassword = hasAppPaymentPassword; }
    /** Promo discount as a percentage (10 = 10 %). */
    public float getDiscount() { return discount; }
    public void setDiscount(float discount) { this.discount = discount; }
    public String getDiscountExpirationString() { return discountExpirationString; }
    public void setDiscountExpirationString(String discountExpirationString) { this.discountExpirationString = discountExpirationString; }
}
