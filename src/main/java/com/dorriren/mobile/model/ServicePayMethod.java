/*
 * Fixed set of three pay methods; other code matches them against a service's stored pay method
 * name.
 */
package com.dorriren.mobile.model;

/** Pay methods as the backend names them; Service.getPayMethod() holds the name. */
public enum ServicePayMethod {
    CASH, APP, BUSINESS
}
