/*
 * Pays a service on a background thread. It posts the amount, tip, total and password to that
 * service's payments endpoint and reads the new payment state from the answer. On the UI thread it
 * writes that state to the service object and to the stored user's copy, then calls
 * PayServiceFragment. A failure gives a Result with success false; for an answer of 400 or more,
 * the Result also carries the message Utils.parseError read from the body.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.PayServiceFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.PayServiceRequest;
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

public class PayServiceAsynctask extends AsyncTask<PayServiceRequest, Void, Boolean> {
    private PayServiceFragment parent;
    /**
     * Kept from doInBackground so onPostExecute knows which service to update.
     */
    private PayServiceRequest payServiceRequest;
    /**
     * Null until a successful answer; its presence is what counts as success.
     */
    private String paymentState;
    /**
     * Set only for answers of 400 or more; it stays null after network or parsing failures.
     */
    private String errorMessage;

    public PayServiceAsynctask(PayServiceFragment parent) {
        this.parent = parent;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(PayServiceRequest... params) {
        Boolean ok = false;

        try {
            // Only the first request passed to execute() is used.
            payServiceRequest = params[0];
            paymentState = payService(payServiceRequest);
            ok = paymentState != null;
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
        // On the UI thread, where the synchroniser and the map use the user's services too
        if (success) {
            updateServiceLocally(payServiceRequest.getService(), paymentState);
        }
        this.parent.payServiceDone(result);
    }

    private String payService(PayServiceRequest payServiceRequest) {
        String paymentState = null;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            // The service id goes into the path, and DataModel's debug extra goes at the end; id
            // 42 gives a path ending in /services/42/payments followed by that extra.
            String getURL = "http://ws.cabservice.example:7551/services/" + payServiceRequest.getService().getId() + "/payments" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            // Needs a logged-in user: getUser() must return a user with a token.
            request.addHeader("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());

            // Boxed so the amounts are written as they are shown, without float to double digits
            JSONObject json = new JSONObject();
            json.put("amount", Float.valueOf(payServiceRequest.getAmount()));
            json.put("tip", Float.valueOf(payServiceRequest.getTip()));
            json.put("total", Float.valueOf(payServiceRequest.getTotalAmount()));
            json.put("password", payServiceRequest.getPassword());

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);
            inputStream = httpResponse.getEntity().getContent();

            // Any status from 400 up is an error. Anything lower is parsed as a JSON answer that
            // must hold a payment_state string.
            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                this.errorMessage = Utils.parseError(inputStream);
            } else {
                JSONObject jsonAnswer = new JSONObject(Utils.StreamToString(inputStream));
                // A missing payment_state throws; the general catch swallows it and paymentState
                // stays null.
                paymentState = jsonAnswer.getString("payment_state");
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
            // Runs on every path, releasing the connection whether or not the stream was read.
            client.getConnectionManager().shutdown();
        }

        return paymentState;
    }

    private void updateServiceLocally(Service service, String paymentState) {
        // The request's own Service object is updated too, so a screen holding that object sees
        // the new state.
        service.setPaymentState(paymentState);
        User user = DataModel.getInstance().getUser();
        // The user's services map is keyed by service id. A service not in the map is left alone,
        // but the user is still saved.
        Service userService = user.getServices().get(service.getId());
        if (userService != null) {
            userService.setPaymentState(paymentState);
        }
        DataModel.getInstance().saveUser(user);
    }
}
