/*
 * Hosts the vote screen and the comment screen as child fragments in one container, and sends the
 * vote once the user leaves. On first creation the vote fragment is put on the child back stack.
 * Opening the comment screen hides it and stacks the comment fragment on top. Every back stack
 * change either re-runs onResume on the screen now on top or, once the stack is empty, sends the
 * VoteServiceRequest held by DataModel and clears it.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorriren.mobile.asynctasks.VoteServiceAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.VoteServiceRequest;
import com.dorriren.mobile.utils.Utils;

/**
 * Container fragment containing vote service fragments
 * 
 * @see Fragment
 * @see FragmentManager.OnBackStackChangedListener
 */
public class VoteServiceContainerFragment extends Fragment implements FragmentManager.OnBackStackChangedListener
{	
	/**
	 * Fragment with vote service widgets
	 */
	private VoteServiceFragment voteServiceFragment;
	/**
	 * Fragment to input a comment for a vote service
	 */
	private CustomReasonFragment customReasonFragment;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = null;
		
		// Registered on every view creation, before any transaction below, so that all later stack
		// changes reach onBackStackChanged.
		getChildFragmentManager().addOnBackStackChangedListener(this);
		
		view = inflater.inflate(R.layout.fragment_container, container, false);
		if (savedInstanceState == null)
		{
			eventsDefinition(view);				
		}			
		else if (getChildFragmentManager().getFragments() != null)
		{
			// Re-created: the child manager has restored the screens.
			voteServiceFragment = (VoteServiceFragment) getChildFragmentManager().getFragments().get(0);
			// Only the vote fragment is taken back from the restored list; the comment fragment
			// starts again as a new instance that has not been added.
			customReasonFragment = new CustomReasonFragment();
		}
		
		return view;		
	}
		
	/**
	 * Event definition
	 * 
	 * @param view
	 * View with all the fragment widgets
	 */
	private void eventsDefinition(View view) 
	{					
		voteServiceFragment = new VoteServiceFragment();	
		customReasonFragment = new CustomReasonFragment();
		
		// The vote fragment becomes the first back stack entry, so popping it brings the count to
		// zero, and that triggers the vote send in onBackStackChanged.
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
			.add(R.id.FragmentContainer, voteServiceFragment)
			.show(voteServiceFragment)				
			.addToBackStack(null).commit();		
		// Runs the commit at once so the child is attached before the view is returned.
		getChildFragmentManager().executePendingTransactions();
		
	}
	
	/**
	 * Opens fragment to ask user for a comments about a vote service
	 */
	public void openCustomReasonFragment()
	{					
		Bundle data = new Bundle();
		data.putString("custom_reason_input", getString(R.string.custom_reason_input_vote));
		data.putString("custom_reason_title", getString(R.string.custom_reason_title_vote));			
		customReasonFragment.setArguments(data);
		
		// Hides the vote fragment rather than removing it, so its view and ratings survive;
		// popping this entry removes the comment fragment and shows the vote fragment again.
		getChildFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)		
			.hide(voteServiceFragment)
			.add(R.id.FragmentContainer, customReasonFragment)
			.show(customReasonFragment)
			.addToBackStack(null).commit();
		getChildFragmentManager().executePendingTransactions();
		
	}
	
	/**
	 * Display main fragment after a vote service request is created 
	 */
	public void voteServiceDone()
	{
		((MainActivity)getActivity()).voteServiceDone();
	}

	@Override
	public void onBackStackChanged() 
	{

		FragmentManager fm = getChildFragmentManager();			
		int backStackEntryCount = fm.getBackStackEntryCount();		
		
		if (backStackEntryCount > 0) 
		{
			// Takes the fragment at the index of the top entry: with one entry left, index 0 is
			// the vote fragment, whose onResume reloads the ratings and comment into its widgets.
			Fragment frag = fm.getFragments().get(backStackEntryCount - 1);
		    
			if (frag != null) 		    	
		    	frag.onResume();		    
		}
		
		if (backStackEntryCount == 0)
		{
			// The progress dialog is hidden 1200 ms later, while the request is handed to the task
			// with no callback fragment.
			Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Utils.hideProgressDialog();
                }
            }, 1200);

			new VoteServiceAsynctask(null).execute(DataModel.getInstance().getCurrentVoteServiceRequest());
			// The request is read before it is cleared here, so the task receives the object and
			// not null.
			DataModel.getInstance().setCurrentVoteServiceRequest(null);
		}
		
	}
}
