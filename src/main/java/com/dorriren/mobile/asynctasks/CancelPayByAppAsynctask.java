/*
 * Asks the server to cancel in-app payment for the service id, using an authenticated PUT to the
 * service's cancel_pay_by_app endpoint, and reports a Result to PayServiceFragment. doInBackground
 * runs cancelPayByApp, which counts any status below 400 as success. For 400 or above it stores
 * the server's parsed error text in errorMessage. onPostExecute copies the flag and the message
 * into the Result passed to cancelPayByAppDone; exceptions leave success false and errorMessage
 * null.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.PayServiceFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;

public class CancelPayByAppAsynctask extends AsyncTask<Void, Void, Boolean> {
    private PayServiceFragment parent;
    private String id;
    /**
     * Set on the background thread and read in onPostExecute; it stays null unless the server
     * answered with a status of 400 or above.
     */
    private String errorMessage;

    public CancelPayByAppAsynctask(PayServiceFragment parent, String id) {
        this.parent = parent;
        this.id = id;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            Boolean result = cancelPayByApp();
            if (result) ok = true;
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
        this.parent.cancelPayByAppDone(result);
    }

    private Boolean cancelPayByApp() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            // The id sits between the services segment and cancel_pay_by_app, and DataModel's
            // debug extra is appended after the path.
            String getURL = "http://ws.cabservice.example:7551/services/" + this.id + "/cancel_pay_by_app" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPut request = new HttpPut(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            // The token is read from the user DataModel holds at the moment of the call.
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            HttpResponse httpResponse = client.execute(request);

            // Every status from 400 up, including server errors, counts as failure; all lower
            // statuses count as success.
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
}
