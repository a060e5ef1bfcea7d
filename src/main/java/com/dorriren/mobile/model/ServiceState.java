/*
 * Fixed set of service states, declared from REQUESTED through RATED, so each constant's ordinal
 * follows this declaration order.
 */
package com.dorriren.mobile.model;

/** Service states as the backend names them; Service.getState() holds the name. */
public enum ServiceState {
    REQUESTED, ACCEPTED, ON_ROAD, PICK_UP_POINT, HIRED, DESTINATION, PENDING_PAYMENT, FINALIZED, RATED
}
