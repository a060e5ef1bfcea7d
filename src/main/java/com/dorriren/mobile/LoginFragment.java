/*
 * Shows the login form and handles its buttons for sign-in, forgotten password, registration and
 * back. Sign-in validates the fields, shows a progress dialog and starts LoginAsynctask, which
 * reports through loginDone. The forgotten-password path confirms the typed email in a dialog
 * before RememberPasswordAsynctask reports through rememberPasswordDone. Success and registration
 * are passed to the parent LoginContainerFragment, so this screen must be hosted inside it.
 */
package com.dorriren.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorriren.mobile.asynctasks.LoginAsynctask;
import com.dorriren.mobile.asynctasks.RememberPasswordAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

public class LoginFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set by validateLoginData, or with username only by the forgotten-password click; the confirm
	 * dialog, the reset task and its result message read username from here.
	 */
	private String username;
	private String password;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		view = inflater.inflate(R.layout.login_fragment, container, false);
		this.eventsDefinition(view);
		EditText usernameEditText = (EditText) view.findViewById(R.id.LoginFragmentUsername);
		// Prefills the username with the email held in DataModel, such as one stored by the
		// container's registerUserDone; with no user or no email the field is left empty.
		if (DataModel.getInstance().getUser() != null) {
			String email = DataModel.getInstance().getUser().getEmail();
			if (email != null) {
				usernameEditText.setText(email);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LoginFragmentBack:
			EditText usernameBack = (EditText) this.getView().findViewById(R.id.LoginFragmentUsername);
			Utils.hideKeyboard(usernameBack, getActivity());			
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.goBack();
			break;
		case R.id.LoginFragmentAccept:
			if (validateLoginData()) {
				// The progress dialog shown here is hidden by loginDone when the task reports
				// back.
				Utils.showProgressDialog(this.getString(R.string.login_processing), this.getActivity());
				LoginAsynctask loginAsynctask = new LoginAsynctask(this);
				loginAsynctask.execute(username, password);
			}
			break;
		case R.id.LoginFragmentRememberPassword:
			EditText usernameRememberPassword = (EditText) this.getView().findViewById(R.id.LoginFragmentUsername);
			String usernameString = usernameRememberPassword.getText().toString();
			// An empty field asks the user to type an email first; otherwise the text is kept as
			// the username and confirmed before any request. Unlike sign-in, this path does not
			// check the email format.
			if (usernameString == null || usernameString.isEmpty()) {
				this.showEnterEmailDialog();
			} else {
				this.username = usernameString;
				this.showConfirmRememberDialog();
			}
			break;
		case R.id.LoginFragmentRegister:
			LoginContainerFragment loginContainerFragment = (LoginContainerFragment) getParentFragment();
			loginContainerFragment.openRegisterFragment();
			break;
		default:
			break;
		}
	}
	
	private void eventsDefinition(View view) {
		Button accept = (Button) view.findViewById(R.id.LoginFragmentAccept);
		accept.setOnClickListener(this);
		Button register = (Button) view.findViewById(R.id.LoginFragmentRegister);
		register.setOnClickListener(this);
		LinearLayout back = (LinearLayout) view.findViewById(R.id.LoginFragmentBack);
		back.setOnClickListener(this);
		LinearLayout rememberPassword = (LinearLayout) view.findViewById(R.id.LoginFragmentRememberPassword);
		rememberPassword.setOnClickListener(this);
	}
	
	private boolean validateLoginData() {
		EditText usernameText = (EditText) this.getView().findViewById(R.id.LoginFragmentUsername);
		String username = usernameText.getText().toString();
		if (username == null || username.isEmpty() || !Utils.validateEmail(username)) {
			Utils.showAlert(getString(R.string.login_username_error), getActivity());
			return false;
		}
		EditText passwordText = (EditText) this.getView().findViewById(R.id.LoginFragmentPassword);
		String password = passwordText.getText().toString();
		if (password == null || password.isEmpty()) {
			Utils.showAlert(getString(R.string.login_password_error), getActivity());
			return false;
		}
		this.username = username;
		this.password = password;
		
		Utils.hideKeyboard(passwordText, getActivity());
		
		return true;
	}

	/**
	 * Hides the progress dialog first in every case; on failure shows the server's message when it
	 * is non-empty, otherwise the general error text.
	 */
	public void loginDone(Result result) {
		Utils.hideProgressDialog();
		if (result.isSuccess()) {
			LoginContainerFragment loginContainerFragment = (LoginContainerFragment) getParentFragment();
			loginContainerFragment.loginDone();
		} else {
			if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
				Utils.showAlert(result.getErrorMessage(), getActivity());
			} else {
				Utils.showAlert(this.getString(R.string.general_error), getActivity());
			}
		}
	}
	
	private void showEnterEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.login_remember_password_email_title);
		builder.setMessage(R.string.login_remember_password_email_text);
		builder.setPositiveButton(R.string.ok, null);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void showConfirmRememberDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.login_remember_password_title);
		// The message is formatted with the stored username as its argument.
		builder.setMessage(this.getString(R.string.login_remember_password_text, this.username));
		builder.setPositiveButton(R.string.ok, this.confirmRememberPasswordCallback);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Set only on the OK button and submits only for the positive button, so cancelling or
	 * dismissing the dialog sends nothing.
	 */
	private DialogInterface.OnClickListener confirmRememberPasswordCallback = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				submitRememberPassword();
			}
		}
		
	};
	
	private void submitRememberPassword() {
		Utils.showProgressDialog(this.getString(R.string.login_remember_password_processing), this.getActivity());
		// The task gets the username captured when the dialog opened, not the field's current
		// text.
		RememberPasswordAsynctask rememberPassword = new RememberPasswordAsynctask(this, this.username);
		rememberPassword.execute();
	}

	/**
	 * On success the message repeats the stored username; failures fall back to the general error
	 * text as in loginDone.
	 */
	public void rememberPasswordDone(Result result) {
		Utils.hideProgressDialog();
		if (result.isSuccess()) {
			Utils.showAlert(this.getString(R.string.login_remember_password_done, this.username), getActivity());
		} else {
			if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
				Utils.showAlert(result.getErrorMessage(), getActivity());
			} else {
				Utils.showAlert(this.getString(R.string.general_error), getActivity());
			}
		}
	}
	
}
