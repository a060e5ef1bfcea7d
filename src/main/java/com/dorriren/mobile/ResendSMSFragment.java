/*
 * Collects a phone prefix and number, checks them and starts ResendSMSAsynctask with the stored
 * user's id, showing a progress dialog meanwhile. onResume fills both fields from the user in
 * DataModel when a phone is stored. The task hands its Result back through resendSMSDone, which
 * either passes success to the parent container or shows an alert.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorriren.mobile.asynctasks.ResendSMSAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

public class ResendSMSFragment extends Fragment implements OnClickListener {

    /**
     * Both are set only by validateResendSMSData and read right after it succeeds, when the task
     * is created.
     */
    private String phone;
    private String phonePrefix;

    public ResendSMSFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
	// Runs on every resume, so a stored phone replaces whatever was left in the fields.
	loadUserPhone();

	super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = null;

	view = inflater.inflate(R.layout.resend_sms_fragment, container, false);
	eventsDefinition(view);

	return view;
    }

    @Override
    public void onClick(View v) {

	switch (v.getId()) {
	case R.id.ResendSMSFragmentBack:
	    EditText phoneEditText = (EditText) getView().findViewById(R.id.ResendSMSFragmentPhone);
	    Utils.hideKeyboard(phoneEditText, getActivity());

	    ((MainActivity) getActivity()).goBack();
	    break;

	case R.id.ResendSMSFragmentAccept:
	    if (validateResendSMSData()) {
		Utils.showProgressDialog(getString(R.string.resend_sms_processing), getActivity());
		// The fragment itself is passed so the task can call resendSMSDone; the user from
		// DataModel must be non-null here.
		new ResendSMSAsynctask(this, phone, phonePrefix, DataModel.getInstance().getUser().getId()).execute();
	    }
	    break;

	default:
	    break;
	}
    }

    private void eventsDefinition(View view) {
	Button button = (Button) view.findViewById(R.id.ResendSMSFragmentAccept);
	button.setOnClickListener(this);

	LinearLayout layout = (LinearLayout) view.findViewById(R.id.ResendSMSFragmentBack);
	layout.setOnClickListener(this);
    }

    private void loadUserPhone() {

	if (getView() != null) {
	    User user = DataModel.getInstance().getUser();

	    // Both fields are filled only when a user with a phone exists; otherwise they keep their
	    // current text.
	    if (user != null && user.getPhone() != null) {
		EditText phonePrefixEditText = (EditText) getView().findViewById(R.id.ResendSMSFragmentPhonePrefix);
		phonePrefixEditText.setText(user.getPhonePrefix());

		EditText phoneEditText = (EditText) getView().findViewById(R.id.ResendSMSFragmentPhone);
		phoneEditText.setText(user.getPhone());
	    }
	}
    }

    private boolean validateResendSMSData() {
	boolean dataValid = false;

	EditText phoneEditText = (EditText) getView().findViewById(R.id.ResendSMSFragmentPhone);
	String value = phoneEditText.getText().toString();

	// The number is checked first, then the prefix; either failing shows the same alert. Example:
	// a valid number with an empty prefix stores phone but returns false, so no task starts.
	if (value != null && !value.isEmpty() && Utils.validatePhone(value)) {
	    phone = value;
	    EditText phonePrefixEditText = (EditText) getView().findViewById(R.id.ResendSMSFragmentPhonePrefix);
	    value = phonePrefixEditText.getText().toString();

	    if (value != null && !value.isEmpty()) {
		phonePrefix = value;
		// The keyboard is hidden only once both values pass.
		Utils.hideKeyboard(phonePrefixEditText, getActivity());
		dataValid = true;
	    } else {
		Utils.showAlert(getString(R.string.resend_sms_input_error), getActivity());
	    }
	} else {
	    Utils.showAlert(getString(R.string.resend_sms_input_error), getActivity());
	}

	return dataValid;
    }

    /**
     * Hides the progress dialog first. On success the parent container (login or standalone) takes
     * over. On failure the server message is shown, or the general error when that message is null
     * or empty.
     */
    public void resendSMSDone(Result result) {
	Utils.hideProgressDialog();

	if (result.isSuccess() && getParentFragment() instanceof LoginContainerFragment) {
	    ((LoginContainerFragment) getParentFragment()).resendSMSDone();
	} else if (result.isSuccess()) {
	    // Any successful result whose parent is not a LoginContainerFragment is treated as coming
	    // from a ValidateSMSContainerFragment.
	    ValidateSMSContainerFragment parent = (ValidateSMSContainerFragment) this.getParentFragment();
	    parent.resendSMSDone();
	} else {
	    if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
		Utils.showAlert(result.getErrorMessage(), getActivity());
	    } else {
		Utils.showAlert(getString(R.string.general_error), getActivity());
	    }
	}

    }
}
