/*
 * Lets the user edit the free-text message of the current request held by DataModel. onCreateView
 * takes the shared request and fills the text field from it. onDestroyView copies the field back
 * into the request, so typed or cleared text reaches the model only when the view is torn down.
 * The trash icon empties the field, and the back row hides the keyboard before asking MainActivity
 * to go back.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.utils.Utils;

public class RequestMessageFragment extends Fragment implements OnClickListener {

    /**
     * The same Request object DataModel returns, assigned in onCreateView and written in
     * onDestroyView, so onDestroyView relies on onCreateView having run first.
     */
    private Request currentRequest;

    public RequestMessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
	// The field is read before super.onDestroyView while getView still returns the layout; this is
	// the only point where the edited text is stored, whether the user typed, cleared it or
	// pressed back.
	EditText messageEditText = (EditText) getView().findViewById(R.id.RequestMessageFragmentValue);
	currentRequest.setMessage(messageEditText.getText().toString());

	super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = null;

	// Inflates the layout, wires the clicks and binds the current request.
	view = inflater.inflate(R.layout.request_message_fragment, container, false);
	eventsDefinition(view);

	currentRequest = DataModel.getInstance().getCurrentRequest();
	// The field starts from the stored message, which onDestroyView writes back.
	((EditText) view.findViewById(R.id.RequestMessageFragmentValue)).setText(currentRequest.getMessage());

	return view;
    }

    @Override
    public void onClick(View v) {

	switch (v.getId()) {
	case R.id.RequestMessageFragmentTrash:
	    // Clearing affects only the field; the request's message turns empty later, when
	    // onDestroyView writes the field back.
	    removeMessage();
	    break;

	case R.id.RequestMessageFragmentBack:
	    EditText messageEditText = (EditText) getView().findViewById(R.id.RequestMessageFragmentValue);
	    Utils.hideKeyboard(messageEditText, getActivity());

	    ((MainActivity) getActivity()).goBack();
	    break;

	default:
	    break;
	}
    }

    private void eventsDefinition(View view) {
	ImageView imageView = (ImageView) view.findViewById(R.id.RequestMessageFragmentTrash);
	imageView.setOnClickListener(this);

	LinearLayout layout = (LinearLayout) view.findViewById(R.id.RequestMessageFragmentBack);
	layout.setOnClickListener(this);
    }

    private void removeMessage() {
	EditText messageEditText = (EditText) getView().findViewById(R.id.RequestMessageFragmentValue);
	// Setting an empty string leaves the request untouched until the view is destroyed.
	messageEditText.setText("");
    }

}
