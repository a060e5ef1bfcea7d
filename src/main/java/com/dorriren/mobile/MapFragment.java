/*
 * Runs the main map screen. It tracks the device position through the fused location API. When the
 * user has no active services it draws nearby taxis; otherwise it draws the user's services and
 * their taxis. It also turns the camera target into the address label. Change callbacks from the
 * shared DataSyncrhonizer are posted to the UI thread and passed to refreshInfoData, which
 * reconciles markers and starts an ETA task that reports back through calculateETADone. Markers
 * live in two insertion-ordered maps, and the first two service entries feed the two service rows.
 * onCreate registers the listener, onCreateView wires the views and the map, onResume connects
 * location and onPause disconnects it.
 */
package com.dorriren.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorriren.mobile.asynctasks.CalculateEtaAsynctask;
import com.dorriren.mobile.asynctasks.LocationToAddressAsynctask;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.CancelServiceRequest;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.ServicePayMethod;
import com.dorriren.mobile.model.ServiceState;
import com.dorriren.mobile.model.Taxi;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.synchronize.DataSyncrhonizer;
import com.dorriren.mobile.ui.TouchableWrapper;
import com.dorriren.mobile.utils.Utils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main fragment, contains Google Maps
 */

public class MapFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, TouchableWrapper.OnMapTouchEventListener,
        DataSyncrhonizer.OnDataChangeListener, GoogleMap.OnMapLoadedCallback, ISimpleDialogListener {

    /**
     * Built once by startLocationManager, connected on every resume and disconnected on every
     * pause; onConnected uses it to subscribe to updates.
     */
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Camera target captured at the latest moving touch; controlLatLngRunnable compares it with
     * the target one second later to decide the drag has settled.
     */
    private LatLng controlLatLng;
    /**
     * Target of the last address lookup; processMapMovement skips a new lookup when the settled
     * target equals it.
     */
    private LatLng lastLatLng;
    /**
     * Set only by touch events, so camera changes caused by animateCamera never start address
     * lookups while it is false.
     */
    private boolean mapMoved = false;
    /**
     * Each entry pairs a drawn taxi marker with a clone of its taxi data; addAndRefreshTaxis
     * matches entries to incoming data by taxi id, not by marker.
     */
    private LinkedHashMap<Marker, Taxi> taxisMarkerMap = new LinkedHashMap<Marker, Taxi>();
    /**
     * Insertion order matters here: entry 0 drives service row 1 and entry 1 drives row 2, and
     * both are reached through entrySet().toArray() by index.
     */
    private LinkedHashMap<Marker, Service> servicesMarkerMap = new LinkedHashMap<Marker, Service>();
    /**
     * Marker whose info window is open, kept so that a second tap on the same marker closes it
     * instead of reopening it.
     */
    private Marker lastMarkerSelected = null;
    /**
     * Created by addMyLocationMarkerAndCircle and moved in place by onLocationChanged; after any
     * mMap.clear() it has to be drawn again.
     */
    private Marker myLocationMarker = null;
    private Circle myLocationCircle = null;

    /**
     * The two request codes travel with the dialogs as the target request code, so
     * onPositiveButtonClicked can tell which dialog was accepted.
     */
    private static final int GPS_DIALOG_REQUEST_CODE = 1;
    private static final int CALL_DIALOG_REQUEST_CODE = 2;

    private GoogleMap mMap;

    /**
     * Loaded once in onCreate and swapped between the two service rows to mark which row is
     * selected.
     */
    private Typeface regular;
    private Typeface bold;

    /**
     * 10 × 1000 = 10000 ms between requested location updates.
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 10;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;

    /**
     * Also 10 × 1000 = 10000 ms, so fixes requested by other apps are not delivered faster than
     * the normal interval.
     */
    private static final int FASTEST_INTERVAL_IN_SECONDS = 10;
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * 1 × 1000 = 1000 ms that the camera target must stay unchanged before a drag counts as
     * finished.
     */
    private static final int TIMEOUT_CONTROL_LAT_LNG = 1 * MILLISECONDS_PER_SECOND;

    /**
     * Reset to the unknown-address text before each lookup and overwritten with the raw lookup
     * result; setSelectedAddress copies these three fields.
     */
    private String currentAddressName;
    private String currentCity;
    private String currentPostalCode;
    /**
     * Null until the first fix; onLocationChanged uses the null case to draw the location marker
     * and center the map only once.
     */
    private Location currentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered only in onDestroy, so data callbacks can arrive while no view exists; the
        // callbacks therefore check getActivity() and getView().
        DataSyncrhonizer.getInstance().addListener(this);
        regular = Typeface.createFromAsset(getResources().getAssets(), "fonts/mavenproregular.ttf");
        bold = Typeface.createFromAsset(getResources().getAssets(), "fonts/mavenprobold.ttf");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataSyncrhonizer.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Looks up the map fragment in the activity's fragment manager and commits its removal
        // only while that fragment is resumed, before the view is torn down.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = (fm.findFragmentById(R.id.MapFragmentMap));
        if (fragment.isResumed()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        // Order matters: the views are wired first, then setUpMap (which also starts the
        // synchronizer), then the location-provider prompt.
        eventsDefinition(view);
        setUpMap();
        showLocationActivationIfNeeded();
        // Default label value; getAddress resets to this value before each lookup.
        currentAddressName = getString(R.string.map_address_unknown);
        return view;
    }

    /**
     * Notify class when Google Maps is loaded
     */
    @Override
    public void onMapLoaded() {
        ((MainActivity) getActivity()).onMapLoaded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects location on each resume; the client and request are built only on the first
        // call.
        startLocationManager();
        // Retries map setup through the child fragment manager if setUpMap left mMap null.
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so no updates are delivered while the fragment is paused.
        disableLocationUpdates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.MapFragmentCenter:
                centerMapToMyLocation();
                break;
            case R.id.MapFragmentSelectAddress:
            case R.id.MapFragmentAddress:
                // The camera target and last looked-up address are stored in DataModel first, so
                // the search screen opened next can read them.
                setSelectedAddress();
                ((MainActivity) getActivity()).openSelectAddess(SearchAddressFragment.FROM_MAP);
                break;
            case R.id.MapFragmentCall:
                showCallOperator();
                break;
            case R.id.MapFragmentProfile:
                ((MainActivity) getActivity()).openLoginOrAccount();
                break;
            case R.id.MapFragmentService1Trash:
            case R.id.MapFragmentService2Trash:
                // The trash row's tag holds the Service that refreshServicesLayoutData bound to
                // that row.
                CancelServiceRequest cancelServiceRequest = new CancelServiceRequest();
                cancelServiceRequest.setService((Service) v.getTag());
                DataModel.getInstance().setCurrentCancelServiceRequest(cancelServiceRequest);
                ((MainActivity) getActivity()).openRemoveService();
                break;
            case R.id.MapFragmentService1:
                selectFirstServiceInView(true);
                break;
            case R.id.MapFragmentService2:
                selectSecondServiceInView(true);
                break;
            case R.id.MapFragmentConfirmButton:
                User user = DataModel.getInstance().getUser();
                // A logged-in user who already has two services gets an alert instead of the
                // request screen; two matches the two service rows.
                if (user != null && user.getToken() != null && user.getServices().size() == 2) {
                    Utils.showAlert(getString(R.string.map_confirm_too_many_services), getActivity());
                } else {
                    setSelectedAddress();
                    ((MainActivity) getActivity()).openRequestService();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bolds row 1, sets row 2 to regular and redraws the map for entry 0; servicesMarkerMap must
     * hold at least one entry, since toArray()[0] throws on an empty map.
     */
    public void selectFirstServiceInView(boolean shouldCenter) {
        TextView boldDateView = (TextView) getView().findViewById(R.id.MapFragmentService1Date);
        boldDateView.setTypeface(bold);
        TextView regularDateView = (TextView) getView().findViewById(R.id.MapFragmentService2Date);
        regularDateView.setTypeface(regular);
        TextView boldAddressView = (TextView) getView().findViewById(R.id.MapFragmentService1Address);
        boldAddressView.setTypeface(bold);
        TextView regularAddressView = (TextView) getView().findViewById(R.id.MapFragmentService2Address);
        regularAddressView.setTypeface(regular);
        Map.Entry<Marker, Service> entry = (Entry<Marker, Service>) servicesMarkerMap.entrySet().toArray()[0];
        centerToService(entry.getKey(), entry.getValue(), shouldCenter);
    }

    /**
     * Mirror of selectFirstServiceInView for entry 1, so servicesMarkerMap must hold at least two
     * entries.
     */
    public void selectSecondServiceInView(boolean shouldCenter) {
        TextView boldDateView = (TextView) getView().findViewById(R.id.MapFragmentService2Date);
        boldDateView.setTypeface(bold);
        TextView regularDateView = (TextView) getView().findViewById(R.id.MapFragmentService1Date);
        regularDateView.setTypeface(regular);
        TextView boldAddressView = (TextView) getView().findViewById(R.id.MapFragmentService2Address);
        boldAddressView.setTypeface(bold);
        TextView regularAddressView = (TextView) getView().findViewById(R.id.MapFragmentService1Address);
        regularAddressView.setTypeface(regular);
        Map.Entry<Marker, Service> entry = (Entry<Marker, Service>) servicesMarkerMap.entrySet().toArray()[1];
        centerToService(entry.getKey(), entry.getValue(), shouldCenter);
    }

    private void eventsDefinition(View view) {
        // Every clickable control is routed to onClick, which switches on the view id.
        ImageView centerButton = (ImageView) view.findViewById(R.id.MapFragmentCenter);
        centerButton.setOnClickListener(this);

        ImageView callButton = (ImageView) view.findViewById(R.id.MapFragmentCall);
        callButton.setOnClickListener(this);

        ImageView profileButton = (ImageView) view.findViewById(R.id.MapFragmentProfile);
        profileButton.setOnClickListener(this);

        ImageView selectAddressButton = (ImageView) view.findViewById(R.id.MapFragmentSelectAddress);
        selectAddressButton.setOnClickListener(this);

        LinearLayout service1TrashButton = (LinearLayout) view.findViewById(R.id.MapFragmentService1Trash);
        service1TrashButton.setOnClickListener(this);

        LinearLayout service2TrashButton = (LinearLayout) view.findViewById(R.id.MapFragmentService2Trash);
        service2TrashButton.setOnClickListener(this);

        LinearLayout service1Button = (LinearLayout) view.findViewById(R.id.MapFragmentService1);
        service1Button.setOnClickListener(this);

        LinearLayout service2Button = (LinearLayout) view.findViewById(R.id.MapFragmentService2);
        service2Button.setOnClickListener(this);

        TextView addressText = (TextView) view.findViewById(R.id.MapFragmentAddress);
        addressText.setOnClickListener(this);

        Button confirmButton = (Button) view.findViewById(R.id.MapFragmentConfirmButton);
        confirmButton.setOnClickListener(this);

        // Touches on the map reach onMapTouchEvent through this wrapper, because the map itself
        // reports only camera changes and not whether the user caused them.
        TouchableWrapper mTouchView = (TouchableWrapper) view.findViewById(R.id.MapFragmentTouchableWrapper);
        mTouchView.setOnMapTouchEventListener(this);

        // The bottom padding equals the pointer drawable's intrinsic height, which lifts the drawn
        // pointer by one drawable height inside its view.
        Drawable drawable = getActivity().getResources().getDrawable(R.drawable.ic_map_pointer);
        ImageView pointer = (ImageView) view.findViewById(R.id.MapFragmentPointer);
        pointer.setPadding(0, 0, 0, drawable.getIntrinsicHeight());
    }

    public void hideMenuButton(boolean hide) {
        // INVISIBLE keeps the button's layout space, so nearby views do not shift.
        if (hide) {
            getView().findViewById(R.id.MapFragmentProfile).setVisibility(View.INVISIBLE);
        } else {
            getView().findViewById(R.id.MapFragmentProfile).setVisibility(View.VISIBLE);
        }
    }

    public void hideMainInfo(boolean hide) {
        // May be called while no view exists, in which case it does nothing.
        if (getView() != null) {
            TextView etaText = (TextView) getView().findViewById(R.id.MapFragmentETA);
            LinearLayout servicesContainer = (LinearLayout) getView().findViewById(R.id.MapFragmentServices);
            LinearLayout actionButtons = (LinearLayout) getView().findViewById(R.id.MapFragmentActionButtons);
            ImageView pointer = (ImageView) getView().findViewById(R.id.MapFragmentPointer);
            if (hide) {
                etaText.setVisibility(View.INVISIBLE);
                actionButtons.setVisibility(View.INVISIBLE);
                servicesContainer.setVisibility(View.INVISIBLE);
                pointer.setVisibility(View.INVISIBLE);
            } else {
                etaText.setVisibility(View.VISIBLE);
                actionButtons.setVisibility(View.VISIBLE);
                servicesContainer.setVisibility(View.VISIBLE);
                pointer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setSelectedAddress() {
        // Combines the last reverse-geocoded name, city and postal code with the live camera
        // target; the name can be null or empty, because locationToAddressDone stores the raw
        // result even when the label shows the unknown text.
        Address selectedAddress = new Address();
        selectedAddress.setName(currentAddressName);
        selectedAddress.setCity(currentCity);
        selectedAddress.setPostalCode(currentPostalCode);
        selectedAddress.setLatitude(mMap.getCameraPosition().target.latitude);
        selectedAddress.setLongitude(mMap.getCameraPosition().target.longitude);
        DataModel.getInstance().setSelectedAddress(selectedAddress);
    }

    private void showLocationActivationIfNeeded() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean GPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean LBS = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Prompts when either provider is off. Example: GPS off and network on gives the question
        // line, a blank line and the GPS line only.
        if (!(GPS == true) || !(LBS == true)) {
            String message = getString(R.string.map_enable_location_question) + "\n";
            if (!GPS) {
                message += "\n" + getString(R.string.map_enable_location_gps);
            }
            if (!LBS) {
                message += "\n" + getString(R.string.map_enable_location_lbs);
            }
            showLocationActivation(message);
        }
    }

    private void showLocationActivation(String message) {
        // setTargetFragment sends the button callbacks to this fragment with
        // GPS_DIALOG_REQUEST_CODE.
        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager()).setTitle(R.string.alert)
                .setMessage(message).setPositiveButtonText(R.string.map_enable_location_activate)
                .setNegativeButtonText(R.string.cancel).setCancelable(true).setTargetFragment(this, GPS_DIALOG_REQUEST_CODE)
                .show();
    }

    private void setUpMapIfNeeded() {
        // Fallback setup that runs only while mMap is null. It uses the child fragment manager and
        // installs the same callbacks as setUpMap.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(
                    R.id.MapFragmentMap));
            if (mapFragment != null) {
                mMap = mapFragment.getMap();
                mMap.setOnMapLoadedCallback(this);
                mMap.getUiSettings().setZoomControlsEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setOnCameraChangeListener(cameraChangeListener);
                mMap.setInfoWindowAdapter(customInfoWindowAdapter);
                mMap.setOnMarkerClickListener(customMarkerClickListener);
            }
        }
    }

    /**
     * Fires on every camera change, including animations; processMapMovement filters out those not
     * caused by a touch. The zoom is stored on every change.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {
            processMapMovement();
            DataModel.getInstance().setZoomLevel(position.zoom);
        }
    };

    /**
     * Map initialization
     */
    private void setUpMap() {
        // The lookup uses the activity's fragment manager; any exception, such as a missing
        // fragment, is only logged, which leaves mMap null for setUpMapIfNeeded on resume.
        try {
            mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.MapFragmentMap))
                    .getMap();
            //Start request of nearby taxis
            DataSyncrhonizer.getInstance().startProces();
            //Obtain BitmapDescriptorFactory
            MapsInitializer.initialize(getActivity());
            // The same callbacks are installed in setUpMapIfNeeded; both places must change
            // together.
            mMap.setOnMapLoadedCallback(this);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setOnCameraChangeListener(cameraChangeListener);
            mMap.setInfoWindowAdapter(customInfoWindowAdapter);
            mMap.setOnMarkerClickListener(customMarkerClickListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process movement of Google Maps when user stopped moving, it does not process autonomous movements
     */
    private void processMapMovement() {
        // Acts only after a moving touch, so programmatic camera moves leave the address alone.
        if (mapMoved) {
            LatLng currentLatLng = mMap.getCameraPosition().target;
            // The service address coordinates follow the camera even when the target matches the
            // last lookup.
            DataModel.getInstance().setServiceAddressLatLng(currentLatLng);
            // When the target is unchanged, mapMoved stays true and no lookup starts; when it
            // differs, the flag is cleared before the lookup.
            if (!currentLatLng.equals(lastLatLng)) {
                // Get address of the new camera target
                lastLatLng = currentLatLng;
                mapMoved = false;
                getAddress(lastLatLng);
            }
        }
    }

    /**
     * A drag only records the camera target and arms a one-shot check one second later
     * (TIMEOUT_CONTROL_LAT_LNG = 1 × 1000 = 1000 ms). If the target is the same when the check
     * runs, the map is taken as settled. Each touch that moves the map starts its own one-check
     * Timer, so a long drag queues several checks, and each check compares against the most recent target.
     */
    @Override
    public void onMapTouchEvent(boolean moved) {
        // A touch that does not move clears the flag, which also turns any pending one-second
        // check into a no-op.
        mapMoved = moved;
        if (mapMoved) {
            // mMap can still be null here if both setup paths failed earlier.
            if (mMap == null) {
                setUpMapIfNeeded();
            }
            controlLatLng = mMap.getCameraPosition().target;
            startControlLatLng();
        }
    }

    private void startControlLatLng() {
        // Timer tasks run on a background thread, so the check is posted to the UI thread. It is
        // skipped when the fragment is no longer attached to an activity. Each Timer runs one
        // check and is then cancelled, which ends its thread.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(controlLatLngRunnable);
                }
            }
        };
        timer.schedule(task, TIMEOUT_CONTROL_LAT_LNG);
    }

    /**
     * Runs on the UI thread. If the target moved during the second, it does nothing and leaves the
     * decision to the check queued by a later touch.
     */
    private Runnable controlLatLngRunnable = new Runnable() {
        @Override
        public void run() {
            LatLng currentLatLng = mMap.getCameraPosition().target;
            if (currentLatLng.equals(controlLatLng)) {
                processMapMovement();
            }
        }
    };

    public void startLocationManager() {
        // Builds the client and the request only once; connect() runs on every call, and
        // onConnected then subscribes to updates.
        if (mLocationClient == null) {
            mLocationClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            createLocationRequest();
        }
        mLocationClient.connect();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Asks for high-accuracy fixes at the 10000 ms interval.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void disableLocationUpdates() {
        // Updates can be removed only on a connected client. startLocationManager must have run
        // first, because mLocationClient is null until then.
        if (mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }
        mLocationClient.disconnect();
    }

    public void centerMapToMyLocation() {
        try {
            // Centers only when no services are shown and a fix exists, at zoom 16; the
            // animation's finish callback then looks up the address.
            if (servicesMarkerMap.size() == 0) {
                if (currentLocation != null) {
                    CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(
                            currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(16).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace),
                            onFinishMyLocationAnimationListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCallOperator() {
        // Accepting this dialog reaches onPositiveButtonClicked with CALL_DIALOG_REQUEST_CODE.
        SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager()).setTitle(R.string.map_call_title)
                .setMessage(R.string.map_call_body).setPositiveButtonText(R.string.map_call_accept)
                .setNegativeButtonText(R.string.cancel).setCancelable(true).setTargetFragment(this, CALL_DIALOG_REQUEST_CODE)
                .show();
    }

    private void getAddress(LatLng latLng) {
        // Resets the name and shows the searching text. LocationToAddressAsynctask later reports
        // through locationToAddressDone, so isUnknownAddress is true until then.
        currentAddressName = getString(R.string.map_address_unknown);
        TextView addressText = (TextView) getView().findViewById(R.id.MapFragmentAddress);
        addressText.setText(getString(R.string.map_address_searching));
        new LocationToAddressAsynctask(this).execute(latLng);
        // Runs right after starting the lookup. In the no-service mode this recomputes the ETA to
        // the new camera target.
        refreshInfoData();
    }

    public boolean isUnknownAddress() {
        // True only while the label shows the searching text, that is, while a lookup started by
        // getAddress has not returned; false when no view exists.
        boolean unknownAddress = false;
        if (getView() != null) {
            TextView addressText = (TextView) getView().findViewById(R.id.MapFragmentAddress);
            unknownAddress = addressText.getText().equals(getString(R.string.map_address_searching));
        }
        return unknownAddress;
    }

    public void locationToAddressDone(String address, String postalCode, String city) {
        // A result that arrives after the view is gone is dropped, and the address fields are left
        // unchanged.
        if (getView() != null) {
            TextView addressText = (TextView) getView().findViewById(R.id.MapFragmentAddress);
            // A null or empty result shows the unknown text, but the raw value is still stored in
            // currentAddressName below.
            if (address != null && !address.isEmpty()) {
                addressText.setText(address);
            } else {
                addressText.setText(getString(R.string.map_address_unknown));
            }
            currentAddressName = address;
            currentCity = city;
            currentPostalCode = postalCode;
        }
    }

    /**
     * Looks up the address of the device fix, not the camera target, once the centering animation
     * ends; a cancelled animation triggers no lookup.
     */
    private GoogleMap.CancelableCallback onFinishMyLocationAnimationListener = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            getAddress(latLng);
        }

        @Override
        public void onCancel() {
        }
    };

    public void centerToAddress(com.dorriren.mobile.model.Address address) {
        // A null address is ignored. Otherwise the camera animates to zoom 16 and, when the
        // animation finishes, the address at the resulting target is looked up.
        if (address != null) {
            try {
                CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(address.getLatitude(),
                        address.getLongitude())).zoom(16).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace),
                        onFinishAddressAnimationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private GoogleMap.CancelableCallback onFinishAddressAnimationListener = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {
            // Reads the camera target after the animation, so the lookup matches what the pointer
            // shows.
            LatLng latLng = mMap.getCameraPosition().target;
            getAddress(latLng);
        }

        @Override
        public void onCancel() {
        }
    };

    public void configureWhenCenteredToService(Marker serviceMarker, Service service) {
    }

    /**
     * Wipes every marker, circle and overlay from the map and redraws only this service. A pickup
     * marker and the user's own position are drawn unless the service is HIRED; the taxi is drawn
     * when one is assigned. The ETA is computed from the service's own taxi to the service marker's
     * position.
     */
    public void centerToService(Marker serviceMarker, Service service, boolean shouldCenter) {
        try {
            // clear() also removes the markers still referenced by taxisMarkerMap and the location
            // marker, which is why the location marker is added again below.
            mMap.clear();
            // Stored so that addAndRefreshServices can keep this selection on later refreshes.
            DataModel.getInstance().setSelectedService(service);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Add point of interest with service address if the taxi is not hired
            if (!service.getState().equals(ServiceState.HIRED.toString())) {
                Marker newServiceMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(serviceMarker.getPosition().latitude, serviceMarker.getPosition().longitude))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_request)));
                newServiceMarker.setTitle(getString(R.string.map_service_info) + "\n" + service.getAddress().getName());
                builder.include(newServiceMarker.getPosition());

                // Draws a fresh location marker and circle, because clear() removed the old ones.
                addMyLocationMarkerAndCircle();
                if (myLocationMarker != null) {
                    builder.include(myLocationMarker.getPosition());
                }
            }

            // Add taxi and service to compute zoom and camera position
            if (service.getTaxi() != null) {
                Marker taxiMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(service.getTaxi().getLatitude(), service.getTaxi().getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_taxi)));
                taxiMarker.setTitle(getString(R.string.map_taxi_number) + " " + service.getTaxi().getLicense());
                builder.include(taxiMarker.getPosition());
                Location location = new Location("Test");
                location.setLatitude(serviceMarker.getPosition().latitude);
                location.setLongitude(serviceMarker.getPosition().longitude);

                // A one-entry map limits the ETA task to this service's own taxi.
                LinkedHashMap<Marker, Taxi> auxMap = new LinkedHashMap<Marker, Taxi>(1);
                auxMap.put(taxiMarker, service.getTaxi());
                new CalculateEtaAsynctask(this, location, auxMap).execute();
            }

            if (shouldCenter) {
                // build() needs at least one included point; without one it throws, and the catch
                // below ends the method before the ETA label is configured.
                LatLngBounds bounds = builder.build();
                int padding = 50; // offset from edges of the map in pixels
                // The bounds are fitted into the view width and the view height minus 500 px, with
                // 50 px padding. Example: a 1080×1920 view fits the points into 1080×1420, less 50
                // px on each side.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, getView().getWidth(),
                        getView().getHeight() - 500, padding);
                mMap.animateCamera(cu);
            }
            configureEtaLabelAccordingToService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void configureEtaLabelAccordingToService(Service service) {
        // The ETA label is visible only for ACCEPTED and ON_ROAD; every other state hides it.
        if (service.getState().equals(ServiceState.ACCEPTED.toString())
                || service.getState().equals(ServiceState.ON_ROAD.toString())) {
            getView().findViewById(R.id.MapFragmentETA).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.MapFragmentETA).setVisibility(View.INVISIBLE);
        }
    }

    public void configureViewsAccordingToServices() {
        if (getView() != null) {
            // With two services no further request is allowed, so the request buttons and pointer
            // go away. With one, the state decides. With none, everything including the ETA is
            // shown.
            if (servicesMarkerMap.size() == 2) {
                getView().findViewById(R.id.MapFragmentActionButtons).setVisibility(View.GONE);
                getView().findViewById(R.id.MapFragmentPointer).setVisibility(View.GONE);
            } else if (servicesMarkerMap.size() > 0) {
                Service firstService = servicesMarkerMap.entrySet().iterator().next().getValue();
                if (shouldHideAskForServiceViews(firstService.getState())) {
                    getView().findViewById(R.id.MapFragmentActionButtons).setVisibility(View.GONE);
                    getView().findViewById(R.id.MapFragmentPointer).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.MapFragmentActionButtons).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.MapFragmentPointer).setVisibility(View.VISIBLE);
                }
            } else {
                getView().findViewById(R.id.MapFragmentActionButtons).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.MapFragmentPointer).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.MapFragmentETA).setVisibility(View.VISIBLE);
            }
        }
    }

    private GoogleMap.OnMarkerClickListener customMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        // Toggles the info window: tapping the open marker closes it, and tapping another marker
        // moves the window there. Returning true stops the map's default marker handling.
        public boolean onMarkerClick(Marker marker) {
            if (lastMarkerSelected != null) {
                lastMarkerSelected.hideInfoWindow();
                if (lastMarkerSelected.equals(marker)) {
                    lastMarkerSelected = null;
                    return true;
                }
            }
            marker.showInfoWindow();
            lastMarkerSelected = marker;

            return true;
        }
    };

    private GoogleMap.InfoWindowAdapter customInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

        // Returning null from both methods makes the map use its default info window, which shows
        // the marker title.
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    private void addAndRefreshTaxis(HashMap<String, Taxi> taxis) {
        try {
            // Works on a copy, so removing matched ids does not touch the caller's map; the ids
            // left over at the end are the new taxis.
            HashMap<String, Taxi> tempTaxis = new HashMap<String, Taxi>();
            tempTaxis.putAll(taxis);
            ArrayList<Marker> toRemove = new ArrayList<Marker>();
            // Example: markers for taxis A and B, input B and C. B's marker moves, A's marker is
            // queued for removal, and C gets a new marker below.
            for (Entry<Marker, Taxi> entry : taxisMarkerMap.entrySet()) {
                Marker marker = entry.getKey();
                Taxi taxi = entry.getValue();
                Taxi newTaxi = tempTaxis.get(taxi.getId());
                if (newTaxi != null) {
                    // Stores a clone, so later changes to DataModel's taxi objects do not reach
                    // the stored entry until the next refresh.
                    Taxi updatedTaxi = (Taxi) newTaxi.clone();
                    entry.setValue(updatedTaxi);
                    marker.setPosition(new LatLng(updatedTaxi.getLatitude(), updatedTaxi.getLongitude()));
                    marker.setTitle(getString(R.string.map_taxi_number) + " " + updatedTaxi.getLicense());
                    tempTaxis.remove(newTaxi.getId());
                } else {
                    toRemove.add(marker);
                }
            }

            // Removal waits until the loop ends, because removing map entries while iterating the
            // entry set would break the iteration.
            for (Marker marker : toRemove) {
                marker.remove();
                taxisMarkerMap.remove(marker);
            }

            for (Taxi taxi : tempTaxis.values()) {
                Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(taxi.getLatitude(), taxi
                        .getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_taxi)));
                marker.setTitle(getString(R.string.map_taxi_number) + " " + taxi.getLicense());
                taxisMarkerMap.put(marker, taxi);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    private void addAndRefreshServices() {
        // Same reconcile-by-id pattern as addAndRefreshTaxis. It also gathers the taxis of the
        // services into tempTaxis, so the taxi layer shows only those taxis. It needs a logged-in
        // user with services, which refreshInfoData checks before calling it.
        HashMap<String, Service> tempServices = new HashMap<String, Service>();
        tempServices.putAll(DataModel.getInstance().getUser().getServices());
        ArrayList<Marker> toRemove = new ArrayList<Marker>();
        HashMap<String, Taxi> tempTaxis = new HashMap<String, Taxi>();

        for (Iterator<Entry<Marker, Service>> iterator = servicesMarkerMap.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Marker, Service> entry = iterator.next();
            Marker marker = entry.getKey();
            Service service = entry.getValue();

            Service newService = tempServices.get(service.getId());
            if (newService != null) {
                service = (Service) newService.clone();
                entry.setValue(service);
                marker.setPosition(new LatLng(service.getAddress().getLatitude(), service.getAddress().getLongitude()));
                marker.setTitle(getString(R.string.map_service_info) + "\n" + service.getAddress().getName());
                tempServices.remove(newService.getId());
                Taxi taxi = service.getTaxi();
                if (taxi != null) {
                    tempTaxis.put(taxi.getId(), taxi);
                }
                // FINALIZED opens the vote screen. DESTINATION with app payment opens the payment
                // screen when the payment state is null or the text "null". Both checks repeat on
                // every refresh while the state stays the same.
                if (service.getState().equals(ServiceState.FINALIZED.toString())) {
                    ((MainActivity) getActivity()).openVoteService(service);
                } else if (service.getState().equals(ServiceState.DESTINATION.toString())
                        && service.getPayMethod().equals(ServicePayMethod.APP.toString())
                        && (service.getPaymentState() == null || service.getPaymentState().equals("null"))) {
                    ((MainActivity) getActivity()).openPayService(service);
                }
            } else {
                toRemove.add(marker);
            }

            // Test if service showing loading (if not destination or finalized) has arrived
            Service serviceShowingLoading = DataModel.getInstance().getServiceShowingLoading();
            if (serviceShowingLoading != null) {
                if (service.getState().equals(ServiceState.PICK_UP_POINT.toString())
                        || service.getState().equals(ServiceState.ACCEPTED.toString())
                        || service.getState().equals(ServiceState.ON_ROAD.toString())) {
                    if (serviceShowingLoading.getId().equals(service.getId())) {
                        DataModel.getInstance().setServiceShowingLoading(null);
                        ((MainActivity) getActivity()).closeLoadingService();
                    }
                }
            }
        }

        // Deferred removal, for the same iteration reason as in addAndRefreshTaxis.
        for (Marker marker : toRemove) {
            marker.remove();
            servicesMarkerMap.remove(marker);
        }

        // New services are appended after the existing ones, so they take later rows.
        for (Service service : tempServices.values()) {
            Marker marker = mMap.addMarker(new MarkerOptions().position(
                    new LatLng(service.getAddress().getLatitude(), service.getAddress().getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_request)));
            marker.setTitle(getString(R.string.map_service_info) + "\n" + service.getAddress().getName());
            servicesMarkerMap.put(marker, service);
            Taxi taxi = service.getTaxi();
            if (taxi != null) {
                tempTaxis.put(taxi.getId(), taxi);
            }
        }

        // Rows are rebuilt before the taxis, and the taxi map is replaced by exactly the taxis
        // gathered from the services.
        refreshServicesLayoutData();
        addAndRefreshTaxis(tempTaxis);

        // No selection: select and center on entry 0. If entry 0 is ON_ROAD, it is re-centered
        // only when it is the selected one. Otherwise the selection is refreshed without
        // centering, except that a selected second entry in ON_ROAD is centered.
        if (DataModel.getInstance().getSelectedService() == null) {
            selectFirstServiceInView(true);
        } else {
            Service selectedService = DataModel.getInstance().getSelectedService();
            // Needs a non-empty servicesMarkerMap, since toArray()[0] throws on an empty one.
            Entry<Marker, Service> entry = ((Entry<Marker, Service>) servicesMarkerMap.entrySet().toArray()[0]);
            Service firstService = entry.getValue();
            if (firstService.getState().equals(ServiceState.ON_ROAD.toString())) {
                if (entry.getValue().getId().equals(selectedService.getId())) {
                    selectFirstServiceInView(true);
                }
            } else {
                if (entry.getValue().getId().equals(selectedService.getId())) {
                    selectFirstServiceInView(false);
                } else if (servicesMarkerMap.size() > 1) {
                    Entry<Marker, Service> entry1 = ((Entry<Marker, Service>) servicesMarkerMap.entrySet().toArray()[1]);

                    if (entry1.getValue().getState().equals(ServiceState.ON_ROAD.toString())) {
                        selectSecondServiceInView(true);
                    } else {
                        selectSecondServiceInView(false);
                    }
                }
            }

        }

        // Each of the first two services is checked on its own for the reassignment case.
        if (servicesMarkerMap.entrySet().size() > 0) {
            showReassigningAlertDialogIfNeeded(serviceAtPosition(0));
        }

        if (servicesMarkerMap.entrySet().size() > 1) {
            showReassigningAlertDialogIfNeeded(serviceAtPosition(1));
        }
    }

    private Service serviceAtPosition(int position) {
        // Index into insertion order; toArray() throws for an index past the end, so callers check
        // the size first.
        Entry<Marker, Service> entry = ((Entry<Marker, Service>) servicesMarkerMap.entrySet().toArray()[position]);
        Service service = null;
        if (entry != null) {
            service = entry.getValue();
        }

        return service;
    }

    private void showReassigningAlertDialogIfNeeded(Service service) {
        if (service != null) {
            String lastState = service.getLastState();
            String state = service.getState();
            if (lastState != null && state != null) {
                // Fires only for a change from ON_ROAD back to ACCEPTED; each refresh that still
                // reports this pair shows the dialog again.
                if (lastState.equals(ServiceState.ON_ROAD.toString()) && state.equals(ServiceState.ACCEPTED.toString())) {
                    showReassigningAlertDialog();
                }
            }
        }
    }

    private void showReassigningAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title and message are literal text, not string resources; the OK button only
        // dismisses the dialog.
        builder.setTitle("Reasignando servicio");
        builder.setMessage("El taxi en camino ha sufrido una incidencia, estamos re-asignando tu servicio");
        builder.setPositiveButton(R.string.ok, null);

        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshServicesLayoutData() {
        LinearLayout layoutService1 = (LinearLayout) getView().findViewById(R.id.MapFragmentService1);
        LinearLayout layoutService2 = (LinearLayout) getView().findViewById(R.id.MapFragmentService2);

        // Walks the services in map order. Entry 0 fills row 1, and every later entry takes the
        // else branch and fills row 2.
        if (servicesMarkerMap.size() > 0) {
            int position = 0;
            LinearLayout selectedLayout;
            TextView selectedDate;
            TextView selectedAddress;
            LinearLayout selectedCancel;

            for (Service service : servicesMarkerMap.values()) {
                // Get layout and data
                if (position == 0) {
                    selectedLayout = layoutService1;
                    selectedDate = (TextView) selectedLayout.findViewById(R.id.MapFragmentService1Date);
                    selectedAddress = (TextView) selectedLayout.findViewById(R.id.MapFragmentService1Address);
                    selectedCancel = (LinearLayout) selectedLayout.findViewById(R.id.MapFragmentService1Trash);
                } else {
                    selectedLayout = layoutService2;
                    selectedDate = (TextView) selectedLayout.findViewById(R.id.MapFragmentService2Date);
                    selectedAddress = (TextView) selectedLayout.findViewById(R.id.MapFragmentService2Address);
                    selectedCancel = (LinearLayout) selectedLayout.findViewById(R.id.MapFragmentService2Trash);
                }

                // Set isCancellable data
                if (service.isCancellable()) {
                    selectedCancel.setVisibility(View.VISIBLE);
                } else {
                    selectedCancel.setVisibility(View.INVISIBLE);
                }

                // Set Data
                String license = "";
                if (service.getTaxi() != null) {
                    license = service.getTaxi().getLicense();
                }
                // Text size follows the state: 16 sp for ON_ROAD, PICK_UP_POINT and HIRED; 13 sp
                // for ACCEPTED and REQUESTED; 15 sp for DESTINATION, PENDING_PAYMENT and
                // FINALIZED.
                if (service.getState().equals(ServiceState.ON_ROAD.toString())) {	// On road service
                    selectedDate.setText(String.format(getString(R.string.map_service_on_road), license));
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    selectedAddress.setVisibility(View.GONE);
                } else if (service.getState().equals(ServiceState.PICK_UP_POINT.toString())) {// In pickup point service
                    selectedDate.setText(String.format(getString(R.string.map_service_pick_up), license));
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    selectedAddress.setText(service.getAddress().getName());
                    selectedAddress.setVisibility(View.GONE);
                } else if (service.getState().equals(ServiceState.HIRED.toString())) {// Hired service
                    selectedDate.setText(String.format(getString(R.string.map_service_hired_first_line), license));
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    selectedAddress.setVisibility(View.GONE);
                } else if (service.getState().equals(ServiceState.ACCEPTED.toString())// Requested and accepted service
                        || service.getState().equals(ServiceState.REQUESTED.toString())) {
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    selectedAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                    // Today's services show only the time (e.g. 14:30). Other days show "dd-MM"
                    // followed by the time, with separate strings for ACCEPTED and REQUESTED.
                    Calendar date = service.getStartDate();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                    if (Utils.isToday(date)) {
                        if (service.getState().equals(ServiceState.ACCEPTED.toString())) {
                            selectedDate.setText(String.format(getString(R.string.map_service_accepted_date_today),
                                    simpleDateFormat.format(date.getTime())));
                        } else if (service.getState().equals(ServiceState.REQUESTED.toString())) {
                            selectedDate.setText(String.format(getString(R.string.map_service_date_today),
                                    simpleDateFormat.format(date.getTime())));
                        }
                    } else {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM", Locale.US);
                        if (service.getState().equals(ServiceState.ACCEPTED.toString())) {
                            selectedDate.setText(String.format(getString(R.string.map_service_accepted_date),
                                    dateFormat.format(date.getTime()), simpleDateFormat.format(date.getTime())));
                        } else if (service.getState().equals(ServiceState.REQUESTED.toString())) {
                            selectedDate.setText(String.format(getString(R.string.map_service_date),
                                    dateFormat.format(date.getTime()), simpleDateFormat.format(date.getTime())));
                        }
                    }
                    selectedAddress.setText(service.getAddress().getName());
                    selectedAddress.setVisibility(View.VISIBLE);
                } else if (service.getState().equals(ServiceState.DESTINATION.toString())) {// Destination service
                    selectedDate.setText(getString(R.string.map_service_destination));
                    selectedAddress.setVisibility(View.GONE);
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else if (service.getState().equals(ServiceState.PENDING_PAYMENT.toString())) {// Pending payment service
                    selectedDate.setText(getString(R.string.map_service_pending_payment));
                    selectedAddress.setVisibility(View.GONE);
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else if (service.getState().equals(ServiceState.FINALIZED.toString())) {// Finalized service
                    selectedDate.setText(getString(R.string.map_service_finalized));
                    selectedAddress.setVisibility(View.GONE);
                    selectedDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
                // onClick reads this tag when the row's trash control is tapped.
                selectedCancel.setTag(service);
                selectedLayout.setVisibility(View.VISIBLE);
                position++;
            }

            // With one service, row 2 is hidden.
            if (position < 2) {
                getView().findViewById(R.id.MapFragmentService2).setVisibility(View.GONE);
            }
            // While other screens sit on top, the view configuration is skipped; with no
            // selection, entry 0 is selected and centered.
            if (!((MainActivity) getActivity()).areBehindFragmentsOpen()) {
                Service firstService = servicesMarkerMap.entrySet().iterator().next().getValue();
                configureViewsAccordingToServices();
                Service selectedService = DataModel.getInstance().getSelectedService();
                if (selectedService == null) {
                    selectedService = firstService;
                    selectFirstServiceInView(true);
                }
                configureEtaLabelAccordingToService(selectedService);
            }
        } else {
            // No services: both rows are hidden and the main controls come back.
            getView().findViewById(R.id.MapFragmentService1).setVisibility(View.GONE);
            getView().findViewById(R.id.MapFragmentService2).setVisibility(View.GONE);
            hideMainInfo(false);
        }
    }

    private boolean shouldHideAskForServiceViews(String serviceState) {
        // True for the six listed states; REQUESTED, ACCEPTED and any other state keep the request
        // controls visible.
        return serviceState.equals(ServiceState.ON_ROAD.toString())
                || serviceState.equals(ServiceState.PICK_UP_POINT.toString())
                || serviceState.equals(ServiceState.HIRED.toString())
                || serviceState.equals(ServiceState.DESTINATION.toString())
                || serviceState.equals(ServiceState.PENDING_PAYMENT.toString())
                || serviceState.equals(ServiceState.FINALIZED.toString());
    }

    private void cleanServicesDataAndTaxis() {
        // Acts only when services were shown. It clears the map and both marker maps and redraws
        // the location marker; the caller's addAndRefreshTaxis then re-adds every taxi, since the
        // map is now empty.
        if (servicesMarkerMap.size() > 0) {
            LinearLayout layoutService1 = (LinearLayout) getView().findViewById(R.id.MapFragmentService1);
            layoutService1.setVisibility(View.GONE);
            LinearLayout layoutService2 = (LinearLayout) getView().findViewById(R.id.MapFragmentService2);
            layoutService2.setVisibility(View.GONE);
            mMap.clear();
            servicesMarkerMap.clear();
            taxisMarkerMap.clear();
            addMyLocationMarkerAndCircle();
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Dispatches on the request code given to each dialog. GPS opens the system location
        // settings; CALL starts an ACTION_CALL intent, which places the call directly and needs
        // the phone-call permission.
        switch (requestCode) {
            case GPS_DIALOG_REQUEST_CODE:
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(settingsIntent);
                break;
            case CALL_DIALOG_REQUEST_CODE:
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:900000000"));
                startActivity(callIntent);
            default:
                break;
        }

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logged; nothing retries the connection from here.
        Log.i("KUIK", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs after every successful connect, including reconnects from onResume and
        // onConnectionSuspended, so updates are re-requested each time.
        LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix draws the marker and circle and centers the map. Later fixes move them in
        // place, with a radius equal to the accuracy in meters (e.g. 25 → a 25 m circle).
        if (currentLocation == null) {
            currentLocation = location;
            addMyLocationMarkerAndCircle();
            centerMapToMyLocation();
        } else {
            currentLocation = location;
            myLocationCircle.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
            myLocationCircle.setRadius(location.getAccuracy());
            myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        // Stored in DataModel on every fix, first or not.
        DataModel.getInstance().setCurrentLocation(location);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("KUIK", "Connection suspended");
        // Reconnects right away; onConnected then re-requests updates.
        mLocationClient.connect();
    }

    private void addMyLocationMarkerAndCircle() {
        // Does nothing until the first fix. Each call adds new map objects and overwrites both
        // fields, so callers use it after the map has been cleared.
        if (currentLocation != null) {
            myLocationCircle = mMap.addCircle(new CircleOptions()
                    .center(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .radius(currentLocation.getAccuracy()).fillColor(getResources().getColor(R.color.transparent_end_color))
                    .strokeColor(getResources().getColor(R.color.end_color))
                    .strokeWidth(Utils.dpToPx(getActivity(), 1.0)));
            // The 0.5, 0.5 anchor centers the icon on the position instead of standing it on its
            // bottom edge.
            myLocationMarker = mMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_my_location)));
        }
    }

    @Override
    public void onServicesDataChangeEvent() {
        // The synchronizer may call back off the UI thread, so the refresh is posted to it; the
        // callback is dropped while the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshInfoData();
                }
            });
        }
    }

    @Override
    public void onTaxisDataChangeEvent() {
        if (getActivity() != null) {
            User user = DataModel.getInstance().getUser();
            // Taxi-only updates apply only when no services are shown; with services, the taxi
            // layer comes from the services in addAndRefreshServices.
            if (user == null || user.getToken() == null || user.getServices().size() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        addAndRefreshTaxis(DataModel.getInstance().getTaxis());
                    }
                });
            }
        }
    }

    public void calculateETADone(int ETA) {
        // Stored even when no view exists. The label bands are: 0 → now text, 1 → one-minute text,
        // 2 to 15 → formatted with the value (e.g. 7), and above 15 or negative → not-available
        // text.
        DataModel.getInstance().setLastETA(ETA);
        if (getView() != null) {
            TextView etaText = (TextView) getView().findViewById(R.id.MapFragmentETA);
            if (ETA >= 0) {
                if (ETA == 0) {
                    etaText.setText(getString(R.string.map_ETA_now));
                } else if (ETA == 1) {
                    etaText.setText(getString(R.string.map_ETA_1min));
                } else if (ETA > 1 && ETA <= 15) {
                    etaText.setText(String.format(getString(R.string.map_ETA_more_1min), ETA));
                } else if (ETA > 15) {
                    etaText.setText(String.format(getString(R.string.map_ETA_not_available), ETA));
                }
            } else {
                etaText.setText(String.format(getString(R.string.map_ETA_not_available), ETA));
            }
        }
    }

    public void refreshInfoData() {
        User user = DataModel.getInstance().getUser();
        // Two modes: with no logged-in user or no services, it redraws taxis and estimates the ETA
        // to the camera target; otherwise it reconciles the services and estimates to the first
        // service's address.
        if (user == null || user.getToken() == null || user.getServices().size() == 0) {
            cleanServicesDataAndTaxis();
            if (!((MainActivity) getActivity()).areBehindFragmentsOpen()) {
                refreshServicesLayoutData();
            }
            addAndRefreshTaxis(DataModel.getInstance().getTaxis());
            // The ETA destination is the map center, where the pointer sits.
            Location cameraTarget = new Location("");
            cameraTarget.setLatitude(mMap.getCameraPosition().target.latitude);
            cameraTarget.setLongitude(mMap.getCameraPosition().target.longitude);
            getView().findViewById(R.id.MapFragmentETA).setVisibility(View.VISIBLE);
            // The live taxisMarkerMap is passed, so the task works from whatever taxis are drawn
            // at that moment.
            new CalculateEtaAsynctask(this, cameraTarget, taxisMarkerMap).execute();
        } else {
            addAndRefreshServices();
            // Takes entry 0 after reconciliation, which needs at least one entry in
            // servicesMarkerMap; the taxi map now holds only the services' taxis.
            Service service = servicesMarkerMap.values().iterator().next();
            Location destination = new Location(getString(R.string.app_name));
            destination.setLatitude(service.getAddress().getLatitude());
            destination.setLongitude(service.getAddress().getLongitude());
            new CalculateEtaAsynctask(this, destination, taxisMarkerMap).execute();
        }
    }
}
