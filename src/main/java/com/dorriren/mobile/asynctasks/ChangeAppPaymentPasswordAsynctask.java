/*
 * Changes the user's app payment password by sending the current and new passwords as JSON in an
 * authenticated PUT to that user's app_payment_password endpoint. The Result goes to
 * AppPaymentPasswordFragment. doInBackground calls updatePassword, which counts any status below
 * 400 as success and otherwise stores the server's parsed error in errorMessage. onPostExecute
 * combines the flag and the message. Unlike the account password change, nothing is stored locally
 * afterwards.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.AppPaymentPasswordFragment;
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

public class ChangeAppPaymentPasswordAsynctask extends AsyncTask<Void, Void, Boolean> {
    private AppPaymentPasswordFragment parent;
    /**
     * Supplies only the id in the URL; the bearer token comes from DataModel's current user
     * instead.
     */
    private User user;
    /**
     * Sent exactly as the caller supplied it, rather than read from the stored user.
     */
    private String currentPassword;
    private String newPassword;
    /**
     * Stays null unless the server answers with a status of 400 or more, and is read in
     * onPostExecute.
     */
    private String errorMessage;

    public ChangeAppPaymentPasswordAsynctask(AppPaymentPasswordFragment parent, User user, String currentPassword,
                                             String newPassword) {
        this.parent = parent;
        this.user = user;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            // updatePassword catches its own exceptions and returns false, so this outer catch
            // covers only failures before that call.
            if (updatePassword()) {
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
        this.parent.changeAppPaymentPasswordDone(result);
    }

    private Boolean updatePassword() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/users/" + this.user.getId() + "/app_payment_password" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPut request = new HttpPut(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            JSONObject json = new JSONObject();
            json.put("current_password", this.currentPassword);
            // Both passwords travel in the JSON body under current_password and new_password.
            json.put("new_password", this.newPassword);

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            // Any status from 400 up counts as failure, with the parsed server error kept for the
            // parent.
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
