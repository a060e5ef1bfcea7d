/*
 * Runs the payment flow as a child back stack inside the overlay that MainActivity opens. On first
 * creation it pushes a PayServiceFragment as the first entry. It listens to its own child stack:
 * after each change it runs onResume on the fragment at the top index, and once the stack is empty
 * it clears the DataModel pay request, so openPayService can open again.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorriren.mobile.model.DataModel;

public class PayServiceContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener {

	private PayServiceFragment payServiceFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// The first child is set up only on first creation. With saved state the child manager
		// restores it.
		getChildFragmentManager().addOnBackStackChangedListener(this);
		view = inflater.inflate(R.layout.fragment_container, container, false);
		if (savedInstanceState == null) {
			eventsDefinition(view);
		}
		return view;
	}

	private void eventsDefinition(View view) {
		payServiceFragment = new PayServiceFragment();
		getChildFragmentManager().beginTransaction()//
				.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)//
				.add(R.id.FragmentContainer, payServiceFragment)//
				.show(payServiceFragment)//
				.addToBackStack(null)//
				.commit();
		// Running pending transactions makes the first entry exist before the view is returned.
		getChildFragmentManager().executePendingTransactions();
	}

	public void payServiceDone() {
		((MainActivity) getActivity()).payServiceDone();
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager manager = getChildFragmentManager();
		int backStackEntryCount = manager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			// Takes the fragment at index count-1 in getFragments, which is the newest fragment
			// when each entry adds one.
			Fragment fragment = manager.getFragments().get(backStackEntryCount - 1);
			if (fragment != null) {
				fragment.onResume();
			}
		}
		if (backStackEntryCount == 0) {
			// Payment flow fully popped: clear the current pay service request
			DataModel.getInstance().setCurrentPayServiceRequest(null);
		}
	}

}
