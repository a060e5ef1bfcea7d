/*
 * Runs the login flow as a stack of child screens in one container: login, then registration, then
 * SMS validation, then an optional resend screen. Each step hides the current screen, adds the
 * next and records one back-stack entry, so popping reveals the previous screen again. The fields
 * keep the hidden screens because the next step must hide them, so openRegisterFragment,
 * registerUserDone and openResendSMS only work in that order.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.utils.Utils;

public class LoginContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Tags the registration entry so validateSMSDone can pop it together with every entry above
	 * it.
	 */
	private static String REGISTER_BACK_STACK = "register";
	
	private LoginFragment loginFragment;
	private RegisterFragment registerFragment;
	private ValidateSMSFragment validateSMSFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		getChildFragmentManager().addOnBackStackChangedListener(this);
		view = inflater.inflate(R.layout.fragment_container, container, false);
		// Only a fresh start adds the login screen; after re-creation the child manager restores
		// the screens itself, and the loop only rebinds the fields.
		if (savedInstanceState == null) {
			this.eventsDefinition(view);
		} else if (getChildFragmentManager().getFragments() != null) {
			// Re-created: the child manager has restored the screens that the steps hide.
			for (Fragment child : getChildFragmentManager().getFragments()) {
				if (child instanceof LoginFragment) loginFragment = (LoginFragment) child;
				else if (child instanceof RegisterFragment) registerFragment = (RegisterFragment) child;
				else if (child instanceof ValidateSMSFragment) validateSMSFragment = (ValidateSMSFragment) child;
			}
		}
		return view;
	}
	
	private void eventsDefinition(View view) {		
		loginFragment = new LoginFragment();
		// The login screen gets its own back-stack entry, so the entry count matches the number of
		// screens added; popping it plays the push-down animation.
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
			.add(R.id.FragmentContainer, loginFragment)
			.show(loginFragment)
			.addToBackStack(null)
			.commit();
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void loginDone() {
		((MainActivity) getActivity()).loginDone();
	}
	
	public void openRegisterFragment() {
		registerFragment = new RegisterFragment();
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.hide(loginFragment)
			.add(R.id.FragmentContainer, registerFragment)
			.show(registerFragment)
			.addToBackStack(REGISTER_BACK_STACK)
			.commit();
		getChildFragmentManager().executePendingTransactions();		
	}	

	/**
	 * Stores the registered email and the pending-validation flag in the shared DataModel, where
	 * LoginFragment reads the email to prefill its username.
	 */
	public void registerUserDone(String email) {
		DataModel.getInstance().getUser().setEmail(email);
		DataModel.getInstance().setSmsValidationPending(true);
		validateSMSFragment = new ValidateSMSFragment();
		// commitAllowingStateLoss lets this step run after the activity has saved its state, where
		// commit would throw an IllegalStateException.
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.hide(registerFragment)
			.add(R.id.FragmentContainer, validateSMSFragment)
			.show(validateSMSFragment)
			.addToBackStack(null)
			.commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Pops the register entry and every entry above it, such as the validation and resend entries,
	 * leaving only the login entry so the hidden login screen shows again.
	 */
	public void validateSMSDone() {
		getChildFragmentManager().popBackStack(
				REGISTER_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Utils.showAlert(getString(R.string.validate_sms_success), getActivity());
	}	
	
	public void openResendSMS() {
		ResendSMSFragment resendSMSFragment = new ResendSMSFragment();
		
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
			.hide(validateSMSFragment)
			.add(R.id.FragmentContainer, resendSMSFragment)
			.show(resendSMSFragment)
			.addToBackStack(null)
			.commit();
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void resendSMSDone() {
		getChildFragmentManager().popBackStack();
	}

	/**
	 * The field still points at the screen after it is popped, so it also must be added, visible,
	 * not detached and not being removed.
	 */
	public boolean isShowingValidateSMS() {
		if (validateSMSFragment != null && validateSMSFragment.isAdded() && validateSMSFragment.isVisible() && 
				!validateSMSFragment.isDetached() && !validateSMSFragment.isRemoving()) {
			return true;
		}
		return false;
	}

	/**
	 * Re-runs onResume on the screen at index count minus one, relying on each step adding one
	 * screen and one entry; after registration opens, the count is 2 and index 1 is the register
	 * screen.
	 */
	@Override
	public void onBackStackChanged() {
		FragmentManager fragmentManager = getChildFragmentManager();
		int backStackEntryCount = fragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			Fragment frag = fragmentManager.getFragments().get(backStackEntryCount - 1);
	        if (frag != null) {
	            frag.onResume();
	        }
		}
	}
	
}
