/*
 * Sends a profile or business-account update for one user to the backend off the UI thread and
 * reports the outcome to the screen that started it. The constructor fixes the mode from the
 * parent's type. doInBackground issues the PUT through updateUser and, only if the server accepted
 * it, copies the new values into the User and persists it through DataModel.saveUser.
 * onPostExecute then wraps the outcome and any server error text in a Result for updateUserDone.
 * errorMessage is written on the worker thread and read on the UI thread after the task has
 * finished.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.BusinessAccountFragment;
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

/**
 * Profile mode (ProfileFragment): email, name, current password.
 * Business mode (BusinessAccountFragment): account number, account user, account password.
 */
public class UpdateUserAsynctask extends AsyncTask<Void, Void, Boolean> {
    private UpdateUserAsynctaskParent parent;
    private User user;
    private String emailOrAccountNumber;
    private String nameOrAccountUser;
    private String password;
    /**
     * True only when the parent is a BusinessAccountFragment; any other UpdateUserAsynctaskParent
     * gets profile mode. The mode picks both the JSON shape sent and which User fields
     * updateLocally changes.
     */
    private boolean businessMode;
    /**
     * Stays null unless the server answers with a status of 400 or higher; then it holds the text
     * Utils.parseError extracts, which is passed to the parent unchanged.
     */
    private String errorMessage;

    public UpdateUserAsynctask(UpdateUserAsynctaskParent parent, User user, String emailOrAccountNumber, String nameOrAccountUser, String password) {
        this.parent = parent;
        this.user = user;
        this.emailOrAccountNumber = emailOrAccountNumber;
        this.nameOrAccountUser = nameOrAccountUser;
        this.password = password;
        this.businessMode = parent instanceof BusinessAccountFragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The local copy is changed only after the server accepted, so a refused or thrown request
        // leaves the saved User as it was and the task yields false.
        Boolean ok = false;

        try {
            if (updateUser()) {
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
        // Runs on the UI thread. success false with a null error message means no 4xx or 5xx
        // answer was read, for example after a timeout or another exception.
        this.parent.updateUserDone(result);
    }

    /**
     * Returns true for any status below 400 and reads the body as an error only for 400 and above.
     * The bearer token is taken from the user currently held by DataModel, not from this.user. Any
     * exception yields false, and finally shuts the client's connection manager down on every
     * path.
     */
    private Boolean updateUser() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/users/" + this.user.getId() + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPut request = new HttpPut(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            // DataModel's user must not be null here; otherwise the NullPointerException is caught
            // below and the task reports failure.
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            JSONObject json = new JSONObject();
            // Business mode nests the three values under "company_account"; profile mode sends
            // email, name and password at the top level.
            if (this.businessMode) {
                JSONObject jsonBusiness = new JSONObject();
                jsonBusiness.put("number", this.emailOrAccountNumber);
                jsonBusiness.put("user", this.nameOrAccountUser);
                jsonBusiness.put("password", this.password);
                json.put("company_account", jsonBusiness);
            } else {
                json.put("email", this.emailOrAccountNumber);
                json.put("name", this.nameOrAccountUser);
                json.put("password", this.password);
            }

            // The body is encoded explicitly as UTF-8, so non-ASCII names are sent intact.
            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            // Example: 200 or 204 sets ok; 401 has its body parsed for error text and leaves ok
            // false.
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
     * In profile mode only email and name are stored, and the password sent with the request is
     * not kept on the User. In business mode all three account values are stored. saveUser then
     * makes this.user DataModel's user and writes it to SharedPreferences.
     */
    private void updateLocally() {
        if (this.businessMode) {
            this.user.setBusinessAccountNumber(this.emailOrAccountNumber);
            this.user.setBusinessAccountUser(this.nameOrAccountUser);
            this.user.setBusinessAccountPassword(this.password);
        } else {
            this.user.setEmail(this.emailOrAccountNumber);
            this.user.setName(this.nameOrAccountUser);
        }
        DataModel.getInstance().saveUser(this.user);
    }
}
