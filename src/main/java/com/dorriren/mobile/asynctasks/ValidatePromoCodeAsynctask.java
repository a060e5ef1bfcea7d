/*
 * Posts a promo code for the current user to the backend and, when the code is accepted, stores
 * the returned discount and expiry on the stored User before reporting to PromoCodeFragment.
 * doInBackground delegates to validatePromoCode, which both sends the request and updates
 * DataModel. onPostExecute hands a Result carrying any server error text to validatePromoCodeDone
 * on the UI thread.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.PromoCodeFragment;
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

public class ValidatePromoCodeAsynctask extends AsyncTask<Void, Void, Boolean> {
    private PromoCodeFragment parent;
    private String code;
    /**
     * Null unless the server answered with 400 or above; then it holds the text from
     * Utils.parseError.
     */
    private String errorMessage;

    public ValidatePromoCodeAsynctask(PromoCodeFragment parent, String code) {
        this.parent = parent;
        this.code = code;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean ok = false;

        try {
            ok = validatePromoCode();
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
        this.parent.validatePromoCodeDone(result);
    }

    /**
     * Uses the User held by DataModel for both the URL id and the bearer token. On success it
     * changes that same object, so the new discount is visible at once to every holder of the
     * reference and is written out by saveUser. Any exception, including a missing "discount" or
     * "expiry_date" key in the answer, leaves ok false.
     */
    private Boolean validatePromoCode() {
        Boolean ok = false;

        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());

        try {
            User user = DataModel.getInstance().getUser();
            String getURL = "http://ws.cabservice.example:7551/users/" + user.getId() + "/promo_codes" + DataModel.getInstance().getHttpApiDebugExtra();
            HttpPost request = new HttpPost(getURL);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            request.addHeader("Authorization", "Bearer " + user.getToken());

            JSONObject json = new JSONObject();
            json.put("code", this.code);

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(se);

            HttpResponse httpResponse = client.execute(request);
            // The body is opened before the status check because both branches read it; finally
            // closes it.
            inputStream = httpResponse.getEntity().getContent();

            if (httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST) {
                this.errorMessage = Utils.parseError(inputStream);
            } else {
                // The server's fraction (0.1) is kept as the percentage (10) the promo code and pay screens show
                JSONObject jsonAnswer = new JSONObject(Utils.StreamToString(inputStream));
                user.setDiscount((float) (jsonAnswer.getDouble("discount") * 100));
                user.setDiscountExpirationString(jsonAnswer.getString("expiry_date"));
                // saveUser writes the user to SharedPreferences, so the discount and its expiry
                // survive a restart.
                DataModel.getInstance().saveUser(user);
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
