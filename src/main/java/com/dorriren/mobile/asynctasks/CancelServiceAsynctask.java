/*
 * Cancels a service on the server by POSTing a JSON body with the mistake flag, the other-taxi
 * flag and a message to the service's cancellations endpoint. It then removes the service from the
 * signed-in user's local services. The CancelServiceRequest given to execute supplies both the
 * service and the reasons. The local removal runs only after the server answers with a status
 * below 400. The outcome and any server error text reach the CancelServiceAsynctaskParent through
 * cancelServiceDone on the main thread.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.model.CancelServiceRequest;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.User;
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

public class CancelServiceAsynctask extends AsyncTask<CancelServiceRequest, Void, Boolean> {
    /**
     * Typed as the callback interface, so any screen implementing cancelServiceDone can start this
     * task.
     */
    private CancelServiceAsynctaskParent parent;
    private String errorMessage;

    public CancelServiceAsynctask(CancelServiceAsynctaskParent parent) {
        this.parent = parent;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(CancelServiceRequest... params) {
        Boolean ok = false;

        try {
            // Only the first argument is used; executing with no argument throws here, the
            // exception is caught below, and the task reports false.
            CancelServiceRequest cancelServiceRequest = params[0];
            Boolean result = cancelService(cancelServiceRequest);
            if (result) {
                // Runs only after the server accepted the cancellation, so a failed request leaves
                // the local services untouched.
                removeServiceLocally(cancelServiceRequest.getService());
                ok = true;
            }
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
        this.parent.cancelServiceDone(result);
    }

    private Boolean cancelService(CancelServiceRequest cancelServiceRequest) {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/services/" + cancelServiceRequest.getService().getId() + "/cancellations" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            JSONObject json = new JSONObject();
            // The two reason flags and the free-text message become the JSON fields
            // requested_by_mistake, another_taxi_obtained and message.
            json.put("requested_by_mistake", cancelServiceRequest.isByMistake());
            json.put("another_taxi_obtained", cancelServiceRequest.isOtherTaxi());

            json.put("message", cancelServiceRequest.getMessage());

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            // Statuses of 400 and above make the server's parsed error the message the parent
            // receives; lower statuses count as success.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                InputStream response = httpResponse.getEntity().getContent();

                this.errorMessage = Utils.parseError(response);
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

    private void removeServiceLocally(Service service) {
        // If no user is signed in, nothing is removed; otherwise the entry matching the service id
        // is dropped from the user's services.
        User user = DataModel.getInstance().getUser();
        if (user != null) {
            user.getServices().remove(service.getId());
        }
    }
}
