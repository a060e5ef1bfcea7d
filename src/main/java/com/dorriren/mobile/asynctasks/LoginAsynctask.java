/*
 * Logs a user in with HTTP Basic credentials and turns the session response into the app's user
 * model. login POSTs to the sessions endpoint, and on a status below 400 parseLoginResult reads
 * the body. It requires both a token and a user object, fills the User from them, and rebuilds the
 * user's services map from the services array. It stores the token last and saves the user through
 * DataModel. onPostExecute reports a Result to LoginFragment.loginDone on the UI thread.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;
import android.util.Base64;

import com.dorriren.mobile.LoginFragment;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.Taxi;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAsynctask extends AsyncTask<String,Void,Boolean>
{
	private LoginFragment parent;
	private String errorMessage;
	
	public LoginAsynctask(LoginFragment parent)
	{
		super();
		this.parent=parent;
	}
	
	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Boolean doInBackground(String... params) 
	{
		try
		{
			// Expects the username at index 0 and the password at index 1; fewer arguments throw,
			// which is caught and reported as a failed login.
			String username=params[0];
			String password=params[1];
			return login(username,password);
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
		this.parent.loginDone(result);
	}

	private Boolean login(String username,String password)
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			String credentials=username+":"+password;
			// NO_WRAP keeps the encoded text on a single line, since an embedded line break would
			// corrupt the header value; getBytes uses the platform default charset.
			String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

			String getURL="http://ws.backend.example:7551/sessions"+DataModel.getInstance().getHttpApiDebugExtra();
			HttpPost request=new HttpPost(getURL);
			request.addHeader("Authorization","Basic "+base64EncodedCredentials);

			HttpResponse httpResponse = client.execute(request);
			InputStream response=httpResponse.getEntity().getContent();

			if(httpResponse.getStatusLine().getStatusCode()>=HttpStatus.SC_BAD_REQUEST)
			{
				this.errorMessage=Utils.parseError(response);
				return false;
			}

			Boolean result=parseLoginResult(response, password);
			if(result==false) return false;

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
	
	private Boolean parseLoginResult(InputStream is, String password)
	{
		try
		{
			String jsonStr=Utils.StreamToString(is);
			JSONObject json=new JSONObject(jsonStr);
			String token=json.optString("token");
			// optString returns an empty string for a missing key, so a response without a token
			// fails here without raising an exception.
			if(token==null || token.isEmpty()) return false;

			JSONObject jsonUser=json.optJSONObject("user");
			if(jsonUser==null) return false;

			User user=DataModel.getInstance().getUser();
			if(user==null) user=new User();
			
			user.setId(jsonUser.getString("id"));
			user.setName(jsonUser.getString("name"));
			user.setPhone(jsonUser.getString("phone"));
			user.setPhonePrefix(jsonUser.getString("phone_prefix"));
			user.setEmail(jsonUser.getString("email"));
			// The plain password the user typed is kept on the User object alongside the profile
			// fields.
			user.setPassword(password);
			user.setHasAppPaymentPassword(jsonUser.getBoolean("has_app_payment_passcode"));
			// Business and payment info are read from the top level of the response, beside the
			// user object, not from inside it.
			JSONObject jsonBusiness=json.optJSONObject("company_account");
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

			// The services map is emptied before refilling so services the server no longer lists
			// disappear; if a later entry fails to parse, the map is left holding only the entries
			// read so far.
			user.getServices().clear();
			JSONArray jsonServices=json.optJSONArray("services");
			if(jsonServices!=null && jsonServices.length()>0)
			{
				for(int i=0;i<jsonServices.length();i++)
				{
					JSONObject jsonService=jsonServices.getJSONObject(i);
					Service service=new Service();
					service.setId(jsonService.optString("id", null));
					service.setState(jsonService.optString("state", null));
					
					// start_date must match day/month/year with 24-hour time and is read in the
					// device's default time zone; a missing or malformed value throws and fails
					// the whole login.
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.US);
					Date date=df.parse(jsonService.getString("start_date"));
					Calendar startDate=Calendar.getInstance();
					startDate.setTime(date);
					service.setStartDate(startDate);
					
					// Every service gets an Address, but coordinates are set only when a location
					// object is present.
					Address address=new Address();
					address.setName(jsonService.optString("address", null));
					JSONObject jsonLocation=jsonService.optJSONObject("location");
					if(jsonLocation!=null)
					{
						address.setLatitude(jsonLocation.getDouble("latitude"));
						address.setLongitude(jsonLocation.getDouble("longitude"));
					}
					service.setAddress(address);
					
					JSONObject jsonTaxi=jsonService.optJSONObject("taxi");
					if(jsonTaxi!=null)
					{
						Taxi taxi=new Taxi();
						taxi.setId(jsonTaxi.getString("id"));
						taxi.setLicense(jsonTaxi.getString("license_number"));
						jsonLocation=jsonTaxi.optJSONObject("location");
						if(jsonLocation!=null)
						{
							taxi.setLatitude(jsonLocation.getDouble("latitude"));
							taxi.setLongitude(jsonLocation.getDouble("longitude"));
						}
						service.setTaxi(taxi);
					}
					service.setPayMethod(jsonService.optString("pay_method", null));
					service.setPaymentState(jsonService.optString("payment_state", null));
					// A missing fare defaults to 0, and the JSON double is narrowed to float.
					service.setFare((float)jsonService.optDouble("fare", 0));
					service.setCancellable(jsonService.optBoolean("cancellable"));
					// Services are keyed by id, so two entries with the same id leave only the
					// later one.
					user.getServices().put(service.getId(),service);
				}
			}
			// The token is set only after every service has parsed, just before the user is saved.
			user.setToken(token);
			DataModel.getInstance().saveUser(user);
			return true;

		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

}
