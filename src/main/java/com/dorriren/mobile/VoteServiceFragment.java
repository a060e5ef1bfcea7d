/*
 * Lets the user rate the driver and the vehicle, and submit the vote. The widgets write straight
 * into the VoteServiceRequest shared through DataModel, and onResume copies that request back into
 * the widgets, so a comment entered on the comment screen appears on return. Accept validates both
 * ratings, shows a progress dialog and runs VoteServiceAsynctask, which reports back through
 * voteServiceDone.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.VoteServiceAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.VoteServiceRequest;
import com.dorriren.mobile.utils.Utils;

/**
 * Vote the service quality
 *
 * @see Fragment
 * @see View.OnClickListener
 * @see RatingBar.OnRatingBarChangeListener
 */
public class VoteServiceFragment extends Fragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    /**
     * Model with all the information about the service
     */
    private VoteServiceRequest voteServiceRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Also called directly by the container fragment when this fragment comes back to the top
        // of the back stack.
        loadVoteServiceRequestData();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        view = inflater.inflate(R.layout.vote_service_fragment, container, false);
        eventsDefinition(view);
        // Assigned before any onResume, since the rating listeners and loadVoteServiceRequestData
        // both dereference it.
        voteServiceRequest = DataModel.getInstance().getCurrentVoteServiceRequest();

        return view;
    }

    /**
     * Event definition
     *
     * @param view View with all the fragment widgets
     */
    private void eventsDefinition(View view) {

        LinearLayout back = (LinearLayout) view.findViewById(R.id.VoteServiceFragmentBack);
        back.setOnClickListener(this);

        LinearLayout message = (LinearLayout) view.findViewById(R.id.VoteServiceFragmentMessage);
        message.setOnClickListener(this);

        Button accept = (Button) view.findViewById(R.id.VoteServiceFragmentAccept);
        accept.setOnClickListener(this);

        RatingBar rateTaxi = (RatingBar) view.findViewById(R.id.VoteServiceFragmentRateTaxi);
        rateTaxi.setOnRatingBarChangeListener(this);

        RatingBar rateVehicle = (RatingBar) view.findViewById(R.id.VoteServiceFragmentRateVehicle);
        rateVehicle.setOnRatingBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.VoteServiceFragmentBack:
                ((MainActivity) getActivity()).goBack();
                break;

            case R.id.VoteServiceFragmentMessage:
                ((VoteServiceContainerFragment) getParentFragment()).openCustomReasonFragment();
                break;

            case R.id.VoteServiceFragmentAccept:
                if (validateVoteServiceData()) {
                    Utils.showProgressDialog(getString(R.string.vote_service_processing), getActivity());
                    // This fragment is passed so that the task can call voteServiceDone with its
                    // Result.
                    new VoteServiceAsynctask(this).execute(voteServiceRequest);
                }
                break;
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        switch (ratingBar.getId()) {
            case R.id.VoteServiceFragmentRateTaxi:
                // The float rating is truncated, so 3.5 is stored as 3.
                voteServiceRequest.setRatingDriver((int) rating);
                break;

            case R.id.VoteServiceFragmentRateVehicle:
                voteServiceRequest.setRatingVehicle((int) rating);
                break;
        }
    }

    /**
     * Validate service vote data
     */
    private boolean validateVoteServiceData() {
        // Zero means not rated, so both ratings must be at least 1 before the vote is sent.
        if ((voteServiceRequest.getRatingDriver() != 0) && (voteServiceRequest.getRatingVehicle() != 0))
            return true;
        else {
            Utils.showAlert(getString(R.string.vote_service_error), getActivity());
            return false;
        }
    }

    /**
     * Load service vote info
     */
    private void loadVoteServiceRequestData() {
        // Skips the update while there is no view, since the container can call onResume directly.
        if (getView() != null) {
            RatingBar rateTaxi = (RatingBar) getView().findViewById(R.id.VoteServiceFragmentRateTaxi);
            // setRating reports through onRatingChanged with fromUser false, which writes the same
            // value back into the request.
            rateTaxi.setRating(voteServiceRequest.getRatingDriver());

            RatingBar rateVehicle = (RatingBar) getView().findViewById(R.id.VoteServiceFragmentRateVehicle);
            rateVehicle.setRating(voteServiceRequest.getRatingVehicle());

            TextView messageValue = (TextView) getView().findViewById(R.id.VoteServiceFragmentMessageValue);
            // An empty message shows the placeholder text in gray; getMessage must not return null
            // here.
            if (voteServiceRequest.getMessage().isEmpty()) {
                messageValue.setText(getString(R.string.vote_service_comments));
                messageValue.setTextColor(getResources().getColor(R.color.gray));
            } else {
                messageValue.setText(voteServiceRequest.getMessage());
                messageValue.setTextColor(getResources().getColor(R.color.end_color));
            }
        }
    }

    /**
     * Close fragment to vote for a service
     *
     * @param result WebService answer after voting the service
     */
    public void voteServiceDone(Result result) {
        // The dialog is hidden on every outcome; a non-empty server message is shown in preference
        // to the general error text.
        Utils.hideProgressDialog();
        if (result.isSuccess())
            ((VoteServiceContainerFragment) getParentFragment()).voteServiceDone();
        else if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty())
            Utils.showAlert(result.getErrorMessage(), getActivity());
        else
            Utils.showAlert(getString(R.string.general_error), getActivity());
    }

}
