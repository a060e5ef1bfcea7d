/*
 * Lets the user choose when the ride is wanted: now, 15 or 30 minutes from the tap, or a date and
 * time picked in dialogs. While the screen is open the choice lives in selectedDate and
 * nowSelected. onCreateView loads it from the shared current request in DataModel and
 * onDestroyView writes it back, so the request screen sees it after back. Clicks go through
 * onClick to the preset methods or to picker dialogs, whose results return through
 * onPositiveButtonClicked keyed by request code. refreshDate and refreshTime draw the labels, and
 * refreshDate also refuses dates 14 or more days from today.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.utils.Utils;

import eu.inmite.android.lib.dialogs.DatePickerDialogFragment;
import eu.inmite.android.lib.dialogs.DatePickerDialogFragment.SimpleDialogBuilder;
import eu.inmite.android.lib.dialogs.IDateDialogListener;
import eu.inmite.android.lib.dialogs.TimePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RequestDateFragment extends Fragment implements View.OnClickListener, IDateDialogListener
{
	/**
	 * The request codes tell the shared dialog callback which picker answered.
	 */
	private final static int DATE_PICKER_DIALOG_REQUEST_CODE = 1;
	private final static int TIME_PICKER_DIALOG_REQUEST_CODE = 2;
	
	/**
	 * The moment being chosen. Each change assigns a freshly made Calendar instead of editing the
	 * object taken from the request.
	 */
	private Calendar selectedDate;
	
	/**
	 * True only while the Now preset is highlighted; selectDateOption is its only writer after
	 * construction.
	 */
	private boolean nowSelected =  true;
	
	private Request currentRequest;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroyView()
	{
		// The choice reaches the shared request only here, when the view is torn down, for example
		// when this screen is popped. A preset of 15 or 30 minutes or a custom time is stored with
		// isNow false and its date.
		currentRequest.setNow(nowSelected);
		currentRequest.setDate(selectedDate);
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		
		rootView = inflater.inflate(R.layout.request_date_fragment, container, false);
		
		eventsDefinition(rootView);
		
		this.currentRequest = DataModel.getInstance().getCurrentRequest();
		
		// A stored "now" request is shown as the current time with Now highlighted. Any stored
		// date counts as custom, so no preset is highlighted, even one first set by the 15 or 30
		// minute buttons.
		if (currentRequest.isNow())
		{
			this.selectedDate = Calendar.getInstance();
			this.selectDateOption(R.id.RequestDateFragmentNow, rootView);
		}
		else
		{
			this.selectedDate = currentRequest.getDate();
			this.selectDateOption(-1, rootView);
		}
		
		// The root view is passed in because getView still returns null while onCreateView runs.
		refreshDateTime(rootView);
		
		return rootView;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.RequestDateFragmentBack:
				((MainActivity)getActivity()).goBack();
				break;
			case R.id.RequestDateFragmentDateLayout:
				showDatePicker();
				break;
			case R.id.RequestDateFragmentTimeLayout:
				showTimePicker();
				break;
			// Each preset first moves selectedDate and redraws both labels, then highlights its
			// button and sets nowSelected.
			case R.id.RequestDateFragmentNow:
				resetToNow();
				selectDateOption(R.id.RequestDateFragmentNow, getView());
				break;
			case R.id.RequestDateFragment15Min:
				moveTo15Min();
				selectDateOption(R.id.RequestDateFragment15Min, getView());
				break;
			case R.id.RequestDateFragment30Min:
				moveTo30Min();
				selectDateOption(R.id.RequestDateFragment30Min, getView());
				break;
			default:
				break;
		}
	}
	
	private void eventsDefinition(View view)
	{
		LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.RequestDateFragmentDateLayout);		
		dateLayout.setOnClickListener(this);
		
		LinearLayout timeLayout = (LinearLayout)view.findViewById(R.id.RequestDateFragmentTimeLayout);		
		timeLayout.setOnClickListener(this);
		
		LinearLayout backLayout = (LinearLayout)view.findViewById(R.id.RequestDateFragmentBack);		
		backLayout.setOnClickListener(this);
		
		Button nowButton = (Button)view.findViewById(R.id.RequestDateFragmentNow);		
		nowButton.setOnClickListener(this);
		
		Button min15Button = (Button)view.findViewById(R.id.RequestDateFragment15Min);		
		min15Button.setOnClickListener(this);
		
		Button min30Button = (Button)view.findViewById(R.id.RequestDateFragment30Min);		
		min30Button.setOnClickListener(this);
	}
	
	/**
	 * Highlights one preset with the end background and gray text and draws the others white with
	 * the end color. Any other id, such as -1, clears all three and marks the time as custom. A
	 * null root falls back to getView.
	 */
	private void selectDateOption(int optionViewId, View root)
	{
		View rootView;
		
		if (root != null) rootView = root;
		else rootView = getView();
		
		Button nowButton = (Button)rootView.findViewById(R.id.RequestDateFragmentNow);		
		Button min15Button = (Button)rootView.findViewById(R.id.RequestDateFragment15Min);
		Button min30Button = (Button)rootView.findViewById(R.id.RequestDateFragment30Min);
		
		if (optionViewId == R.id.RequestDateFragmentNow)
		{
			nowButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_end));
			nowButton.setTextColor(getActivity().getResources().getColor(R.color.gray));
			
			min15Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min15Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min30Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min30Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			nowSelected = true;
		}
		else if (optionViewId == R.id.RequestDateFragment15Min)
		{
			nowButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			nowButton.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min15Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_end));
			min15Button.setTextColor(getActivity().getResources().getColor(R.color.gray));
			
			min30Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min30Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			nowSelected = false;
		}
		else if (optionViewId == R.id.RequestDateFragment30Min)
		{
			nowButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			nowButton.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min15Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min15Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min30Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_end));
			min30Button.setTextColor(getActivity().getResources().getColor(R.color.gray));	
			
			nowSelected = false;
		}
		else
		{
			nowButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			nowButton.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min15Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min15Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			min30Button.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.back_button_white));
			min30Button.setTextColor(getActivity().getResources().getColor(R.color.end_color));
			
			nowSelected = false;
		}
	}
	
	private void showDatePicker()
	{
		// The dialog opens on the current selection in its time zone with a 24-hour clock, and it
		// reports back to this fragment through the target and request code.
		SimpleDialogBuilder datePicker = DatePickerDialogFragment.createBuilder(getActivity(), getFragmentManager()).setDate(this.selectedDate.getTime())
				.setTitle(R.string.request_date_select_date)
				.set24hour(true)
				.setTimeZone(this.selectedDate.getTimeZone().getID())
				.setCancelable(true)
				.setPositiveButtonText(android.R.string.ok)
				.setNegativeButtonText(android.R.string.cancel);
		
		datePicker.setTargetFragment(this, DATE_PICKER_DIALOG_REQUEST_CODE).show();
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode, Date date)
	{
		switch (requestCode)
		{
			case DATE_PICKER_DIALOG_REQUEST_CODE:
		    	// A picked value replaces the whole calendar and counts as a custom time, so no
		    	// preset stays highlighted. Only the date label is refreshed here.
		    	// A date refused as too far away leaves the previous one, and its preset, in place.
		    	Calendar previousDate = selectedDate;
		    	selectedDate = Calendar.getInstance();
		    	selectedDate.setTime(date);
		    	if (refreshDate(null)) selectDateOption(-1, getView());
		    	else selectedDate = previousDate;
		    	break;
			case TIME_PICKER_DIALOG_REQUEST_CODE:
		    	// A picked time likewise replaces the whole calendar and clears the presets; only
		    	// the time label is redrawn on this path.
		    	selectedDate = Calendar.getInstance();
		    	selectedDate.setTime(date);
		    	selectDateOption(-1, getView());
		    	refreshTime(null);
		    	break;
			default:
				break;
		}
	}
	
	/**
	 * Cancelling either picker keeps the current selection and labels.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode, Date date)
	{
		
	}
	
	private void showTimePicker()
	{
		SimpleDialogBuilder timePicker = TimePickerDialogFragment.createBuilder(getActivity(), getFragmentManager()).setDate(this.selectedDate.getTime())
				.setTitle(R.string.request_date_select_time)
				.set24hour(true)
				.setTimeZone(this.selectedDate.getTimeZone().getID())
				.setCancelable(true)
				.setPositiveButtonText(android.R.string.ok)
				.setNegativeButtonText(android.R.string.cancel);

		timePicker.setTargetFragment(this, TIME_PICKER_DIALOG_REQUEST_CODE).show();
	}
	
	private void resetToNow()
	{
		// Each preset builds a new calendar from the clock at the moment of the tap.
		this.selectedDate = Calendar.getInstance();
		refreshDateTime(null);
	}
	
	private void moveTo15Min()
	{
		this.selectedDate = Calendar.getInstance();
		// Example: a tap at 23:50 gives 00:05 the next day, so refreshDateTime redraws the date
		// label as well as the time.
		this.selectedDate.add(Calendar.MINUTE, 15);
		refreshDateTime(null);		
	}
	
	private void moveTo30Min()
	{
		this.selectedDate = Calendar.getInstance();
		this.selectedDate.add(Calendar.MINUTE, 30);
		refreshDateTime(null);
	}
	
	private void refreshDateTime(View inputView)
	{
		// The time label is redrawn even when refreshDate refuses the date.
		refreshDate(inputView);
		refreshTime(inputView);
	}
	
	/**
	 * Returns false when the date is refused as 14 or more days away.
	 */
	private boolean refreshDate(View inputView)
	{
		TextView dateText;
		
		if (inputView !=  null)
		{
			dateText = (TextView)inputView.findViewById(R.id.RequestDateFragmentDate);
		}
		else
		{
			// A null view means the fragment's own view is already attached and is used instead.
			dateText = (TextView)getView().findViewById(R.id.RequestDateFragmentDate);
		}
		
		Calendar todayCalendar =  Calendar.getInstance();
		// Calendar days between the two local dates, a new year in between included. Example: today
		// 20 December, selected 9 January gives -20; abs 20 >= 14 shows the alert instead of a date.
		long dayMillis = 24L * 60 * 60 * 1000;
		// Adding the zone and daylight offsets turns each instant into local wall-clock millis
		// before dividing, so days break at local midnight. Example: at UTC+2, 01:00 local is
		// 23:00 UTC the day before, and without the offsets it would count as that earlier day.
		long diffDays = (todayCalendar.getTimeInMillis() + todayCalendar.get(Calendar.ZONE_OFFSET) + todayCalendar.get(Calendar.DST_OFFSET)) / dayMillis
				- (selectedDate.getTimeInMillis() + selectedDate.get(Calendar.ZONE_OFFSET) + selectedDate.get(Calendar.DST_OFFSET)) / dayMillis;
		
		// The absolute value makes the limit hold both ways: a date 14 days back is refused as
		// well, and in either case the label keeps its old text.
		if (Math.abs(diffDays) >= 14)
		{
			Utils.showAlert(getString(R.string.request_date_too_late), getActivity());
			return false;
		}		
		else if (Utils.isToday(selectedDate))
		{
			dateText.setText(getString(R.string.request_date_today));
		}
		else
		{
			// Locale.US keeps the digits and separators fixed whatever the device language; the
			// label shows day, month and a four-digit year.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			dateText.setText(sdf.format(selectedDate.getTime()));
		}
		return true;
	}
	
	private void refreshTime(View inputView)
	{
		TextView timeText;
		
		if (inputView !=  null)
		{
			timeText = (TextView)inputView.findViewById(R.id.RequestDateFragmentTime);
		}
		else
		{
			timeText = (TextView)getView().findViewById(R.id.RequestDateFragmentTime);
		}
		
		// The time is shown in 24-hour form, matching the set24hour pickers.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
		timeText.setText(sdf.format(selectedDate.getTime()));
	}
}
