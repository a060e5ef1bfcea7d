package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ValidateSMSContainerFragment extends Fragment implements OnBackStackChangedListener {

	private ValidateSMSFragment	validateSMSFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		getChildFragmentManager().addOnBackStackChangedListener(this);
		view = inflater.inflate(R.layout.fragment_container, container, false);
		if (savedInstanceState == null) {
			// The initial fragment is added only on first creation; the child manager restores it.
			eventsDefinition(view);
		} else if (getChildFragmentManager().getFragments() != null) {
			validateSMSFragment = (ValidateSMSFragment) getChildFragmentManager().getFragments().get(0);
		}
		return view;
	}

	private void eventsDefinition(View view) {
		validateSMSFragment = new ValidateSMSFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean(ValidateSMSFragment.STANDALONE, true);
		validateSMSFragment.setArguments(arguments);
		// STANDALONE true makes ValidateSMSFragment return through MainActivity.goBack instead of
		// LoginContainerFragment.
		getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out).add(R.id.FragmentContainer, validateSMSFragment).show(validateSMSFragment).addToBackStack(null).commit();
		// Runs the commit now, so the fragment is attached when this returns.
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * Show resendSMSFragment and add it to the list of fragments
	 */
	public void openResendSMS() {
		ResendSMSFragment resendSMSFragment = new ResendSMSFragment();
		// Hide and add share one back stack entry. popBackStack reverses both, removing the resend
		// fragment and showing validateSMSFragment with the pop animations.
		getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right).hide(validateSMSFragment).add(R.id.FragmentContainer, resendSMSFragment).show(resendSMSFragment).addToBackStack(null).commit();
		getChildFragmentManager().executePendingTransactions();
	}

	/**
	 * Close resendSMSFragment using the parent container to go back. For that we have to hide the resendSMSFragment and
	 * show the validateSMSFragment, but we have to remove the resendSMSFragment for the list using pop from the backstack list
	 */
	public void resendSMSDone() {
		getChildFragmentManager().popBackStack();
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getChildFragmentManager();
		int stackCount = fm.getBackStackEntryCount();
		if (stackCount > 0) {
			// Uses stack depth as an index into getFragments. With 2 entries, index 1 is the
			// resend fragment. onResume is called by hand because hide/show does not trigger it.
			Fragment f = fm.getFragments().get(stackCount - 1);
			if (f != null) {
				f.onResume();
			}
		}
	}
}
