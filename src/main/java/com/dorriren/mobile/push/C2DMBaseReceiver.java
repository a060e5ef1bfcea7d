/*
 * Handles two broadcast actions. A registration result's id is posted to the backend under the
 * current user's token on a throwaway thread. An incoming message is wrapped in a PushMessage and
 * passed to every registered listener, but only while both static switches are on. A message that
 * arrives while either switch is off is dropped, not queued. The listener list and the switches
 * are static, so they do not depend on which receiver instance handles a broadcast.
 */
package com.dorriren.mobile.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the push service's broadcasts: the registration id (sent to the backend for a signed-in
 * user) and the messages, handed to the listeners while they are enabled and the app runs.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
    public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    public interface OnNewPushListener {
        void OnNewPushEvent(PushMessage push);
    }

    /**
     * addListener refuses duplicates, so one listener is called at most once per message.
     */
    private static final List<OnNewPushListener> listeners = new ArrayList<OnNewPushListener>();
    /**
     * Both switches start false, so nothing is delivered until enableListeners() and
     * setAppRunning(true) have both been called.
     */
    private static boolean listenersEnabled = false;
    private static boolean appRunning = false;

    public static void addListener(OnNewPushListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeListener(OnNewPushListener listener) {
        listeners.remove(listener);
    }

    public static void enableListeners() {
        listenersEnabled = true;
    }

    public static void disableListeners() {
        listenersEnabled = false;
    }

    public static void setAppRunning(boolean running) {
        appRunning = running;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (REGISTRATION_ACTION.equals(intent.getAction())) {
            // A failed registration carries no id, so nothing is sent then.
            String registrationId = intent.getStringExtra("registration_id");
            User user = DataModel.getInstance().getUser();
            // Without a token the id is not sent, and nothing here keeps it for a later sign-in.
            if (registrationId != null && user != null && user.getToken() != null) {
                sendRegistration(registrationId, user.getToken());
            }
        } else if (RECEIVE_ACTION.equals(intent.getAction())) {
            // Built before the switch check, even when it will be dropped; the text is null when
            // the broadcast has no message extra.
            PushMessage push = new PushMessage(intent.getStringExtra("message"));
            if (listenersEnabled && appRunning) {
                // Iterates over a copy, so a listener may add or remove listeners from inside its
                // callback.
                for (OnNewPushListener listener : new ArrayList<OnNewPushListener>(listeners)) {
                    listener.OnNewPushEvent(push);
                }
            }
        }
    }

    /** POST /devices in a background thread. */
    private void sendRegistration(final String registrationId, final String token) {
        // onReceive runs on the main thread, where network calls are not allowed, so the POST runs
        // on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
                try {
                    HttpPost request = new HttpPost("http://ws.backend.example:7551/devices" + DataModel.getInstance().getHttpApiDebugExtra());
                    request.setHeader("Content-type", "application/json");
                    request.addHeader("Authorization", "Bearer " + token);
                    JSONObject json = new JSONObject();
                    json.put("registration_id", registrationId);
                    request.setEntity(new StringEntity(json.toString(), "UTF-8"));
                    HttpResponse httpResponse = client.execute(request);
                    // The reply is drained and then dropped; no status or result is stored.
                    httpResponse.getEntity().consumeContent();
                } catch (Exception e) {
                    // Failures are only logged, and no retry is scheduled.
                    e.printStackTrace();
                } finally {
                    // Each request gets its own client, which is shut down here on success and
                    // failure alike.
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
