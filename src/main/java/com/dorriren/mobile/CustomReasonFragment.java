/*
 * Free-text reason editor shared by the cancel and vote flows. onCreateView takes the label and
 * title from the arguments, or uses the cancel strings when there are none. It focuses the text
 * field and raises the soft keyboard a second later. It holds the current cancel request from
 * DataModel, or the vote request when there is none. When its view is destroyed it writes the
 * typed text into whichever was found, which is how the text reaches the previous screen.
 */
package com.dorriren.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.model.CancelServiceRequest;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.VoteServiceRequest;
import com.dorriren.mobile.utils.Utils;

public class CustomReasonFragment extends Fragment implements View.OnClickListener {

	private CancelServiceRequest cancelServiceRequest;
	private VoteServiceRequest voteServiceRequest;
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment can't create UI component here before onCreateView method.
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public void onDestroyView() { 
		
		// Runs when the screen is popped, while the view still exists, so the text can be read.
		// The write happens before super.onDestroyView.
		EditText et = (EditText)getView().findViewById(R.id.CustomReasonFragmentValue);
		String message = et.getText().toString();
		
		// At most one of the two is set, because the vote request is loaded only when there is no
		// cancel request.
		if(cancelServiceRequest != null) {
			cancelServiceRequest.setMessage(message);
		}
		if(voteServiceRequest != null) {
			voteServiceRequest.setMessage(message);
		}
		
		super.onDestroyView();
	}
	
	/**
	 * Lifecycle method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Starts loading data of this fragment.
		View container_fragment = null;
		
		
		// Defaults apply only when there is no arguments bundle. When a bundle exists, both values
		// are replaced by whatever it holds for those keys.
		String input = getString(R.string.custom_reason_input_cancel);
		String title = getString(R.string.custom_reason_title_cancel);
		
		Bundle bundle = getArguments();
		if(bundle != null) {
			input = bundle.getString("custom_reason_input");
			title = bundle.getString("custom_reason_title");
		}
		
		// Creates UI layout for the container of this fragment.
		container_fragment = inflater.inflate(R.layout.custom_reason_fragment,container,false);
            
		TextView input_text = (TextView)container_fragment.findViewById(R.id.CustomReasonFragmentInput);
		input_text.setText(input);
		
		TextView title_text = (TextView)container_fragment.findViewById(R.id.CustomReasonFragmentTitle);
		title_text.setText(title);
		
		// Define events for UI components in this fragment.
		eventsDefinition(container_fragment);
		
		final EditText et = (EditText)container_fragment.findViewById(R.id.CustomReasonFragmentValue);
		et.requestFocus();
		
		Handler handler = new Handler();
		// The soft keyboard is requested one second after the view is built. The activity check
		// covers the screen being left in that second.
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	 // The screen may have been left within the second.
		    	 if (getActivity() == null) return;
		    	 InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                     keyboard.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		    }
		}, 1000);
		// load data stored globally 
		cancelServiceRequest = DataModel.getInstance().getCurrentCancelServiceRequest();
		// Falls back to the vote request, so the same screen serves both flows.
		if(cancelServiceRequest == null) {
			voteServiceRequest = DataModel.getInstance().getCurrentVoteServiceRequest();
		}
		return container_fragment;
	}
	
	/**
	 * Handles clicks of UI components. 
	 */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		
    		case R.id.CustomReasonFragmentBack:
    			EditText et = (EditText)getView().findViewById(R.id.CustomReasonFragmentValue);
    			Utils.hideKeyboard(et, getActivity());
    			((MainActivity)getActivity()).goBack();
    			break;
    			
    		case R.id.CustomReasonFragmentTrash:
    			// Only clears the field. The request receives the empty text when the view is
    			// destroyed.
    			removeMessage();
			break;
			
    		default:
			break;
    	}
	}
    
	/** Define events for UI components of this fragment. */
	private void eventsDefinition(View view) {
		
		// -- Setup onClick events for UI components in this layout.
		
		// click of clear message action.
		ImageView trash = (ImageView)view.findViewById(R.id.CustomReasonFragmentTrash);
		trash.setOnClickListener(this);
		
		// click of back navigation.
		LinearLayout btn_back = (LinearLayout)view.findViewById(R.id.CustomReasonFragmentBack);
		btn_back.setOnClickListener(this);
	}
	
	/* --------------------------------------------------------------------------
	 * preparation methods.
	 * -------------------------------------------------------------------------- */
	
	/** deletes message typed by user. */
	private void removeMessage() {
		((EditText)getView().findViewById(R.id.CustomReasonFragmentValue)).setText("");
	}
}
