/*
 * Shows and edits the main ride request: address, time, payment method and options, all read from
 * a Request object shared through DataModel. On a fresh start onCreateView creates that request
 * and registers it. The date and options screens, opened through the parent
 * RequestContainerFragment, then edit the same object. onResume, which the container also calls
 * when its back stack changes, redraws the labels from it. Accept applies a timing rule, shows a
 * progress dialog and runs RequestServiceAsynctask; the result comes back through
 * requestServiceDone, which either hands off to the container or shows an error.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.RequestServiceAsynctask;
import com.dorriren.mobile.asynctasks.RequestServiceAsynctaskParent;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RequestFragment extends Fragment implements View.OnClickListener, RequestServiceAsynctaskParent
{	
	/**
	 * The request being built, the same instance DataModel holds while the flow is open.
	 */
	private Request currentRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		// The labels are redrawn before the base call each time the screen comes back to the
		// front.
		loadRequestData();
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		
		rootView = inflater.inflate(R.layout.request_fragment, container, false);
		
		eventsDefinition(rootView);
		
		// Re-created with its saved state, the screens go on with the request they were making.
		if (savedInstanceState != null && DataModel.getInstance().getCurrentRequest() != null)
		{
			currentRequest = DataModel.getInstance().getCurrentRequest();
			return rootView;
		}
		
		// A fresh request starts as "now", is dated at creation and uses the address selected in
		// DataModel. Registering it lets the sibling screens find it.
		currentRequest = new Request();
		currentRequest.setDate(Calendar.getInstance());
		currentRequest.setNow(true);
		currentRequest.setAddress(DataModel.getInstance().getSelectedAddress());
		DataModel.getInstance().setCurrentRequest(currentRequest);
		
		return rootView;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.RequestFragmentBack:
				((MainActivity)getActivity()).goBack();
				break;
			case R.id.RequestFragmentAddress:
				((MainActivity)getActivity()).openSelectAddess(SearchAddressFragment.FROM_REQUEST);
				break;
			case R.id.RequestFragmentDate:
				((RequestContainerFragment)getParentFragment()).openRequestDateFragment();
				break;
			case R.id.RequestFragmentOptions:
				((RequestContainerFragment)getParentFragment()).openRequestOptionsFragment();
				break;
			case R.id.RequestFragmentPayCash:
				selectPayOption(R.id.RequestFragmentPayCash, getView());
				break;
			case R.id.RequestFragmentPayApp:
				// App payment is selectable only when the user's payment is active; otherwise the
				// alert appears and the earlier choice stays.
				if (DataModel.getInstance().getUser().isPaymentActive())
				{
					selectPayOption(R.id.RequestFragmentPayApp, getView());
				}
				else
				{
					Utils.showAlert(getString(R.string.request_pay_app_inactive), getActivity());
				}
				break;
			case R.id.RequestFragmentPayBusiness:
				// Selecting business payment also pushes the business account screen over this
				// one.
				selectPayOption(R.id.RequestFragmentPayBusiness, getView());
				((RequestContainerFragment)getParentFragment()).openBusinessAccountFragment();
				break;
			case R.id.RequestFragmentAccept:
				// Accept right away when a taxi is close enough; otherwise the booking must be more than 30 minutes ahead
				if (DataModel.getInstance().getLastETA() <= 15 && DataModel.getInstance().getLastETA() != -1)
				{
					acceptService();
				}
				else 
				{
					// Example: an ETA of 10 accepts at once. With an ETA of 20 or -1, a booking 45
					// minutes ahead is accepted, while one 20 minutes ahead gets the alert, and so
					// does a "now" request, which is dated no later than the moment it was made.
					// after is strict, so exactly 30 minutes ahead fails.
					Calendar minCalendar = Calendar.getInstance();
					minCalendar.add(Calendar.MINUTE, 30);
					
					if (currentRequest.getDate().after(minCalendar))
					{
						acceptService();
					}
					else
					{
						Utils.showAlert(getString(R.string.request_service_not_now), getActivity());
					}
				}
				break;
			default:
				break;
		}
	}
	
	private void acceptService()
	{
		// The dialog stays up until requestServiceDone hides it, on success and failure alike.
		Utils.showProgressDialog(getString(R.string.request_processing), getActivity());
		new RequestServiceAsynctask(this, currentRequest).execute();
	}
	
	private void eventsDefinition(View view)
	{
		LinearLayout dateOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentDate);
		dateOptionLayout.setOnClickListener(this);
		
		LinearLayout serviceOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentOptions);
		serviceOptionLayout.setOnClickListener(this);
		
		LinearLayout payCashOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentPayCash);
		payCashOptionLayout.setOnClickListener(this);
		
		LinearLayout payAppOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentPayApp);
		payAppOptionLayout.setOnClickListener(this);
		
		LinearLayout payBusinessOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentPayBusiness);
		payBusinessOptionLayout.setOnClickListener(this);
		
		LinearLayout addressOptionLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentAddress);
		addressOptionLayout.setOnClickListener(this);
		
		LinearLayout backLayout = (LinearLayout)view.findViewById(R.id.RequestFragmentBack);
		backLayout.setOnClickListener(this);
		
		Button acceptButton = (Button)view.findViewById(R.id.RequestFragmentAccept);
		acceptButton.setOnClickListener(this);
	}
	
	private void loadRequestData()
	{	
		// The container calls onResume directly, so the view can be missing; in that case nothing
		// is drawn.
		if (getView() != null)
		{
			TextView addressText = (TextView)getView().findViewById(R.id.RequestFragmentAddressValue);
			
			if (currentRequest != null)
			{
				addressText.setText(currentRequest.getAddress().getName());
				
				TextView dateText = (TextView)getView().findViewById(R.id.RequestFragmentDateValue);
				
				if (currentRequest.isNow())
				{
					dateText.setText(getString(R.string.request_date_now));
				}
				else
				{
					// A set date fills the request_date template with "today" or the day and
					// month, followed by the 24-hour time.
					Calendar date = currentRequest.getDate();
					
					SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.US);
					
					if (Utils.isToday(date))
					{
						dateText.setText(String.format(getString(R.string.request_date), getString(R.string.request_date_today), sdfTime.format(date.getTime())));
					}
					else
					{
						SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM", Locale.US);
						dateText.setText(String.format(getString(R.string.request_date), sdfDate.format(date.getTime()), sdfTime.format(date.getTime())));
					}
				}
				
				// Codes 0, 1 and 2 map to cash, app and business; any other value leaves the icons
				// as they are.
				if (currentRequest.getPayMethod() == 0)
				{
					selectPayOption(R.id.RequestFragmentPayCash, getView());
				}
				
				else if (currentRequest.getPayMethod() == 1)
				{
					selectPayOption(R.id.RequestFragmentPayApp, getView());
				}
				else if (currentRequest.getPayMethod() == 2)
				{
					selectPayOption(R.id.RequestFragmentPayBusiness, getView());
				}
				
				// Each option badge shows only when that option is set in the shared request, as
				// the options screen leaves it.
				getView().findViewById(R.id.RequestFragmentPack).setVisibility(currentRequest.isOptionPackaging() ? View.VISIBLE : View.GONE);
				getView().findViewById(R.id.RequestFragmentEco).setVisibility(currentRequest.isOptionEco() ? View.VISIBLE : View.GONE);
				getView().findViewById(R.id.RequestFragmentTaxiSix).setVisibility(currentRequest.isOptionTaxiSix() ? View.VISIBLE : View.GONE);
				getView().findViewById(R.id.RequestFragmentPet).setVisibility(currentRequest.isOptionPet() ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	public void refreshRequestAddress()
	{
		if (getView() != null)
		{
			TextView addressText = (TextView)getView().findViewById(R.id.RequestFragmentAddressValue);
			addressText.setText(currentRequest.getAddress().getName());
		}
	}
	
	/**
	 * Lights one payment icon, dims the other two and stores the matching code in the request; an
	 * unknown id changes nothing. A null root falls back to getView.
	 */
	private void selectPayOption(int optionViewId, View root)
	{
		View rootView;
		
		if (root != null) rootView = root;
		else rootView = getView();
		
		ImageView payCashImage = (ImageView)rootView.findViewById(R.id.RequestFragmentPayCashImage);		
		ImageView payAppImage = (ImageView)rootView.findViewById(R.id.RequestFragmentPayAppImage);
		ImageView payBusinessImage = (ImageView)rootView.findViewById(R.id.RequestFragmentPayBusinessImage);
		
		if (optionViewId == R.id.RequestFragmentPayCash)
		{
			payCashImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_cash_active));
			payAppImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_app));
			payBusinessImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_business));
			
			currentRequest.setPayMethod(0);
		}
		else if (optionViewId == R.id.RequestFragmentPayApp)
		{
			payCashImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_cash));
			payAppImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_app_active));
			payBusinessImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_business));
			
			currentRequest.setPayMethod(1);
		}
		else if (optionViewId == R.id.RequestFragmentPayBusiness)
		{
			payCashImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_cash));		
			payAppImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_app));
			payBusinessImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_request_business_active));
			
			currentRequest.setPayMethod(2);
		}
	}
	
	@Override
	public void requestServiceDone(Result result)
	{
		Utils.hideProgressDialog();
		
		String errorMessage;
		
		if (result.isSuccess())
		{
			// When DataModel holds a service showing loading, the container also asks MainActivity
			// to open the loading screen after closing the flow.
			if (DataModel.getInstance().getServiceShowingLoading() != null)
			{
				((RequestContainerFragment)getParentFragment()).requestServiceDone(true);
			}
			else
			{
				((RequestContainerFragment)getParentFragment()).requestServiceDone(false);
			}
		}
		else
		{
			// A null or empty server message falls back to the generic error. The screen stays
			// open, so the request can be sent again.
			if (result.getErrorMessage() == null || result.getErrorMessage().isEmpty())
			{
				errorMessage = getString(R.string.general_error);
			}
			else
			{
				errorMessage = result.getErrorMessage();
			}
			
			Utils.showAlert(errorMessage, getActivity());
		}
	}
}
