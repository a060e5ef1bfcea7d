/*
 * Sends the SMS verification code for a given user id to the backend and tells ValidateSMSFragment
 * whether it was accepted. Unlike the other requests here, no Authorization header is sent, and
 * the user is named only by the userId passed in. The task changes no local state; it only
 * produces a Result for validateSMSDone on the UI thread.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.ValidateSMSFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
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

public class ValidateSMSAsynctask extends AsyncTask<Void, Void, Boolean> {
    private ValidateSMSFragment parent;
    private String code;
    /**
     * Supplied by the caller rather than read from DataModel, so the task does not need a stored
     * User.
     */
    private String userId;
    /**
     * Null unless the server answered with 400 or above; then it holds the parsed error text.
     */
    private String errorMessage;

    public ValidateSMSAsynctask(ValidateSMSFragment parent, String code, String userId) {
        this.parent = parent;
        this.code = code;
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            ok = validateSMS();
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
        this.parent.validateSMSDone(result);
    }

    /**
     * Any status below 400 counts as accepted, and the body is not read. For 400 or above the body
     * is parsed for error text. Exceptions yield false with errorMessage still null, and finally
     * shuts the connection manager down on every path.
     */
    private Boolean validateSMS() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.cabservice.example:7551/users/" + this.userId + "/sms_validation" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject json = new JSONObject();
            // The body is a single-field object such as {"code":"1234"}.
            json.put("code", this.code);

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
}
