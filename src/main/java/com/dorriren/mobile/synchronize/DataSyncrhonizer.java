/*
 * A repeating tick on the main looper launches at most one SyncTask at a time. The task snapshots
 * the map centre and the credentials on the main thread, fetches over HTTP on a pool thread, then
 * swaps the new data into DataModel's maps and notifies listeners. The tick, onPreExecute,
 * onProgressUpdate and onPostExecute all run on the main looper, so the shared maps are only
 * written there. initialize() must run first, because getInstance() returns null until then.
 */
package com.dorriren.mobile.synchronize;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.Taxi;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Polls the backend every SYNC_PERIOD ms while started: the taxis near the map's centre into
 * DataModel.getTaxis(), then the signed-in user's services into user.getServices(). Results are
 * applied and listeners told on the main thread.
 */
public class DataSyncrhonizer {

    /**
     * Both callbacks arrive on the main thread. onTaxisDataChangeEvent fires at most once a round.
     * onServicesDataChangeEvent fires once a round, except when a signed-in fetch failed or the
     * user changed meanwhile.
     */
    public interface OnDataChangeListener {
        void onServicesDataChangeEvent();

        void onTaxisDataChangeEvent();
    }

    /**
     * 10000 ms, so ticks start 10 s apart; a round slower than that makes the following ticks skip
     * instead of overlapping.
     */
    public static final long SYNC_PERIOD = 10000;

    /**
     * Null until initialize() runs; getInstance() does no lazy creation.
     */
    private static DataSyncrhonizer instance;

    /**
     * Bound to the main looper, so the tick and every listener call run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are notified from a copy of this list, so one may remove itself during its
     * callback.
     */
    private final List<OnDataChangeListener> listeners = new ArrayList<OnDataChangeListener>();
    /**
     * Keeps startProces from posting a second tick chain, which would double the polling rate.
     */
    private boolean running = false;
    /**
     * The last task started, kept so the tick can tell whether it is still running.
     */
    private SyncTask task;

    public static void initialize() {
        instance = new DataSyncrhonizer();
    }

    public static DataSyncrhonizer getInstance() {
        return instance;
    }

