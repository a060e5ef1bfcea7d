/*
 * Looks up free text with the Google geocoding web service on a background thread and gives
 * SearchAddressFragment a list of Address objects on the UI thread. searchAddress fetches the
 * JSON, and parseSearchAddressResult reads the results only when the status is OK. getAddress
 * turns each result into an Address or drops it. The fragment receives null when the request
 * itself fails. It receives an empty list when the answer has another status, cannot be parsed, or
 * holds no usable result.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.dorriren.mobile.SearchAddressFragment;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAddressAsynctask extends AsyncTask<String,Void,ArrayList<Address>>
{
	private SearchAddressFragment parent;

	public SearchAddressAsynctask(SearchAddressFragment parent)
	{
		super();
		this.parent=parent;
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected ArrayList<Address> doInBackground(String... params) 
	{
		try
		{
			// Only the first string passed to execute() is searched.
			return searchAddress(params[0]);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) 
	{

	}

	@Override
	protected void onPostExecute(ArrayList<Address> addresses)
	{
		// addresses may be null, so the fragment has to handle that case.
		this.parent.searchAddressDone(addresses);
	}

	private ArrayList<Address> searchAddress(String text)
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			// The text is URL-encoded as UTF-8, and language=es asks for the results in Spanish.
			String getURL="https://maps.googleapis.com/maps/api/geocode/json?address="+URLEncoder.encode(text,"UTF-8")+"&language=es&sensor=false";
			HttpGet request=new HttpGet(getURL);
			HttpResponse httpResponse = client.execute(request);

			is=httpResponse.getEntity().getContent();
			// Parsing reads the whole stream before finally closes it and shuts the client down.
			return parseSearchAddressResult(is);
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
		// Reached only after a failure.
		return null;
	}

	private ArrayList<Address> parseSearchAddressResult(InputStream is)
	{
		ArrayList<Address> addresses=new ArrayList<Address>();
		try
		{
			String jsonStr=Utils.StreamToString(is);
			JSONObject json=new JSONObject(jsonStr);
			String status=json.getString("status");
			// Any other status leaves the list empty.
			if(status.compareTo("OK")==0)
			{
				JSONArray results=json.getJSONArray("results");
				for(int i=0;i<results.length();i++)
				{
					// A result that throws, for example one without geometry, ends the loop; the
					// addresses found before it are still returned.
					Address address=getAddress(results.getJSONObject(i));
					if(address!=null) addresses.add(address);
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return addresses;
	}

	// Same reading as LocationToAddressAsynctask: name is "route, number"; results without a street are left out
	private Address getAddress(JSONObject json) throws Exception
	{
		String streetName=null,streetNumber=null;
		Address address=new Address();
		JSONArray addressComponents=json.getJSONArray("address_components");
		for(int i=0;i<addressComponents.length();i++)
		{
			JSONObject addressComponent=addressComponents.getJSONObject(i);
			JSONArray types=addressComponent.optJSONArray("types");
			if(types!=null)
			{
				// Only a component's first type decides its meaning, and a later component of the
				// same type overwrites an earlier one.
				String type=types.optString(0);
				if(type.equals("street_number"))
				{
					streetNumber=addressComponent.optString("long_name");
				}
				else if(type.equals("route") || type.equals("establishment"))
				{
					// An establishment's name serves as the street name just as a route does;
					// whichever comes later wins.
					streetName=addressComponent.optString("long_name");
				}
				else if(type.equals("postal_code"))
				{
					address.setPostalCode(addressComponent.optString("long_name"));
				}
				else if(type.equals("locality"))
				{
					address.setCity(addressComponent.optString("long_name"));
				}
			}
		}
		if(streetName==null || streetName.isEmpty()) return null;

		String name=streetName;
		// Example: route "Calle Mayor" with number "5" becomes "Calle Mayor, 5"; without a number
		// the name is just "Calle Mayor".
		if(streetNumber!=null && !streetNumber.isEmpty()) name+=", "+streetNumber;
		address.setName(name);

		// Missing geometry or location throws, so getAddress never returns an address without
		// coordinates.
		JSONObject location=json.getJSONObject("geometry").getJSONObject("location");
		address.setLatitude(location.getDouble("lat"));
		address.setLongitude(location.getDouble("lng"));
		return address;
	}

}
