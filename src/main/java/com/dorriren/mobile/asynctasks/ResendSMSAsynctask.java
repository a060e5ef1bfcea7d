/*
 * PUTs a phone number and prefix to the phone endpoint of the given user id. When the server
 * answers below 400, the same values are written to the stored user on the background thread.
 * ResendSMSFragment then receives a Result on the UI thread.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.ResendSMSFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ResendSMSAsynctask extends AsyncTask<Void, Void, Boolean> {
    private ResendSMSFragment parent;
    private String phone;
    private String phonePrefix;
    /**
     * Used as a path segment of the request URL.
     */
    private String userId;
    private String errorMessage;

    public ResendSMSAsynctask(ResendSMSFragment parent, String phone, String phonePrefix, String userId) {
        this.parent = parent;
        this.phone = phone;
        this.phonePrefix = phonePrefix;
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            // The local user changes only after the server accepts the number; a failure leaves
            // the user as it was.
            if (resendSMS()) {
                // Runs on the background thread, before onPostExecute reports success.
                updateLocally();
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
        this.parent.resendSMSDone(result);
    }

    private Boolean resendSMS() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/users/" + this.userId + "/phone" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPut request = new HttpPut(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject json = new JSONObject();
            json.put("phone", this.phone);
            json.put("phone_prefix", this.phonePrefix);

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            // Only an error answer's body is read; it fills errorMessage for the fragment.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                inputStream = httpResponse.getEntity().getContent();

                this.errorMessage = Utils.parseError(inputStream);
            } else {
                // The body of a successful answer is not read.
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

    private void updateLocally() {
        User user = DataModel.getInstance().getUser();
        // Stores the values this task was built with, not anything taken from the answer.
        user.setPhone(this.phone);
        user.setPhonePrefix(this.phonePrefix);
        DataModel.getInstance().saveUser(user);
    }
}
