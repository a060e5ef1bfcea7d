/*
 * Downloads the logged-in user's profile with an authenticated GET and merges it into the user
 * held by DataModel. fetchUserInfo checks the status and, on success, passes the same response
 * stream to parseFetchUserInfoResult. That method copies the profile fields onto the cached user,
 * or onto a new one if none exists, and stores it with DataModel.saveUser. onPostExecute builds a
 * Result from the outcome and any server error text.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FetchUserInfoAsynctask extends AsyncTask<String,Void,Boolean>
{
	/**
	 * Set only when the server answers 400 or above, from the error body parsed by
	 * Utils.parseError.
	 */
	private String errorMessage;
	
	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		try
		{
			return fetchUserInfo();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) 
	{

	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		Result result=new Result();
		result.setSuccess(success);
		result.setErrorMessage(this.errorMessage);
	}

	private Boolean fetchUserInfo()
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			String getURL="http://ws.backend.example:7551/users/"+DataModel.getInstance().getUser().getId()+DataModel.getInstance().getHttpApiDebugExtra();
			HttpGet request=new HttpGet(getURL);
			request.addHeader("Authorization","Bearer "+DataModel.getInstance().getUser().getToken());

			HttpResponse httpResponse = client.execute(request);
			InputStream response=httpResponse.getEntity().getContent();

			// The content stream is obtained before the status check, so the single body is read
			// either as an error description or as the user JSON, never both.
			if(httpResponse.getStatusLine().getStatusCode()>=HttpStatus.SC_BAD_REQUEST)
			{
				this.errorMessage=Utils.parseError(response);
				return false;
			}

			Boolean result=parseFetchUserInfoResult(response);
			if(result==false) 
			{
				return false;
			}

			return true;
		}
		catch(IOException io)
		{
			client.getConnectionManager().shutdown();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		finally
		{
			try
			{
				if(is!=null) is.close();
			}
			catch(IOException io)
			{
			}
			client.getConnectionManager().shutdown();
		}
		return false;
	}
	
	private Boolean parseFetchUserInfoResult(InputStream is)
	{
		try
		{
			String jsonStr=Utils.StreamToString(is);
			JSONObject json=new JSONObject(jsonStr);
			if(json!=null)
			{
				User user=DataModel.getInstance().getUser();
				// When nothing is cached a fresh User is filled and saved, so after a successful
				// parse DataModel always has a user to return.
				if(user==null) user=new User();
				user.setId(json.getString("id"));
				user.setName(json.getString("name"));
				user.setPhone(json.getString("phone"));
				user.setPhonePrefix(json.getString("phone_prefix"));
				user.setEmail(json.getString("email"));
				// These keys are required: getString and getBoolean throw when one is missing, the
				// catch below returns false, and saveUser is never reached.
				user.setHasAppPaymentPassword(json.getBoolean("has_app_payment_passcode"));
				JSONObject jsonBusiness=json.optJSONObject("company_account");
				// company_account is optional; without it the business account fields keep
				// whatever values the user already had.
				if(jsonBusiness!=null)
				{
					user.setBusinessAccountNumber(jsonBusiness.optString("number"));
					user.setBusinessAccountUser(jsonBusiness.optString("user"));
				}
				JSONObject jsonPayment=json.optJSONObject("payment_info");
				if(jsonPayment!=null)
				{
					user.setCardLastDigits(jsonPayment.optString("cardLastDigits"));
					user.setPaymentActive(jsonPayment.getBoolean("active"));
				}
				else
					user.setPaymentActive(false);
				DataModel.getInstance().saveUser(user);
			}
			return true;

		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
}
