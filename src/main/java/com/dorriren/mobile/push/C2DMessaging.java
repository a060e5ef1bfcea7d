/*
 * Starts a push registration by sending a REGISTER intent to the push service's package, with the
 * app identified by a broadcast PendingIntent and the sender id. The id arrives later as a
 * REGISTRATION broadcast, which C2DMBaseReceiver forwards to the backend.
 */
package com.dorriren.mobile.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Asks the device's push service (C2DM) for a registration; the answer reaches C2DMBaseReceiver. */
public class C2DMessaging {
    public static final String SENDER_ID = "push@ridesapp.example";
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    public static void register(Context context) {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // setPackage stops the intent from reaching any other service that handles the same
        // action.
        registrationIntent.setPackage(GSF_PACKAGE);
        // The PendingIntent only identifies the calling app to the service; FLAG_IMMUTABLE stops
        // its empty intent from being filled in.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", SENDER_ID);
        context.startService(registrationIntent);
    }
}
