/*
 * Registers a new account on a background thread. It posts name, email, phone, phone prefix and
 * password. On a successful answer it sets the server's id on the User and saves that User through
 * DataModel as the stored one. The save happens on the background thread, before RegisterFragment
 * is told the outcome in onPostExecute.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.RegisterFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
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

public class RegisterUserAsynctask extends AsyncTask<Void, Void, Boolean> {
    private RegisterFragment parent;
    private User user;
    /**
     * Filled only from the body of an error answer; null after a network failure or a success.
     */
    private String errorMessage;

    public RegisterUserAsynctask(RegisterFragment parent, User user) {
        this.parent = parent;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            ok = registerUser();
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
        this.parent.registerUserDone(result);
    }

    private Boolean registerUser() {
        Boolean ok = false;

        InputStream inputStream = null;
        // The client takes its HttpParams from DataModel and is shut down in finally on every
        // path.
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            // Sent without an Authorization header, unlike the calls made for a logged-in user.
            String getURL = "http://ws.cabservice.example:7551/users" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject json = new JSONObject();
            json.put("name", this.user.getName());
            json.put("email", this.user.getEmail());
            json.put("phone", this.user.getPhone());
            json.put("phone_prefix", this.user.getPhonePrefix());
            json.put("password", this.user.getPassword());

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);
            inputStream = httpResponse.getEntity().getContent();

            // Statuses of 400 and above are errors whose body Utils.parseError reads. Any lower
            // status is a success only if the body holds an id.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                this.errorMessage = Utils.parseError(inputStream);
            } else {
                // The new user, with the id given by the server, is the stored user from now on
                JSONObject jsonAnswer = new JSONObject(Utils.StreamToString(inputStream));
                // A body without an id string throws before the save, so ok stays false and
                // nothing is stored.
                this.user.setId(jsonAnswer.getString("id"));
                DataModel.getInstance().saveUser(this.user);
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
