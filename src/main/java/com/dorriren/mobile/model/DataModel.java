/*
 * initialize must run before any getInstance call, since getInstance otherwise returns null. Each
 * setter of a persisted value rewrites all three persisted values at once through save. The User
 * is stored as Java serialization bytes, Base64-encoded into one preference string, so every class
 * reachable from User must be Serializable. All other fields are plain in-memory getters and
 * setters.
 */
package com.dorriren.mobile.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Singleton with the app's data. The user, the tutorial flag and the SMS-validation flag are kept
 * in the SharedPreferences across starts; the rest lives while the app runs.
 */
public class DataModel {
    private static final String PREFERENCES = "DataModel";
    private static final String KEY_USER = "user";
    private static final String KEY_SHOW_TUTORIAL = "show_tutorial";
    private static final String KEY_SMS_VALIDATION_PENDING = "sms_validation_pending";
    /**
     * In milliseconds (15 s); used for both the connect timeout and the socket read timeout.
     */
    private static final int HTTP_TIMEOUT = 15000;

    /**
     * Replaced on every initialize call, which discards the in-memory state of the previous
     * instance.
     */
    private static DataModel instance;

    private SharedPreferences preferences;
    private User user;
    private boolean showTutorial;
    private boolean smsValidationPending;

    private Address selectedAddress;
    private Service selectedService;
    private Request currentRequest;
    private CancelServiceRequest currentCancelServiceRequest;
    private VoteServiceRequest currentVoteServiceRequest;
    private PayServiceRequest currentPayServiceRequest;
    private Service serviceShowingLoading;
    private Date serviceRequestInitialDate;
    /**
     * -1 marks an unknown ETA, matching getLastETA.
     */
    private int lastETA = -1;
    /**
     * Created once and handed out by reference, so callers change the map in place.
     */
    private HashMap<String, Taxi> taxis = new HashMap<String, Taxi>();
    private Location currentLocation;
    private float zoomLevel;
    private LatLng serviceAddressLatLng;

    public static void initialize(Context context) {
        instance = new DataModel(context);
    }

    public static DataModel getInstance() {
        return instance;
    }

    /**
     * A first start shows the tutorial and has no SMS validation pending. If the stored user
     * string cannot be decoded or deserialized, the exception is printed and user stays null, as
     * on a first start.
     */
    private DataModel(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        showTutorial = preferences.getBoolean(KEY_SHOW_TUTORIAL, true);
        smsValidationPending = preferences.getBoolean(KEY_SMS_VALIDATION_PENDING, false);
        String userString = preferences.getString(KEY_USER, null);
        if (userString != null) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(userString, Base64.DEFAULT)));
                user = (User) in.readObject();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Writes the user and both flags. */
    private synchronized void save() {
        // Synchronized because asynctasks call saveUser from worker threads while the UI thread
        // may set the flags. A null user removes the key, so saveUser(null) clears the stored
        // user. If serialization fails, the old user string stays while the flags are still
        // written. commit writes synchronously on the calling thread.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SHOW_TUTORIAL, showTutorial);
        editor.putBoolean(KEY_SMS_VALIDATION_PENDING, smsValidationPending);
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(user);
                out.close();
                editor.putString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        editor.commit();
    }

    public User getUser() { return user; }

    /**
     * Stores the reference, not a copy. Later changes to that object show in memory at once but
     * reach storage only with the next save.
     */
    public void saveUser(User user) {
        this.user = user;
        save();
    }

    public boolean getShowTutorial() { return showTutorial; }

    public void setShowTutorial(boolean showTutorial) {
        this.showTutorial = showTutorial;
        save();
    }

    public boolean isSmsValidationPending() { return smsValidationPending; }

    public void setSmsValidationPending(boolean smsValidationPending) {
        this.smsValidationPending = smsValidationPending;
        save();
    }

    /** Timeouts for every HTTP call. */
    public HttpParams getHttpParameters() {
        // A new params object is built for each call, so no client can change the timeouts another
        // client uses.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
        return params;
    }

    /** Appended to every backend URL. */
    public String getHttpApiDebugExtra() { return ""; }

    public Address getSelectedAddress() { return selectedAddress; }
    public void setSelectedAddress(Address selectedAddress) { this.selectedAddress = selectedAddress; }
    public Service getSelectedService() { return selectedService; }
    public void setSelectedService(Service selectedService) { this.selectedService = selectedService; }
    public Request getCurrentRequest() { return currentRequest; }
    public void setCurrentRequest(Request currentRequest) { this.currentRequest = currentRequest; }
    public CancelServiceRequest getCurrentCancelServiceRequest() { return currentCancelServiceRequest; }
    public void setCurrentCancelServiceRequest(CancelServiceRequest request) { this.currentCancelServiceRequest = request; }
    public VoteServiceRequest getCurrentVoteServiceRequest() { return currentVoteServiceRequest; }
    public void setCurrentVoteServiceRequest(VoteServiceRequest request) { this.currentVoteServiceRequest = request; }
    public PayServiceRequest getCurrentPayServiceRequest() { return currentPayServiceRequest; }
    public void setCurrentPayServiceRequest(PayServiceRequest request) { this.currentPayServiceRequest = request; }
    public Service getServiceShowingLoading() { return serviceShowingLoading; }
    public void setServiceShowingLoading(Service serviceShowingLoading) { this.serviceShowingLoading = serviceShowingLoading; }
    public Date getServiceRequestInitialDate() { return serviceRequestInitialDate; }
    public void setServiceRequestInitialDate(Date serviceRequestInitialDate) { this.serviceRequestInitialDate = serviceRequestInitialDate; }
    /** Minutes, -1 when unknown. */
    public int getLastETA() { return lastETA; }
    public void setLastETA(int lastETA) { this.lastETA = lastETA; }
    /** Nearby taxis by id, filled by DataSyncrhonizer. */
    public HashMap<String, Taxi> getTaxis() { return taxis; }
    public Location getCurrentLocation() { return currentLocation; }
    public void setCurrentLocation(Location currentLocation) { this.currentLocation = currentLocation; }
    public void setZoomLevel(float zoomLevel) { this.zoomLevel = zoomLevel; }
    /** The map's centre after the last drag. */
    public LatLng getServiceAddressLatLng() { return serviceAddressLatLng; }
    public void setServiceAddressLatLng(LatLng serviceAddressLatLng) { this.serviceAddressLatLng = serviceAddressLatLng; }
}
