/*
 * Mutable holder that the request screens fill step by step and that DataModel keeps as
 * currentRequest. It holds the address, the time, the pay method, the options, a message and the
 * business-account credentials. It is not Serializable, so it is lost when the process ends.
 */
package com.dorriren.mobile.model;

import java.util.Calendar;

/** The service request being built on the request screens. */
public class Request {
    private Address address;
    private Calendar date;
    private boolean now;
    /**
     * A plain int holding the codes listed at its getter; nothing keeps it within that range.
     */
    private int payMethod;
    /**
     * The four option flags default to false and are set independently of each other.
     */
    private boolean optionPackaging;
    private boolean optionPet;
    private boolean optionEco;
    private boolean optionTaxiSix;
    /**
     * Empty by default, so an untouched message is text rather than null.
     */
    private String message = "";
    /**
     * The four business-account fields default to null and are set independently of payMethod.
     */
    private String businessAccountNumber;
    private String businessAccountUser;
    private String businessAccountRoute;
    private String businessAccountPassword;

    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Calendar getDate() { return date; }
    public void setDate(Calendar date) { this.date = date; }
    public boolean isNow() { return now; }
    public void setNow(boolean now) { this.now = now; }
    /** 0 cash, 1 app, 2 business. */
    public int getPayMethod() { return payMethod; }
    public void setPayMethod(int payMethod) { this.payMethod = payMethod; }
    public boolean isOptionPackaging() { return optionPackaging; }
    public void setOptionPackaging(boolean optionPackaging) { this.optionPackaging = optionPackaging; }
    public boolean isOptionPet() { return optionPet; }
    public void setOptionPet(boolean optionPet) { this.optionPet = optionPet; }
    public boolean isOptionEco() { return optionEco; }
    public void setOptionEco(boolean optionEco) { this.optionEco = optionEco; }
    public boolean isOptionTaxiSix() { return optionTaxiSix; }
    public void setOptionTaxiSix(boolean optionTaxiSix) { this.optionTaxiSix = optionTaxiSix; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getBusinessAccountNumber() { return businessAccountNumber; }
    public void setBusinessAccountNumber(String businessAccountNumber) { this.businessAccountNumber = businessAccountNumber; }
    public String getBusinessAccountUser() { return businessAccountUser; }
    public void setBusinessAccountUser(String businessAccountUser) { this.businessAccountUser = businessAccountUser; }
    public String getBusinessAccountRoute() { return businessAccountRoute; }
    public void setBusinessAccountRoute(String businessAccountRoute) { this.businessAccountRoute = businessAccountRoute; }
    public String getBusinessAccountPassword() { return businessAccountPassword; }
    public void setBusinessAccountPassword(String businessAccountPassword) { this.businessAccountPassword = businessAccountPassword; }
}
