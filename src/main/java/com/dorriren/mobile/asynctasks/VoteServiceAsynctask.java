/*
 * Posts a driver rating, a vehicle rating and a message for one service to the backend, then marks
 * that service RATED locally and reports to VoteServiceFragment when there is one. The request
 * arrives as the execute argument, not through the constructor. doInBackground skips null or
 * already-rated requests and sends the rest through voteService. onPostExecute updates local state
 * first and only then calls back, so the fragment sees the service already marked.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.VoteServiceFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.ServiceState;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.model.VoteServiceRequest;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * parent is null when VoteServiceContainerFragment sends the vote on leaving the screen: nothing is called back then.
 */
public class VoteServiceAsynctask extends AsyncTask<VoteServiceRequest, Void, Boolean> {
    private VoteServiceFragment parent;
    /**
     * Set in doInBackground so that onPostExecute, on the UI thread, can reach the service after
     * the call.
     */
    private VoteServiceRequest voteServiceRequest;
    private String errorMessage;

    public VoteServiceAsynctask(VoteServiceFragment parent) {
        this.parent = parent;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(VoteServiceRequest... params) {
        Boolean ok = false;

        try {
            // Only the first argument is used. A call with no arguments throws
            // ArrayIndexOutOfBoundsException, which is caught below and gives false.
            voteServiceRequest = params[0];
            // A service already voted (the vote screen closing after a vote) is not sent again
            if (voteServiceRequest == null || ServiceState.RATED.toString().equals(voteServiceRequest.getService().getState())) {
                return false;
            }
            ok = voteService(voteServiceRequest);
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
        // On the UI thread, where the synchroniser and the map use the user's services too
        if (success) {
            // Reached only after the server accepted. A skipped or refused vote leaves the states
            // of both service objects unchanged.
            updateServiceLocally(voteServiceRequest.getService());
        }
        // This check comes after the local update, so a vote sent with no screen still marks the
        // service RATED.
        if (this.parent == null) return;

        Result result = new Result();
        result.setSuccess(success);
        result.setErrorMessage(this.errorMessage);
        this.parent.voteServiceDone(result);
    }

    /**
     * Any status below 400 counts as success. The ratings are put as VoteServiceRequest returns
     * them. If getMessage returns null, JSONObject.put removes the key, so "message" is left out
     * of the body.
     */
    private Boolean voteService(VoteServiceRequest voteServiceRequest) {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/services/" + voteServiceRequest.getService().getId() + "/votes" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            JSONObject json = new JSONObject();
            json.put("driver_rating", voteServiceRequest.getRatingDriver());
            json.put("vehicle_rating", voteServiceRequest.getRatingVehicle());
            json.put("message", voteServiceRequest.getMessage());

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                inputStream = httpResponse.getEntity().getContent();

                this.errorMessage = Utils.parseError(inputStream);
            } else {
                ok = true;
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

        return ok;
    }

    /**
     * Marks both the passed service object and the entry with the same id in the user's services
     * map, because the two may be different instances. If the id is not in the map, only the
     * passed object changes, but the user is still saved. DataModel's user must not be null here.
     */
    private void updateServiceLocally(Service service) {
        service.setState(ServiceState.RATED.toString());
        User user = DataModel.getInstance().getUser();
        Service userService = user.getServices().get(service.getId());
        if (userService != null) {
            userService.setState(ServiceState.RATED.toString());
        }
        DataModel.getInstance().saveUser(user);
    }
}
