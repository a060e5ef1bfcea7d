/*
 * Shows and edits the option flags of the current request from DataModel, plus a summary of its
 * message. onCreateView wires every checkbox and row to this listener and takes the shared
 * request; onResume then copies the flags and message into the widgets. Each checkbox click goes
 * through refreshCheckboxes, which stores the new state in the request and keeps packaging and pet
 * from both being set. The message row asks the parent RequestContainerFragment to open the
 * message editor, and the summary is refreshed on the next resume.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;

public class RequestOptionsFragment extends Fragment implements OnClickListener {

    /**
     * Shared with DataModel and the message editor; set in onCreateView, which runs before
     * onResume reads it.
     */
    private Request currentRequest;

    public RequestOptionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
	// Runs on every resume, so coming back from the message editor shows the text it wrote into
	// the request.
	loadRequestData();

	super.onResume();
    }

    @Override
    public void onDestroyView() {

	super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View view = null;
	view = inflater.inflate(R.layout.request_options_fragment, container, false);
	eventsDefinition(view);

	currentRequest = DataModel.getInstance().getCurrentRequest();

	return view;
    }

    @Override
    public void onClick(View v) {

	switch (v.getId()) {
	case R.id.RequestOptionsFragmentBack:
	    ((MainActivity) getActivity()).goBack();
	    break;

	case R.id.RequestOptionsFragmentPackaging:
	    // A CheckBox has already toggled itself when its click listener runs, so refreshCheckboxes
	    // reads the new checked state.
	    refreshCheckboxes(R.id.RequestOptionsFragmentPackaging);
	    break;

	case R.id.RequestOptionsFragmentEco:
	    refreshCheckboxes(R.id.RequestOptionsFragmentEco);
	    break;

	case R.id.RequestOptionsFragmentTaxiSix:
	    refreshCheckboxes(R.id.RequestOptionsFragmentTaxiSix);
	    break;

	case R.id.RequestOptionsFragmentPet:
	    refreshCheckboxes(R.id.RequestOptionsFragmentPet);
	    break;

	case R.id.RequestOptionsFragmentMessage:
	    // The cast expects this fragment to be hosted inside a RequestContainerFragment.
	    RequestContainerFragment parent = (RequestContainerFragment) this.getParentFragment();
	    parent.openRequestMessageFragment();
	    break;

	default:
	    break;
	}
    }

    private void eventsDefinition(View view) {
	CheckBox checkBox = (CheckBox) view.findViewById(R.id.RequestOptionsFragmentPackaging);
	checkBox.setOnClickListener(this);

	checkBox = (CheckBox) view.findViewById(R.id.RequestOptionsFragmentEco);
	checkBox.setOnClickListener(this);

	checkBox = (CheckBox) view.findViewById(R.id.RequestOptionsFragmentTaxiSix);
	checkBox.setOnClickListener(this);

	checkBox = (CheckBox) view.findViewById(R.id.RequestOptionsFragmentPet);
	checkBox.setOnClickListener(this);

	LinearLayout layout = (LinearLayout) view.findViewById(R.id.RequestOptionsFragmentMessage);
	layout.setOnClickListener(this);

	layout = (LinearLayout) view.findViewById(R.id.RequestOptionsFragmentBack);
	layout.setOnClickListener(this);
    }

    private void loadRequestData() {

	// Skips the refresh when no view exists yet.
	if (getView() != null) {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPackaging);
	    checkBox.setChecked(currentRequest.isOptionPackaging());

	    checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentEco);
	    checkBox.setChecked(currentRequest.isOptionEco());

	    checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentTaxiSix);
	    checkBox.setChecked(currentRequest.isOptionTaxiSix());

	    checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPet);
	    checkBox.setChecked(currentRequest.isOptionPet());

	    TextView messageTextView = (TextView) getView().findViewById(R.id.RequestOptionsFragmentMessageValue);
	    // isEmpty is called on the message, so the request must hold a non-null message here; an
	    // empty one shows the hint in gray, any other text is shown in end_color.
	    if (currentRequest.getMessage().isEmpty()) {
		messageTextView.setText(getString(R.string.request_options_message_hint));
		messageTextView.setTextColor(getResources().getColor(R.color.gray));
	    } else {
		messageTextView.setText(currentRequest.getMessage());
		messageTextView.setTextColor(getResources().getColor(R.color.end_color));
	    }
	}
    }

    // Packaging and pet options exclude each other
    private void refreshCheckboxes(int activeCheckbox) {

	// Example: with packaging checked, clicking pet unchecks packaging and stores false, then the
	// pet branch below stores the pet box's state, true. Clicking eco instead re-copies packaging
	// and pet from their boxes unchanged.
	if (activeCheckbox == R.id.RequestOptionsFragmentPet) {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPackaging);
	    checkBox.setChecked(false);
	    currentRequest.setOptionPackaging(false);
	} else {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPackaging);
	    currentRequest.setOptionPackaging(checkBox.isChecked());
	}

	// Eco and taxi six are written only when they are the clicked box; their other changes never
	// happen through this method.
	if (activeCheckbox == R.id.RequestOptionsFragmentEco) {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentEco);
	    currentRequest.setOptionEco(checkBox.isChecked());
	}

	if (activeCheckbox == R.id.RequestOptionsFragmentTaxiSix) {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentTaxiSix);
	    currentRequest.setOptionTaxiSix(checkBox.isChecked());
	}

	// Example: clicking packaging stores its state above, then unchecks pet and stores false, so
	// the two never stay set together.
	if (activeCheckbox == R.id.RequestOptionsFragmentPackaging) {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPet);
	    checkBox.setChecked(false);
	    currentRequest.setOptionPet(false);
	} else {
	    CheckBox checkBox = (CheckBox) getView().findViewById(R.id.RequestOptionsFragmentPet);
	    currentRequest.setOptionPet(checkBox.isChecked());
	}

    }
}
