/*
 * Asks for a password before a profile change. The static show method stores the calling
 * ProfileFragment, new email and new name in static fields, then shows a new dialog instance. When
 * the dialog is built, a password EditText is added to an inflated layout. OK reads the password,
 * shows a progress dialog and starts an UpdateUserAsynctask with the current user and the stored
 * values. Because the values are static, show must run before build, and a later show call
 * replaces them for any dialog already open.
 */
package com.dorriren.mobile.ui;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorriren.mobile.ProfileFragment;
import com.dorriren.mobile.R;
import com.dorriren.mobile.asynctasks.UpdateUserAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * SimpleDialogEditTextFragment where the user can enter his password.
 * 
 */
public class SimpleDialogEditTextFragment extends SimpleDialogFragment {
	public static String TAG = "simple_dialog_edit_text";
	private static ProfileFragment mFragment;
	private static String mNewEmail;
	private static String mNewName;

	/**
	 * Factory method for easier creating of dialog
	 * 
	 * @param fragment
	 * @param newEmail
	 * @param newName
	 */
	public static void show(ProfileFragment fragment, String newEmail,
			String newName) {
		mFragment = fragment;
		mNewEmail = newEmail;
		mNewName = newName;
		SimpleDialogEditTextFragment sdf = new SimpleDialogEditTextFragment();
		sdf.show(mFragment.getFragmentManager(), TAG);
	}

	/**
	 * Dialog builder
	 */
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// CREATE EDITTEXT
		final EditText editText = new EditText(getActivity());
		// The password variation masks the characters as they are typed.
		editText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// DIALOG SET VALUES
		builder.setTitle(getString(R.string.profile_alert_enter_password_title));
		builder.setMessage(getString(R.string.profile_alert_enter_password_text));
		// The cast to ViewGroup below requires this layout's root to be a ViewGroup.
		final View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.simple_dialog_edit_text, null);
		((ViewGroup) dialogView).addView(editText);
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.ok),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String password = editText.getText().toString();
						Utils.showProgressDialog(
								getString(R.string.profile_processing),
								getActivity());

						// The static fields are read at click time, so they carry the values from
						// the most recent show call.
						User user = DataModel.getInstance().getUser();
						// UPDATE PROFILE
						(new UpdateUserAsynctask(mFragment, user, mNewEmail,
								mNewName, password)).execute();
						dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		return builder;
	}
}
