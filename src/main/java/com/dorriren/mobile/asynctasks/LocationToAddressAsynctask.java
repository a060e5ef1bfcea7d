/*
 * Turns a map position into a readable street address for MapFragment by querying the public
 * Google Geocoding web service. doInBackground builds the lat/lng query, issues a GET and parses
 * the first result. While building the street string, getStreetName also stores the postal code
 * and city in fields as a side effect. onPostExecute hands all three to locationToAddressDone, and
 * any of them may be null when the lookup fails or a component is absent.
 */
package com.dorriren.mobile.asynctasks;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.dorriren.mobile.MapFragment;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationToAddressAsynctask extends AsyncTask<LatLng,Void,String>
{
	private MapFragment parent;
	/**
	 * postalCode and city are written on the background thread during parsing and read back in
	 * onPostExecute; both are cleared in onPreExecute so only components from this response are
	 * reported.
	 */
	private String postalCode;
	private String city;

	public LocationToAddressAsynctask(MapFragment parent)
	{
		super();
		this.parent=parent;
	}

	@Override
	protected void onPreExecute()
	{
		this.postalCode=null;
		this.city=null;
	}

	@Override
	protected String doInBackground(LatLng... params) 
	{
		try
		{
			// Only the first LatLng is used; calling with no argument throws here, which is caught
			// and reported as a null address.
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
	protected void onPostExecute(String address)
	{
		this.parent.locationToAddressDone(address, this.postalCode, this.city);
	}

	private String searchAddress(LatLng location)
	{
		HttpClient client = new DefaultHttpClient(DataModel.getInstance().getHttpParameters());
		InputStream is = null;
		try 
		{
			// Keeps at most six decimals and drops trailing zeros; for example 40.4167754 formats
			// as 40.416775 and -3.70379 stays -3.70379.
			DecimalFormat dec=new DecimalFormat("#.######");

			// The comma-to-dot replace handles locales whose decimal separator is a comma, so a
			// formatted 40,416775 is sent as 40.416775, which the service expects.
			String parametersURL="latlng="+URLEncoder.encode(dec.format(location.latitude).replace(',','.'),"UTF-8")+","+URLEncoder.encode(dec.format(location.longitude).replace(',','.'),"UTF-8");
			String getURL="https://maps.googleapis.com/maps/api/geocode/json?"+parametersURL+"&language=es&sensor=false";
			HttpGet request=new HttpGet(getURL);
			HttpResponse httpResponse = client.execute(request);

			InputStream response=httpResponse.getEntity().getContent();
			return parseSearchStreetResult(response);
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
		return null;
	}

	private String parseSearchStreetResult(InputStream is)
	{
		String street=null;
		try
		{
			String jsonStr=Utils.StreamToString(is);
			JSONObject json=new JSONObject(jsonStr);
			String status=json.getString("status");
			// Any other status, such as ZERO_RESULTS, leaves street null; when the status is OK
			// only the first, most specific result is used.
			if(status.compareTo("OK")==0)
			{
				JSONArray results=json.getJSONArray("results");
				JSONObject resultAddress=results.getJSONObject(0);
				street=getStreetName(resultAddress);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return street;
	}
	
	private String getStreetName(JSONObject json)
	{
		String streetName=null,streetNumber=null,address=null;
		try
		{
			JSONArray addressComponents=json.getJSONArray("address_components");
			for(int i=0;i<addressComponents.length();i++)
			{
				JSONObject addressComponent=addressComponents.getJSONObject(i);
				JSONArray types=addressComponent.optJSONArray("types");
				if(types!=null)
				{
					// Only the first type of each component is examined; a component typed
					// ["route", ...] fills streetName.
					String type=types.optString(0);
					if(type!=null && !type.isEmpty())
					{
						if(type.equals("street_number"))
						{
							streetNumber=addressComponent.optString("long_name");
						}
						else if(type.equals("route") || type.equals("establishment"))
						{
							// An establishment name counts as a street name, and whichever of
							// route or establishment comes later in the array wins.
							streetName=addressComponent.optString("long_name");
						}
						else if(type.equals("postal_code"))
						{
							this.postalCode=addressComponent.optString("long_name");
						}
						else if(type.equals("locality"))
						{
							this.city=addressComponent.optString("long_name");	
						}
					}
				}
				// Scanning stops early once street, number, postal code and city have all been
				// found.
				if(streetName!=null && streetNumber!=null && this.postalCode!=null && this.city!=null) break;
			}
			if(streetName!=null && !streetName.isEmpty())
			{
				address=streetName;
				// For example, route "Calle Mayor" with street_number "5" gives "Calle Mayor, 5";
				// a number with no street name gives null.
				if(streetNumber!=null && !streetNumber.isEmpty()) address+=", "+streetNumber;
			}
			return address;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return address;
	}

}
