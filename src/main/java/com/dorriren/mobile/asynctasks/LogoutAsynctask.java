/*
 * Ends the current session for AccountFragment. doInBackground sends an authenticated DELETE to
 * the sessions endpoint, then clears the token on the stored user and saves it. onPostExecute
 * passes the outcome to logoutDone. logout's return value is ignored, so the local token is
 * cleared even when the server cannot be reached.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.AccountFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogoutAsynctask extends AsyncTask<Void,Void,Boolean>
{
	private AccountFragment parent;
	
	public LogoutAsynctask(AccountFragment parent)
	{
		super();
		this.parent=parent;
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
			logout();
			logoutLocally();
			return true;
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
	protected void onPostExecute(Boolean result)
	{
		this.parent.logoutDone(result);
	}

	private Boolean logout()
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			String getURL="http://ws.backend.example:7551/sessions"+DataModel.getInstance().getHttpApiDebugExtra();
			HttpDelete request=new HttpDelete(getURL);
			request.addHeader("Authorization","Bearer "+DataModel.getInstance().getUser().getToken());

			// The response is neither read nor checked, so any status counts as a completed call.
			client.execute(request);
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
	
	private void logoutLocally()
	{
		User user=DataModel.getInstance().getUser();
		// Only the token is cleared, and the other profile fields are kept; with no cached user
		// this throws, and doInBackground reports false.
		user.setToken(null);
		DataModel.getInstance().saveUser(user);
	}
}
