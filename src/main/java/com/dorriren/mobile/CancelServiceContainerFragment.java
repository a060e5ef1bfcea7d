/*
 * Hosts the cancel-reason flow inside its own child fragment manager. On first creation it adds a
 * CancelServiceFragment as the root screen. openCustomReasonFragment then slides a
 * CustomReasonFragment over that root and hides the root. Both children are kept in fields so
 * later calls reuse the same instances. Whenever the child back stack changes, the fragment at the
 * index of the top entry is resumed, so the root reloads its data after the reason screen is
 * popped. removeServiceDone passes completion on to the hosting MainActivity.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CancelServiceContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener{
	
	/** Child fragments. */
	private CancelServiceFragment cancelServiceFragment;
	
	private CustomReasonFragment customReasonFragment;
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starts loading data of this fragment.
		View container_fragment = null;
		
		// Adds the listener for child fragment navigation.
		getChildFragmentManager().addOnBackStackChangedListener(this);
	
		// Creates UI layout for the container of this fragment.
		container_fragment = inflater.inflate(R.layout.fragment_container,container,false);
            
		// On first creation the root child is added here. On re-creation the child manager has
		// already restored its fragments, so only the fields are pointed at them; adding again
		// would stack a second root.
		if(savedInstanceState == null) {
			// Define events for UI components in this fragment.
			eventsDefinition(container_fragment);
		}
		else if (getChildFragmentManager().getFragments() != null) {
			// Re-created: the child manager has restored the screens.
			cancelServiceFragment = (CancelServiceFragment) getChildFragmentManager().getFragments().get(0);
			// The field must be non-null before openCustomReasonFragment runs, because that method
			// sets arguments on it and adds it.
			customReasonFragment = new CustomReasonFragment();
		}
		return container_fragment;
	}
	
	
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		cancelServiceFragment = new CancelServiceFragment();
		customReasonFragment = new CustomReasonFragment();
		// The root goes onto the back stack, so while only the root shows the count is 1 and
		// onBackStackChanged picks index 0.
		getChildFragmentManager()
			// Setups FragmentTransaction.
			.beginTransaction()
			// Sets fragment animation
			.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
			// Adds main fragment of this fragment container.
            .add(R.id.FragmentContainer, cancelServiceFragment)
            // It also help UI component to manage find show and add fragments.
            .show(cancelServiceFragment) // This is main fragment, therefore not to be hidden.
            .addToBackStack(null)
            // Applies pending changes and let transaction to be executed.
            .commit(); 
		// Runs the commit at once, so the root child is attached before onCreateView returns its
		// view.
		getChildFragmentManager().executePendingTransactions();
		
	}
	
	public void openCustomReasonFragment(){
		
		// Arguments are set before the add, so the reason screen reads the cancel texts in its
		// onCreateView.
		Bundle bundle = new Bundle();
		
		bundle.putString("custom_reason_input", getString(R.string.custom_reason_input_cancel));
		bundle.putString("custom_reason_title", getString(R.string.custom_reason_title_cancel));
		customReasonFragment.setArguments(bundle);
		
		getChildFragmentManager()
		// Setups FragmentTransaction.
		.beginTransaction()
		// Sets animation of fragments.
		.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
		// Hide previous fragment
		.hide(cancelServiceFragment)
		// Adds fragment.
		.add(R.id.FragmentContainer, customReasonFragment)
		// It also help UI component to manage find show and add fragments.
		.show(customReasonFragment)
		.addToBackStack(null)
		// Applies pending changes and let transaction to be executed.
		.commit();
		getChildFragmentManager().executePendingTransactions();
		
	}
	
	public void removeServiceDone() {
		((MainActivity)getActivity()).removeServiceDone();
	}
	
	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getChildFragmentManager();
		
		// Assumes the list of fragments follows back-stack order. With the reason screen open the
		// count is 2, so index 1 is resumed. After a pop the count is 1, so index 0, the root, is
		// resumed and its onResume redraws checkboxes and message.
		int back_stack_count = fm.getBackStackEntryCount();
		if(back_stack_count > 0) {
			Fragment fragment = fm.getFragments().get(back_stack_count-1);
			if(fragment != null) {
				fragment.onResume();
			}
		}
	}
}
