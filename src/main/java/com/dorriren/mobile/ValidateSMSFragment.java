/*
 * Collects an SMS validation code and passes it, with the current user's id, to
 * ValidateSMSAsynctask; validateSMSDone takes the finished Result. The standalone argument decides
 * where success goes: back in MainActivity when true, or to a LoginContainerFragment parent when
 * false. The host is assumed to be MainActivity, whose menu button is hidden while this view is
 * created.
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

import com.dorriren.mobile.asynctasks.ValidateSMSAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

public class ValidateSMSFragment extends Fragment implements OnClickListener {
	/**
	 * Argument key, read with a false default, so a missing key means success is reported to
	 * LoginContainerFragment.
	 */
	public static String	STANDALONE	= "STANDALONE";
	private boolean			standalone;
	/**
	 * Set only by validateSMSData, after the non-empty check passes.
	 */
	private String			code;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment restored by the framework gets its arguments back without setArguments.
		if (getArguments() != null) standalone = getArguments().getBoolean(STANDALONE, false);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		view = inflater.inflate(R.layout.validate_sms_fragment, container, false);
		eventsDefinition(view);

		// Hide MenuButton
		((MainActivity) getActivity()).hideMenuButton(true);
		return view;
	}

	@Override
	public void setArguments(Bundle arguments) {
		// A missing key means not standalone.
		super.setArguments(arguments);
		standalone = arguments.getBoolean(STANDALONE, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ValidateSMSFragmentAccept:
				// Validate SMS Accept
				if (validateSMSData()) {
					// The progress dialog stays up until validateSMSDone hides it.
					Utils.showProgressDialog(getString(R.string.validate_sms_processing), getActivity());
					// Launch SMS Validation Async Task
					new ValidateSMSAsynctask(this, code, DataModel.getInstance().getUser().getId()).execute();
				}
				break;
			case R.id.ValidateSMSFragmentResend:
				// The parent is tried as LoginContainerFragment first. A failed cast falls back to
				// ValidateSMSContainerFragment, and any other parent type throws from the second
				// cast.
				try {
					((LoginContainerFragment) getParentFragment()).openResendSMS();
				} catch (ClassCastException e) {
					((ValidateSMSContainerFragment) getParentFragment()).openResendSMS();
				}
				break;
		}
	}

	private void eventsDefinition(View view) {
		Button continueButton = (Button) view.findViewById(R.id.ValidateSMSFragmentAccept);
		continueButton.setOnClickListener(this);
		Button resendButton = (Button) view.findViewById(R.id.ValidateSMSFragmentResend);
		resendButton.setOnClickListener(this);
	}

	private boolean validateSMSData() {
		boolean valid = false;
		EditText codeEditText = (EditText) getView().findViewById(R.id.ValidateSMSFragmentValue);
		String code = codeEditText.getText().toString();
		// Only empty text is rejected; whitespace-only text passes and is sent.
		if (!(code == null || code.isEmpty())) {
			this.code = code;
			valid = true;
			Utils.hideKeyboard(codeEditText, getActivity());
		} else {
			Utils.showAlert(getString(R.string.validate_sms_input_error), getActivity());
		}
		return valid;
	}

	/**
	 * Run when validate SMS task is finished. First hide the ProgressDialog and then, on success, go back or notify the
	 * parent container; otherwise show the error.
	 * 
	 * @param result
	 */
	public void validateSMSDone(Result result) {
		Utils.hideProgressDialog();
		if (result.isSuccess()) {
			DataModel.getInstance().setSmsValidationPending(false);
			// Show MenuButton
			((MainActivity) getActivity()).hideMenuButton(false);
			// Standalone is set by ValidateSMSContainerFragment; success then leaves through
			// MainActivity.goBack, otherwise LoginContainerFragment is notified.
			if (standalone) {
				((MainActivity) getActivity()).goBack();
			} else {
				((LoginContainerFragment) getParentFragment()).validateSMSDone();
			}
		} else {
			// A null or empty message in the result falls back to the general error string.
			if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
				Utils.showAlert(result.getErrorMessage(), getActivity());
			} else {
				Utils.showAlert(getString(R.string.general_error), getActivity());
			}
		}

	}
}
