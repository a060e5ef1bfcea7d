/*
 * Finds the taxi closest to a destination and asks the Maps directions service for the driving
 * time from that taxi to the destination, in whole minutes. doInBackground calls getNearestTaxi on
 * a private copy of the marker map. calculateETA then builds the request, and parseGetETAResult
 * reads the duration of the first leg of the first route. A missing destination, an empty map, a
 * non-OK status or any exception all give -1, which onPostExecute hands to
 * MapFragment.calculateETADone on the main thread.
 */
package com.dorriren.mobile.asynctasks;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.Marker;
import com.dorriren.mobile.MapFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Taxi;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CalculateEtaAsynctask extends AsyncTask<Void, Void, Integer> {
    /**
     * Filled with putAll in the constructor, so later additions or removals in the caller's map do
     * not change which taxis the background scan sees.
     */
    private LinkedHashMap<Marker, Taxi> taxisMarkerMap = new LinkedHashMap<Marker, Taxi>();
    private Location destination;
    private MapFragment parent;

    public CalculateEtaAsynctask(MapFragment parent, Location destination,
                                 LinkedHashMap<Marker, Taxi> taxisMarkerMap) {
        this.parent = parent;
        this.destination = destination;
        this.taxisMarkerMap.putAll(taxisMarkerMap);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // -1 is the "not available" value the parent receives on every failure path.
        Integer ETA = -1;

        try {
            Taxi taxi = getNearestTaxi();
            if (taxi == null) ETA = -1;
            else {
                ETA = calculateETA(taxi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ETA = -1; //ETA not available
        }

        return ETA;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Integer ETA) {
        this.parent.calculateETADone(ETA);
    }

    private Taxi getNearestTaxi() {
        Taxi nearestTaxi = null;
        // Only compared after the first taxi has set it, so the starting 0 never wins a
        // comparison.
        double nearestDistance = 0;

        // With no destination the scan is skipped and null is returned, which doInBackground turns
        // into -1.
        if (destination != null) {
            Iterator it = taxisMarkerMap.values().iterator();
            while (it.hasNext()) {
                Taxi taxi = (Taxi) it.next();

                if (nearestTaxi == null) {
                    nearestTaxi = taxi;
                    nearestDistance = Utils.calcDist(destination.getLatitude(), destination.getLongitude(), taxi.getLatitude(), taxi.getLongitude());
                } else {
                    double distance = Utils.calcDist(destination.getLatitude(), destination.getLongitude(), taxi.getLatitude(), taxi.getLongitude());
                    // Strict less-than keeps the earlier taxi, in the map's insertion order, when
                    // two are at equal distance.
                    if (distance < nearestDistance) {
                        nearestTaxi = taxi;
                        nearestDistance = distance;
                    }
                }
            }
        }

        return nearestTaxi;
    }

    private Integer calculateETA(Taxi taxi) {
        Integer ETA = -1;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            // Keeps at most six decimals, e.g. 40.4167754 formats as 40.416775 and 3.0 formats as
            // 3.
            DecimalFormat dec = new DecimalFormat("#.######");

            // The replace undoes locales whose decimal separator is a comma, turning "40,416775"
            // into "40.416775"; the comma between latitude and longitude is added outside the
            // encoding, so it stays a literal separator.
            String parametersURL = "origin=" + URLEncoder.encode(dec.format(taxi.getLatitude()).replace(',', '.'), "UTF-8") + "," + URLEncoder.encode(dec.format(taxi.getLongitude()).replace(',', '.'), "UTF-8") +
                    "&destination=" + URLEncoder.encode(dec.format(destination.getLatitude()).replace(',', '.'), "UTF-8") + "," + URLEncoder.encode(dec.format(destination.getLongitude()).replace(',', '.'), "UTF-8");
            // The region and sensor parameters are fixed and follow the origin and destination.
            String getURL = "https://maps.googleapis.com/maps/api/directions/json?" + parametersURL + "&region=ES&sensor=false";

            HttpGet request = new HttpGet(getURL);
            HttpResponse httpResponse = client.execute(request);
            InputStream response = httpResponse.getEntity().getContent();

            ETA = parseGetETAResult(response);
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
            ETA = -1;
        } catch (Exception e) {
            e.printStackTrace();
            ETA = -1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            client.getConnectionManager().shutdown();
        }
        return ETA;
    }

    //returns estimated time of arrival (in minutes)
    private Integer parseGetETAResult(InputStream inputStream) {
        Integer ETA = -1;

        try {
            String jsonString = Utils.StreamToString(inputStream);

            JSONObject jObject = new JSONObject(jsonString);
            String status = jObject.getString("status");

            // Any status other than "OK" skips the parsing and leaves -1.
            if (status.compareTo("OK") == 0) {
                JSONArray jRoute = jObject.getJSONArray("routes");
                // Only the first route and its first leg are read; if either array is empty, the
                // JSONException is caught below and gives -1.
                JSONObject j = jRoute.getJSONObject(0);
                JSONArray jLegs = j.getJSONArray("legs");
                JSONObject jLegs1 = jLegs.getJSONObject(0);
                JSONObject jLegs1Duration = jLegs1.getJSONObject("duration");
                int etaInSeconds = jLegs1Duration.getInt("value");
                // The duration value is in seconds, and integer division truncates: 359 s gives 5
                // minutes, and anything under 60 s gives 0.
                ETA = etaInSeconds / 60;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ETA = -1;
        }

        return ETA;
    }
}
