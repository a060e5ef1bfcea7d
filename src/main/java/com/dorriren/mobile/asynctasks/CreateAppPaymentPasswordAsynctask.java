/*
 * Registers a new app payment password for the given user on the backend, off the UI thread, and
 * reports the outcome to the owning AppPaymentPasswordFragment. doInBackground runs
 * createPassword, which POSTs the password as a JSON body with a bearer token. Only when that
 * succeeds does it mark the shared DataModel user as having a payment password. onPostExecute then
 * wraps the boolean outcome and any server error text in a Result and calls
 * createAppPaymentPasswordDone on the UI thread. The URL uses the id of the user passed to the
 * constructor, while the token comes from the DataModel user.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CreateAppPaymentPasswordAsynctask extends AsyncTask<Void,Void,Boolean>
{
	private AppPaymentPasswordFragment parent;
	private User user;
	private String newPassword;
	/**
	 * Filled only from the body of a response with status 400 or above; it stays null on network
	 * or parsing exceptions, so the Result then carries no message.
	 */
	private String errorMessage;

	public CreateAppPaymentPasswordAsynctask(AppPaymentPasswordFragment parent, User user, String newPassword)
	{
		super();
		this.parent=parent;
		this.user=user;
		this.newPassword=newPassword;
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		try
		{
			boolean createSuccess=createPassword();
			// The cached flag is updated here on the background thread, before onPostExecute runs,
			// so the fragment already sees the new state when it is notified.
			if(createSuccess) DataModel.getInstance().getUser().setHasAppPaymentPassword(true);
			return createSuccess;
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
		this.parent.createAppPaymentPasswordDone(result);
	}

	private boolean createPassword()
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			String getURL="http://ws.backend.example:7551/users/"+this.user.getId()+"/app_payment_password"+DataModel.getInstance().getHttpApiDebugExtra();
			HttpPost request=new HttpPost(getURL);
			request.setHeader("Accept","application/json");
			request.setHeader("Content-type","application/json");
			request.addHeader("Authorization","Bearer "+DataModel.getInstance().getUser().getToken());

			JSONObject json=new JSONObject();
			json.put("password",this.newPassword);

			StringEntity se=new StringEntity(json.toString(),"UTF-8");
			request.setEntity(se);

			HttpResponse httpResponse = client.execute(request);
			// Any status from 400 up, 5xx included, counts as failure and its body is handed to
			// Utils.parseError; for example a 409 yields false plus a message. Below 400 the body
			// is never read and success is assumed.
			if(httpResponse.getStatusLine().getStatusCode()>=HttpStatus.SC_BAD_REQUEST)
			{
				InputStream response=httpResponse.getEntity().getContent();
				this.errorMessage=Utils.parseError(response);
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
			// Runs on every path, including the successful return, so the client built for this
			// call is always shut down.
			client.getConnectionManager().shutdown();
		}
		return false;
	}
}