    public void addListener(OnDataChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(OnDataChangeListener listener) {
        listeners.remove(listener);
    }

    /** Starts polling; does nothing when already started. */
    public void startProces() {
        if (running) return;
        running = true;
        // post rather than postDelayed, so the first round runs at once and later rounds follow
        // every SYNC_PERIOD.
        handler.post(tick);
    }

    /**
     * Stopping does not cancel a task already running; its results still land, and listeners still
     * hear of them.
     */
    public void stopProces() {
        running = false;
        handler.removeCallbacks(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // A round still waiting for the backend is not started again.
            if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                // A new task each round, because an AsyncTask can be executed only once.
                task = new SyncTask();
                // The pool executor lets this round run beside other AsyncTasks instead of
                // queueing behind them on the serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The tick reschedules itself whether or not it started a task, so the chain goes on
            // until stopProces removes it. For example, a fetch taking 25 s covers the ticks at 10
            // s and 20 s, which skip, and the tick at 30 s starts the next round.
            handler.postDelayed(this, SYNC_PERIOD);
        }
    };

    /** Progress carries the taxis, the result the services (null when not fetched). */
    private class SyncTask extends AsyncTask<Void, HashMap<String, Taxi>, LinkedHashMap<String, Service>> {
        /**
         * Captured on the main thread in onPreExecute, so doInBackground reads no DataModel state;
         * a null userId means the services are not fetched.
         */
        private LatLng center;
        private String userId;
        private String token;

        @Override
        protected void onPreExecute() {
            DataModel dataModel = DataModel.getInstance();
            // The chosen service address wins and the device location is only the fallback; with
            // neither, no taxis are fetched this round.
            center = dataModel.getServiceAddressLatLng();
            Location location = dataModel.getCurrentLocation();
            if (center == null && location != null) {
                center = new LatLng(location.getLatitude(), location.getLongitude());
            }
            User user = dataModel.getUser();
            // Only a user with a token gets a services fetch; signed-out users still get taxis.
            if (user != null && user.getToken() != null) {
                userId = user.getId();
                token = user.getToken();
            }
        }

        @Override
        protected LinkedHashMap<String, Service> doInBackground(Void... params) {
            if (center != null) {
                HashMap<String, Taxi> taxis = fetchTaxis();
                // The taxis are published as progress, so the map updates before the services
                // request finishes; a failed fetch publishes nothing and leaves the old taxis in
                // place.
                if (taxis != null) publishProgress(taxis);
            }
            // Returns null both when signed out and when the fetch failed; onPostExecute tells
            // these apart through userId.
            return userId != null ? fetchServices() : null;
        }

        @Override
        protected void onProgressUpdate(HashMap<String, Taxi>... values) {
            HashMap<String, Taxi> taxis = DataModel.getInstance().getTaxis();
            // The map is refilled in place, not replaced, so anyone holding DataModel's map sees
            // the new set; a taxi missing from the answer disappears.
            taxis.clear();
            taxis.putAll(values[0]);
            for (OnDataChangeListener listener : new ArrayList<OnDataChangeListener>(listeners)) {
                listener.onTaxisDataChangeEvent();
            }
        }

        @Override
        protected void onPostExecute(LinkedHashMap<String, Service> newServices) {
            User user = DataModel.getInstance().getUser();
            if (userId != null) {
                // Dropped when the user signed out or changed meanwhile.
                if (newServices == null || user == null || user.getToken() == null || !userId.equals(user.getId())) return;
                HashMap<String, Service> services = user.getServices();
                for (Service service : newServices.values()) {
                    // Carries each service's previous state into its new object, so listeners can
                    // compare getLastState with getState to spot transitions; services that are
                    // new this round keep the lastState they were built with.
                    Service old = services.get(service.getId());
                    if (old != null) service.setLastState(old.getState());
                }
                // Cleared and refilled in place, which keeps the LinkedHashMap and the backend's
                // order; services the backend no longer returns are dropped.
                services.clear();
                services.putAll(newServices);
            }
            // Told on every round, signed in or not: the map then redraws its taxis and the ETA to its centre.
            for (OnDataChangeListener listener : new ArrayList<OnDataChangeListener>(listeners)) {
                listener.onServicesDataChangeEvent();
            }
        }

        private HashMap<String, Taxi> fetchTaxis() {
            HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
            try {
                // The coordinates go in as Java's default text for a double, such as 40.4168 and
                // -3.7038, and getHttpApiDebugExtra is appended as it is returned.
                String getURL = "http://ws.backend.example:7551/taxis?latitude=" + center.latitude + "&longitude="
                        + center.longitude + DataModel.getInstance().getHttpApiDebugExtra();
                JSONObject json = get(client, getURL, null);
                if (json == null) return null;
                HashMap<String, Taxi> taxis = new HashMap<String, Taxi>();
                JSONArray jsonTaxis = json.getJSONArray("taxis");
                for (int i = 0; i < jsonTaxis.length(); i++) {
                    Taxi taxi = Service.taxiFromJson(jsonTaxis.getJSONObject(i));
                    // Keyed by id, so if the answer holds a duplicate id, the later entry wins.
                    taxis.put(taxi.getId(), taxi);
                }
                return taxis;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Each request gets its own client, shut down here so its connections are released
                // even on failure.
                client.getConnectionManager().shutdown();
            }
        }

        private LinkedHashMap<String, Service> fetchServices() {
            HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
            try {
                String getURL = "http://ws.backend.example:7551/users/" + userId + "/services"
                        + DataModel.getInstance().getHttpApiDebugExtra();
                // Unlike the taxi request, this one carries the user's bearer token.
                JSONObject json = get(client, getURL, token);
                if (json == null) return null;
                LinkedHashMap<String, Service> services = new LinkedHashMap<String, Service>();
                JSONArray jsonServices = json.getJSONArray("services");
                for (int i = 0; i < jsonServices.length(); i++) {
                    Service service = Service.fromJson(jsonServices.getJSONObject(i));
                    // As with the taxis, if the answer holds a duplicate id, the later entry
                    // replaces the earlier one.
                    services.put(service.getId(), service);
                }
                return services;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }

        /** The JSON answer of a GET, null on an error status. */
        private JSONObject get(HttpClient client, String url, String token) throws Exception {
            HttpGet request = new HttpGet(url);
            if (token != null) request.addHeader("Authorization", "Bearer " + token);
            HttpResponse httpResponse = client.execute(request);
            // The body is read in full on every path, error statuses included, before the status
            // is checked.
            String body = Utils.StreamToString(httpResponse.getEntity().getContent());
            // Any status from 400 up gives null; for example, a 401 leaves the user's services
            // untouched, while statuses below 400 go on to be parsed.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) return null;
            // Throws when the body is not a JSON object; the fetch methods catch this and treat it
            // as a failure.
            return new JSONObject(body);
        }
    }
}
