/*
 * Asks the server to send a password reminder for an email address and reports the outcome to
 * LoginFragment as a Result. The request carries only the email. Any status below 400 counts as
 * success, and the body of such an answer is never read.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.LoginFragment;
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

public class RememberPasswordAsynctask extends AsyncTask<Void, Void, Boolean> {
    private LoginFragment parent;
    private String email;
    /**
     * Set only from an error answer; null on success or after a network failure.
     */
    private String errorMessage;

    public RememberPasswordAsynctask(LoginFragment parent, String email) {
        this.parent = parent;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            ok = rememberPassword();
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
        // Runs on the UI thread. errorMessage is null unless the server answered 400 or more.
        this.parent.rememberPasswordDone(result);
    }

    private Boolean rememberPassword() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            String getURL = "http://ws.backend.example:7551/password_reminders" + DataModel.getInstance().getHttpApiDebugExtra();
            // Sent without an Authorization header.
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            JSONObject json = new JSONObject();
            json.put("email", this.email);

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);

            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                // The stream is opened only for error answers, so only then does the finally block
                // have a stream to close.
                inputStream = httpResponse.getEntity().getContent();

                this.errorMessage = Utils.parseError(inputStream);
            } else {
                // The success body is not consumed; the shutdown in finally releases the
                // connection anyway.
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
