/*
 * Creates a service on the server from a Request on a background thread. On success it adds the
 * returned Service to the stored user's services on the UI thread, then calls back the parent. The
 * parent is any RequestServiceAsynctaskParent. Only when the parent is a RequestFragment and the
 * request is for now is the service also set as the one the loading screen shows. The body carries
 * the address with its coordinates, the start date, four options, a message, the pay method and,
 * for business payment, the company account.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.RequestFragment;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.ServicePayMethod;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RequestServiceAsynctask extends AsyncTask<Void, Void, Boolean> {
    private RequestServiceAsynctaskParent parent;
    private Request request;
    /**
     * The Service built from the answer, read by onPostExecute; null when the call failed.
     */
    private Service service;
    private String errorMessage;

    public RequestServiceAsynctask(RequestServiceAsynctaskParent parent, Request request) {
        this.parent = parent;
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            service = requestService();
            ok = service != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ok;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Result result = new Result();
        result.setSuccess(success);
        result.setErrorMessage(this.errorMessage);
        // On the UI thread, where the synchroniser and the map use the user's services too
        if (success) {
            addServiceLocally(service);
        }
        // The parent hears the outcome only after the user has been saved, so it can read the new
        // service from DataModel.
        this.parent.requestServiceDone(result);
    }

    private Service requestService() {
        Service service = null;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/services" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost httpRequest = new HttpPost(getURL);
            httpRequest.setHeader("Accept", "application/json");
            httpRequest.setHeader("Content-type", "application/json");
            // Needs a logged-in user with a token.
            httpRequest.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            Address address = this.request.getAddress();
            JSONObject json = new JSONObject();
            json.put("address", address.getName());
            JSONObject jsonLocation = new JSONObject();
            // Coordinates go in as JSON numbers, not strings.
            jsonLocation.put("latitude", address.getLatitude());
            jsonLocation.put("longitude", address.getLongitude());
            json.put("location", jsonLocation);
            // The start date is sent even when now is true.
            json.put("now", this.request.isNow());
            // Day and month come first, two digits each, with 24-hour time. Locale.US keeps the
            // digits ASCII whatever the device language, and no time zone is set, so the device's
            // default is used.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            json.put("start_date", df.format(this.request.getDate().getTime()));

            JSONObject jsonOptions = new JSONObject();
            jsonOptions.put("packaging", this.request.isOptionPackaging());
            jsonOptions.put("pet", this.request.isOptionPet());
            jsonOptions.put("eco", this.request.isOptionEco());
            jsonOptions.put("six_seats", this.request.isOptionTaxiSix());
            json.put("options", jsonOptions);
            json.put("message", this.request.getMessage());

            // Request pay method codes: 0 cash, 1 app, 2 business
            String payMethod = ServicePayMethod.values()[this.request.getPayMethod()].toString();
            json.put("pay_method", payMethod);
            // company_account is sent only for business payment; cash and app payments carry no
            // account fields.
            if (payMethod.equals(ServicePayMethod.BUSINESS.toString())) {
                JSONObject jsonBusiness = new JSONObject();
                jsonBusiness.put("number", this.request.getBusinessAccountNumber());
                jsonBusiness.put("user", this.request.getBusinessAccountUser());
                jsonBusiness.put("route", this.request.getBusinessAccountRoute());
                jsonBusiness.put("password", this.request.getBusinessAccountPassword());
                json.put("company_account", jsonBusiness);
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            httpRequest.setEntity(se);

            HttpResponse httpResponse = client.execute(httpRequest);
            inputStream = httpResponse.getEntity().getContent();

            // Statuses of 400 and above give the parsed error message and a null service.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                this.errorMessage = Utils.parseError(inputStream);
            } else {
                // If Service.fromJson throws, the general catch leaves service null, and the task
                // counts as failed.
                service = Service.fromJson(new JSONObject(Utils.StreamToString(inputStream)));
            }
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            client.getConnectionManager().shutdown();
        }

        return service;
    }

    private void addServiceLocally(Service service) {
        User user = DataModel.getInstance().getUser();
        // put() replaces any service already stored under the same id.
        user.getServices().put(service.getId(), service);
        DataModel.getInstance().saveUser(user);

        // A request for now from the request screen opens the waiting screen, which shows this service
        if (this.request.isNow() && this.parent instanceof RequestFragment) {
            DataModel.getInstance().setServiceShowingLoading(service);
        }
    }
}
