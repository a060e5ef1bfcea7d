/*
 * Hosts the ride request flow as a stack of child screens inside one container. The request screen
 * is added first, and the date, options, business account and message screens are pushed over it;
 * the screen underneath is hidden, not replaced. Child screens reach the open methods through
 * getParentFragment, and every push goes on the child back stack, so back reverses it. A back
 * stack listener re-runs onResume on the screen that ends up on top, so the request screen redraws
 * from the shared request after a sibling changes it. requestServiceDone unwinds the stack to its
 * first entry before handing control to MainActivity.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RequestContainerFragment extends Fragment implements android.support.v4.app.FragmentManager.OnBackStackChangedListener
{
	private RequestFragment requestFragment;
	private RequestDateFragment requestDateFragment;
	private RequestOptionsFragment requestOptionsFragment;
	private RequestMessageFragment requestMessageFragment;
	private BusinessAccountFragment businessAccountFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = null;
		
		// Registered before the first transaction, so the initial add in eventsDefinition is
		// reported to onBackStackChanged too.
		getChildFragmentManager().addOnBackStackChangedListener(this);
		
		rootView = inflater.inflate(R.layout.fragment_container, container, false);
		
		// Only a fresh creation builds the children. With saved state, the child manager restores
		// the screens that were open and the others are made anew.
		if (savedInstanceState == null)
		{
			eventsDefinition(rootView);
		}
		else if (getChildFragmentManager().getFragments() != null)
		{
			// The first child in the manager's list is taken as the request screen, matching the
			// order in which eventsDefinition adds it.
			requestFragment = (RequestFragment) getChildFragmentManager().getFragments().get(0);
			requestDateFragment = new RequestDateFragment();
			requestOptionsFragment = new RequestOptionsFragment();
			requestMessageFragment = new RequestMessageFragment();
			businessAccountFragment = new BusinessAccountFragment();
			// An options screen that was restored replaces the fresh instance, so later calls such
			// as openRequestMessageFragment work on the one the manager holds.
			for (Fragment child : getChildFragmentManager().getFragments())
			{
				if (child instanceof RequestOptionsFragment) requestOptionsFragment = (RequestOptionsFragment) child;
			}
		}
		
		return rootView;
	}
	
	private void eventsDefinition(View rootView)
	{		
		requestFragment = new RequestFragment();
		requestDateFragment = new RequestDateFragment();
		requestOptionsFragment = new RequestOptionsFragment();
		requestMessageFragment = new RequestMessageFragment();
		businessAccountFragment = new BusinessAccountFragment();
		
		// The first add also goes on the back stack, so its entry is index 0, the point
		// requestServiceDone pops back to; push_down_out plays only when that entry itself is
		// popped.
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
				.add(R.id.FragmentContainer, requestFragment)
				.show(requestFragment)
				.addToBackStack(null)
				.commit();
		
		// Runs the commit now rather than later, so the request screen exists in the child manager
		// when onCreateView returns.
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void openRequestDateFragment()
	{
		// Hiding keeps the request screen's view and state alive underneath. Popping this entry
		// removes the date screen and shows the request screen again, so the same instance can be
		// added on the next open.
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
				.hide(requestFragment)
				.add(R.id.FragmentContainer, requestDateFragment)
				.show(requestDateFragment)
				.addToBackStack(null)
				.commit();
		
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void openRequestOptionsFragment()
	{
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
				.hide(requestFragment)
				.add(R.id.FragmentContainer, requestOptionsFragment)
				.show(requestOptionsFragment)
				.addToBackStack(null)
				.commit();
		
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void openBusinessAccountFragment()
	{
		// The flag asks the business account screen to show all of its fields when it is opened
		// from here.
		Bundle arguments = new Bundle();
		arguments.putBoolean(BusinessAccountFragment.SHOW_ALL_FIELDS, true);
		businessAccountFragment.setArguments(arguments);
		
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
				.hide(requestFragment)
				.add(R.id.FragmentContainer, businessAccountFragment)
				.show(businessAccountFragment)
				.addToBackStack(null)
				.commit();
		
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void openRequestMessageFragment()
	{
		// Unlike the other screens, the message screen is pushed over the options screen, so back
		// from it returns to options.
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
				.hide(requestOptionsFragment)
				.add(R.id.FragmentContainer, requestMessageFragment)
				.show(requestMessageFragment)
				.addToBackStack(null)
				.commit();
		
		getChildFragmentManager().executePendingTransactions();
	}
	
	public void selectRequestAddressDone()
	{
		// Only redraws the address label; the address itself lives in the shared current request.
		requestFragment.refreshRequestAddress();
	}
	
	public void requestServiceDone(boolean showLoadingService)
	{
		// Back to the request screen first (business pay sends from its own screen), so the back below closes the request.
		getChildFragmentManager().popBackStackImmediate(getChildFragmentManager().getBackStackEntryAt(0).getId(), 0);
		((MainActivity)getActivity()).requestServiceDone();
		
		if (showLoadingService)
		{
			((MainActivity)getActivity()).openLoadingService();
		}
	}
	
	@Override
	public void onBackStackChanged()
	{
		FragmentManager fragmentManager = getChildFragmentManager();
		int stackHeight = fragmentManager.getBackStackEntryCount();
		
		if (stackHeight > 0)
		{
			// Takes the fragment at index height minus one as the new top. Example: after the date
			// screen is popped the height is 1, so index 0, the request screen, gets onResume and
			// reloads its labels.
			Fragment fragment = fragmentManager.getFragments().get(stackHeight - 1);
			
			// A null slot in the list is skipped.
			if (fragment != null)
			{
				fragment.onResume();
			}
		}
	}	
}
