/*
 * Wraps the raw text of one push broadcast; the text is null when the broadcast had no message
 * extra.
 */
package com.dorriren.mobile.push;

/** A push message received from the device's push service. */
public class PushMessage {
    private String message;

    public PushMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
