/*
 * Lets the user pick why a service is cancelled and sends the cancellation. The
 * CancelServiceRequest comes from DataModel in onCreateView. The two reason checkboxes are kept
 * mutually exclusive and mirrored into that request. A free-text reason is typed on a separate
 * screen opened through the parent container. onResume redraws everything from the request, so a
 * message set on that screen shows on return. Accept checks that some reason exists, shows a
 * progress dialog and runs CancelServiceAsynctask, whose answer arrives in cancelServiceDone.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.CancelServiceAsynctask;
import com.dorriren.mobile.asynctasks.CancelServiceAsynctaskParent;
import com.dorriren.mobile.model.CancelServiceRequest;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

public class CancelServiceFragment extends Fragment implements View.OnClickListener,CancelServiceAsynctaskParent{
	
	/** data loaded and used by this fragment. */
	private CancelServiceRequest cancelServiceRequest;

	/**
	 * Lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment can't create UI component here before onCreateView method.
	}
	
	@Override
	public void onResume() {		
		// Depends on cancelServiceRequest, which onCreateView assigns before any resume. It does
		// nothing until the view exists.
		loadCancelServiceRequestData();
		super.onResume();
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starts loading data of this fragment.
		View container_fragment = null;
		
		// Creates UI layout for the container of this fragment.
		container_fragment = inflater.inflate(R.layout.cancel_service_fragment,container,false);
            
		// Define events for UI components in this fragment.
		eventsDefinition(container_fragment);
		
		// Uses the same DataModel getter that CustomReasonFragment uses, so a message that screen
		// stores on this request is shown by the next onResume.
		cancelServiceRequest = DataModel.getInstance().getCurrentCancelServiceRequest();
		return container_fragment;
	}
	
	/**
	 * Handles clicks of UI components. 
	 */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		
    		case R.id.CancelServiceFragmentBack:
    			
    			((MainActivity)getActivity()).goBack();
    			break;
    			
    		case R.id.CancelServiceFragmentByError:
    			refreshCheckboxes(R.id.CancelServiceFragmentByError);
    			break;
    			
    		case R.id.CancelServiceFragmentByOtherTaxi:
    			refreshCheckboxes(R.id.CancelServiceFragmentByOtherTaxi);
    			break;
    			
    		// The cast assumes the parent is CancelServiceContainerFragment, which owns the reason
    		// screen.
    		case R.id.CancelServiceFragmentByCustom:
    			((CancelServiceContainerFragment)getParentFragment()).openCustomReasonFragment();
    			break;
    			
    		case R.id.CancelServiceFragmentAccept:
    			// The request itself is the task parameter. It is sent only when at least one
    			// reason is present.
    			if(validateCancelServiceData()) {
    				Utils.showProgressDialog(getString(R.string.cancel_service_processing), getActivity());
    				new CancelServiceAsynctask(this).execute(cancelServiceRequest);
    			}
    			break;
    		default:
			break;
    	}
	}
	
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		
		// -- Setup onClick events for UI components in this layout.
		
		// clicks of checkboxes
		CheckBox by_error = (CheckBox)view.findViewById(R.id.CancelServiceFragmentByError);
		by_error.setOnClickListener(this);
		
		CheckBox by_other = (CheckBox)view.findViewById(R.id.CancelServiceFragmentByOtherTaxi);
		by_other.setOnClickListener(this);
		
		// click of open custom dialog.
		LinearLayout by_custom = (LinearLayout)view.findViewById(R.id.CancelServiceFragmentByCustom);
		by_custom.setOnClickListener(this);
		
		// click of back navigation.
		LinearLayout btn_back = (LinearLayout)view.findViewById(R.id.CancelServiceFragmentBack);
		btn_back.setOnClickListener(this);
		
		// click of validate data and complete action.
		Button btn = (Button)view.findViewById(R.id.CancelServiceFragmentAccept);
		btn.setOnClickListener(this);	
	}
	
	/* --------------------------------------------------------------------------
	 *  preparation methods
	 * -------------------------------------------------------------------------- */
	
	private boolean validateCancelServiceData() {
		
		boolean validation_result = true;
		
		// Valid if any one reason holds: by mistake, other taxi, or a non-empty message. For
		// example, both flags false with message "" shows the alert and returns false.
		if(!cancelServiceRequest.isByMistake() && !cancelServiceRequest.isOtherTaxi() && cancelServiceRequest.getMessage().isEmpty()) {
			Utils.showAlert(getString(R.string.cancel_service_error), getActivity());
			validation_result = false;
		}
		
		return validation_result;
	}
	
	/**
	 * loads all data requested by this fragment.
	 */
	private void loadCancelServiceRequestData() {
		if(getView() != null) {
			
			// checkboxes 
			CheckBox by_error = (CheckBox)getView().findViewById(R.id.CancelServiceFragmentByError);
			by_error.setChecked(cancelServiceRequest.isByMistake());
			CheckBox by_other = (CheckBox)getView().findViewById(R.id.CancelServiceFragmentByOtherTaxi);
			by_other.setChecked(cancelServiceRequest.isOtherTaxi());
			
			// custom text
			TextView by_custom = (TextView)getView().findViewById(R.id.CancelServiceFragmentByCustomValue);
			String message = cancelServiceRequest.getMessage();
			// An empty message shows the hint in gray. A typed message is shown in end_color.
			if(message.isEmpty()) {
				by_custom.setText(getString(R.string.cancel_service_by_custom_hint));
				by_custom.setTextColor(getResources().getColor(R.color.gray));
			}
			else {
				by_custom.setText(message);
				by_custom.setTextColor(getResources().getColor(R.color.end_color));
			}
		}
	}
	
	/**
	 * refresh the check boxes status
	 * @param clickedID id of the current clicked view
	 */
	private void refreshCheckboxes(int clickedID) {
		
		// Clicking ByError skips this block. The next block then unchecks OtherTaxi and sets
		// byMistake true and otherTaxi false. If the tap left ByError unchecked, the final check
		// resets both to false. Clicking OtherTaxi runs the mirror path.
		if(clickedID != R.id.CancelServiceFragmentByError) {
			// uncheck by error.
			CheckBox by_error = (CheckBox)getView().findViewById(R.id.CancelServiceFragmentByError);
			by_error.setChecked(false);
			
			cancelServiceRequest.setByMistake(false);
			cancelServiceRequest.setOtherTaxi(true);
		}
		if(clickedID != R.id.CancelServiceFragmentByOtherTaxi) {
			// uncheck by other taxi.
			CheckBox by_other = (CheckBox)getView().findViewById(R.id.CancelServiceFragmentByOtherTaxi);
			by_other.setChecked(false);
			
			cancelServiceRequest.setByMistake(true);
			cancelServiceRequest.setOtherTaxi(false);
		}
		// A tap that unchecks the box leaves no reason checked.
		if(!((CheckBox)getView().findViewById(clickedID)).isChecked()) {
			cancelServiceRequest.setByMistake(false);
			cancelServiceRequest.setOtherTaxi(false);
		}
	}
	
	@Override
	public void cancelServiceDone(Result result) {
		Utils.hideProgressDialog();
		// Clearing the start date lets a later loading screen begin a fresh 180-second countdown,
		// since it sets the date only when it is null.
		if(result.isSuccess()) {
			DataModel.getInstance().setServiceRequestInitialDate(null);
			DataModel.getInstance().setServiceShowingLoading(null);
			((CancelServiceContainerFragment)getParentFragment()).removeServiceDone();
		}
		else {
			// A non-empty server message is preferred; otherwise the generic error is shown.
			if(result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
				Utils.showAlert(result.getErrorMessage(), getActivity());
			}
			else {
				Utils.showAlert(getString(R.string.general_error), getActivity());
			}
		}
	}
}
