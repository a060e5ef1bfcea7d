/*
 * Changes the account password with an authenticated PUT to the user's password endpoint, sending
 * the stored old password and the new one as JSON. On success it writes the new password into
 * DataModel's user and saves it. doInBackground chains updatePassword and then updateLocally, so
 * local state changes only after a status below 400. onPostExecute passes the success flag and any
 * server error text to ChangePasswordFragment.changePasswordDone.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.ChangePasswordFragment;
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

public class ChangePasswordAsynctask extends AsyncTask<Void, Void, Boolean> {
    private ChangePasswordFragment parent;
    private User user;
    private String newPassword;
    /**
     * Filled only when the server answers with a status of 400 or above; otherwise it stays null.
     */
    private String errorMessage;

    public ChangePasswordAsynctask(ChangePasswordFragment parent, User user, String newPassword) {
        this.parent = parent;
        this.user = user;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            if (updatePassword()) {
                // Runs only after the server accepted the change, so the locally kept password
                // changes only on success.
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
        this.parent.changePasswordDone(result);
    }

    private Boolean updatePassword() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            // The user id from the constructor's User picks the endpoint, while the token comes
            // from DataModel's current user.
            String getURL = "http://ws.cabservice.example:7551/users/" + this.user.getId() + "/password" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPut request = new HttpPut(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            JSONObject json = new JSONObject();
            // The old password comes from the User passed to the constructor, not from anything
            // the caller typed.
            json.put("old_password", this.user.getPassword());
            json.put("new_password", this.newPassword);

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            // A status of 400 or above means failure and keeps the parsed error text; every lower
            // status means success.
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

    private void updateLocally() {
        // Updates DataModel's current user, which may be a different object from this.user; if no
        // user is signed in, nothing is changed or saved.
        User user = DataModel.getInstance().getUser();

        if (user != null) {
            user.setPassword(this.newPassword);
            // saveUser is handed the user after the new password has been set on it.
            DataModel.getInstance().saveUser(user);
        }
    }
}
