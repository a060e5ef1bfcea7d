/*
 * Hosts LoadingServiceFragment in a child fragment manager. It adds the fragment once, with a
 * push-up animation, as the only back-stack entry. On re-creation the child manager restores it,
 * so nothing is added again. Each back-stack change resumes the fragment at the index of the top
 * entry.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingServiceContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener{
	
	/** Child fragments. */
	private LoadingServiceFragment loadingServiceFragment;
	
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
            
		// Skipped on restore, so the restored child is not added a second time.
		if(savedInstanceState == null) {
			// Define events for UI components in this fragment.
			eventsDefinition(container_fragment);
		}
		return container_fragment;
	}
	
	
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		loadingServiceFragment = new LoadingServiceFragment();
		getChildFragmentManager()
			// Setups FragmentTransaction.
			.beginTransaction()
			// Sets fragment animation
			.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
			// Adds main fragment of this fragment container.
            .add(R.id.FragmentContainer, loadingServiceFragment)
            // It also help UI component to manage find show and add fragments.
            .show(loadingServiceFragment) // This is main fragment, therefore not to be hidden.
            .addToBackStack(null)
            // Applies pending changes and let transaction to be executed.
            .commit(); 
		// Runs the commit at once, so the loading screen is attached before the container view is
		// returned.
		getChildFragmentManager().executePendingTransactions();
		
	}
	
	@Override
	public void onBackStackChanged() {
		FragmentManager fm = getChildFragmentManager();
		
		int back_stack_count = fm.getBackStackEntryCount();
		if(back_stack_count > 0) {
			// With the single entry the count is 1, so index 0, the loading screen, is resumed.
			Fragment fragment = fm.getFragments().get(back_stack_count-1);
			if(fragment != null) {
				fragment.onResume();
			}
		}
	}
}
