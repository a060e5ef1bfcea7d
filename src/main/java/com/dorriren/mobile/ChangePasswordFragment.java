/*
 * Collects the current, new and repeated passwords, checks them on the device and submits the
 * change. Save runs validateChangePasswordData, which stores the accepted value in newPassword.
 * Only after that is ChangePasswordAsynctask started with the DataModel user and that password.
 * The task reports back through changePasswordDone, which hides the progress dialog and either
 * notifies the parent AccountContainerFragment or shows an error.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.ChangePasswordAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

	/** data loaded and used by this fragment. */
	private String newPassword;
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment can't create UI component here before onCreateView method.
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starts loading data of this fragment.
		View container_fragment = null;
		
		// Creates UI layout for the container of this fragment.
		container_fragment = inflater.inflate(R.layout.change_password_fragment,container,false);
            
		// Define events for UI components in this fragment.
		eventsDefinition(container_fragment);
		
		return container_fragment;
	}
	
	/**
	 * Handles clicks of UI components. 
	 */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		
			case R.id.ChangePasswordFragmentBack:
				// The keyboard is hidden through the current-password field before navigating
				// back.
				EditText et = (EditText)getView().findViewById(R.id.ChangePasswordFragmentCurrent);
				Utils.hideKeyboard(et, getActivity());
				((MainActivity)getActivity()).goBack();
				break;

			case R.id.ChangePasswordFragmentSave:
			if(validateChangePasswordData()) {
				Utils.showProgressDialog(getString(R.string.change_password_processing), getActivity());
				User user = DataModel.getInstance().getUser();
				// newPassword was set by the validation call just above, so it holds the value
				// that passed the checks.
				new ChangePasswordAsynctask(ChangePasswordFragment.this,user,newPassword).execute();
			}
			break; 
			
    		default:
			break;
    	}
	}
    
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		// -- Setup onClick events for UI components in this layout.
		
		// click of back navigation.
		LinearLayout btn_back = (LinearLayout)view.findViewById(R.id.ChangePasswordFragmentBack);
		btn_back.setOnClickListener(this);
		
		// click of validate data and complete action.
		TextView txt = (TextView)view.findViewById(R.id.ChangePasswordFragmentSave);
		txt.setOnClickListener(this);	
	}
    
    /* --------------------------------------------------------------------------
     * backend service request methods 
     * -------------------------------------------------------------------------- */
    
    private boolean validateChangePasswordData() {
    	
    	// The checks run in order: current not empty, current equal to the stored password, new
    	// not empty, repeat equal to new. The first failure shows its own alert and returns false.
    	// For example, new "abc" with repeat "abd" gives the repeat error.
    	boolean result = false;
    	
    	EditText txt_curr = (EditText)getView().findViewById(R.id.ChangePasswordFragmentCurrent);
		String curr = txt_curr.getText().toString();
		if(curr != null && !curr.isEmpty()) {
			
			User user = DataModel.getInstance().getUser();
			// With no stored user the current-password comparison is skipped and validation moves
			// on to the new password.
			if(user == null || user.getPassword().equals(curr)) {
				EditText txt_new = (EditText)getView().findViewById(R.id.ChangePasswordFragmentNew);
				String newp = txt_new.getText().toString();
				if(newp == null || newp.isEmpty()) {
					Utils.showAlert(getString(R.string.change_password_new_error), getActivity());
				}
				else {
					EditText txt_repeat_new = (EditText)getView().findViewById(R.id.ChangePasswordFragmentRepeatNew);
					String repeat_new = txt_repeat_new.getText().toString();
					if(!newp.equals(repeat_new)) {
						Utils.showAlert(getString(R.string.change_password_repeat_new_error), getActivity());
					}
					else {
						// it's fine, allowed to change password.
						result = true;
						// Kept in the field for the task started by onClick.
						this.newPassword = newp;
						Utils.hideKeyboard(txt_repeat_new, getActivity());
					}
				}
			}
			else {
				Utils.showAlert(getString(R.string.change_password_current_not_match), getActivity());
			}
		}
		else {
			Utils.showAlert(getString(R.string.change_password_current_error), getActivity());
		}
    	return result;
    }
    
    public void changePasswordDone(Result result) {
		Utils.hideProgressDialog();
		// On failure a non-empty server message is preferred over the generic error.
		if(result.isSuccess()) {
			((AccountContainerFragment)getParentFragment()).changePasswordDone();
		}
		else {
			if(result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
				Utils.showAlert(result.getErrorMessage(), getActivity());
			}
			else {
				Utils.showAlert(getString(R.string.general_error), getActivity());
			}
		}
    }
}
