/*
 * Outcome of one asynctask: a success flag and the server's error text, which is null when none
 * was parsed.
 */
package com.dorriren.mobile.model;

public class Result {
    private boolean success;
    private String errorMessage;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
