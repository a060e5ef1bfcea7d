/*
 * Edits the business account number, user and password in one of two modes set by the
 * SHOW_ALL_FIELDS argument. With false, as used from the account menu, the route row is hidden,
 * nothing is required, and save sends the three values with the current user through
 * UpdateUserAsynctask, reporting to AccountContainerFragment. With true, the request layout is
 * used, the password is required, the four values including route are copied into DataModel's
 * current request, and save runs RequestServiceAsynctask, reporting to RequestContainerFragment.
 * In both modes onResume refills number, user and password from the stored user.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.RequestServiceAsynctask;
import com.dorriren.mobile.asynctasks.RequestServiceAsynctaskParent;
import com.dorriren.mobile.asynctasks.UpdateUserAsynctask;
import com.dorriren.mobile.asynctasks.UpdateUserAsynctaskParent;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Request;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

/**
 * Fragmento para administrar y ver los datos de la cuenta de empresa
 */
public class BusinessAccountFragment extends Fragment implements View.OnClickListener, UpdateUserAsynctaskParent, RequestServiceAsynctaskParent {

    /**
     * Bundle key for the mode flag; a missing key reads as false, which is the account mode.
     */
    public static final String SHOW_ALL_FIELDS = "show_all_fields";
    private boolean showAllFields;
    /**
     * These three are read from the fields only just before UpdateUserAsynctask is built; request
     * mode never sets them.
     */
    private String businessAccountNumber;
    private String businessAccountUser;
    private String businessAccountPassword;
    /**
     * Taken from DataModel in onCreateView; request mode writes the typed values into this object
     * in place.
     */
    private Request currentRequest;

    public BusinessAccountFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A fragment restored by the framework gets its arguments back without setArguments.
      if (getArguments() != null) showAllFields = getArguments().getBoolean(SHOW_ALL_FIELDS);
    }/*onCreate*/

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must not be null here, since getBoolean is called on it directly;
        // AccountContainerFragment always passes a bundle.
        showAllFields = args.getBoolean(SHOW_ALL_FIELDS);
    }

    @Override
    public void onResume() {
        // Each resume, including the ones the container triggers by hand, puts the stored user's
        // number, user and password back into the fields; the route field is left as it is.
        loadUserData();
        super.onResume();
    }/*onResume*/

    @Override
    public void onDestroyView() {
        // Copied before super.onDestroyView while getView still returns the view, so request mode
        // keeps the typed values in currentRequest after the screen goes away.
        setBusinessAccountDataInCurrentRequest();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = null;
        // The mode must be known before inflation. It comes from setArguments or onCreate, and
        // both run before onCreateView.
        if(showAllFields){
            returnView = inflater.inflate(R.layout.request_business_account_fragment, container, false);
        }else{
            returnView = inflater.inflate(R.layout.business_account_fragment, container, false);
        }
        eventsDefinition(returnView);
        currentRequest = DataModel.getInstance().getCurrentRequest();
        return(returnView);
    }/*onCreateView*/

    private void setBusinessAccountDataInCurrentRequest(){
        if(showAllFields){
            // All four values are copied as typed, empty ones included; only the save path checks
            // the password.
            currentRequest.setBusinessAccountNumber(fieldText(R.id.BusinessAccountFragmentNumber));
            currentRequest.setBusinessAccountUser(fieldText(R.id.BusinessAccountFragmentUser));
            currentRequest.setBusinessAccountRoute(fieldText(R.id.BusinessAccountFragmentRoute));
            currentRequest.setBusinessAccountPassword(fieldText(R.id.BusinessAccountFragmentPassword));
        }
    }/*setBusinessAccountDataInCurrentRequest*/

    private void eventsDefinition(View returnView){
        LinearLayout linearLayout = (LinearLayout) returnView.findViewById(R.id.BusinessAccountFragmentBack);
        linearLayout.setOnClickListener(this);
        TextView textView = (TextView) returnView.findViewById(R.id.BusinessAccountFragmentSave);
        textView.setOnClickListener(this);
        //Pongo Visibilidad
        if(!showAllFields){
            // Account mode has no route, so its row and its border line are hidden. Each id must
            // exist in the inflated layout, or findViewById returns null and setVisibility fails.
            int[] hideViewIds = {R.id.BusinessAccountFragmentRouteLayout, R.id.BusinessAccountFragmentRouteBorder};
            //Ciclo por cada uno de estos listado
            for(int viewId: hideViewIds){
                View view = returnView.findViewById(viewId);
                view.setVisibility(View.GONE);
            }
        }
    }/*eventsDefinition*/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.BusinessAccountFragmentSave:
            if(validateBusinessAccountData()){
                // In account mode validation always passes, so empty fields are sent as empty
                // strings.
                if(!showAllFields){
                    Utils.showProgressDialog(getString(R.string.change_password_processing), getActivity());
                    User user = DataModel.getInstance().getUser();
                    businessAccountNumber = fieldText(R.id.BusinessAccountFragmentNumber);
                    businessAccountUser = fieldText(R.id.BusinessAccountFragmentUser);
                    businessAccountPassword = fieldText(R.id.BusinessAccountFragmentPassword);
                    new UpdateUserAsynctask(this, user, businessAccountNumber, businessAccountUser, businessAccountPassword).execute();
                }else{
                    // The fields are copied first, so the request sent carries what is on screen
                    // now.
                    setBusinessAccountDataInCurrentRequest();
                    Utils.showProgressDialog(getString(R.string.request_processing), getActivity());
                    new RequestServiceAsynctask(this, currentRequest).execute();
                }
            }
            break;
        case R.id.BusinessAccountFragmentBack:
            // Back pops one entry from the parent's child back stack without saving; in request
            // mode the removal still runs onDestroyView, which copies the fields into the request.
            this.getParentFragment().getChildFragmentManager().popBackStack();
            break;
        }
    }/*onClick*/

    private void loadUserData(){
        EditText editText = (EditText)getView().findViewById(R.id.BusinessAccountFragmentNumber);
        editText.setText(DataModel.getInstance().getUser().getBusinessAccountNumber());
        editText = (EditText)getView().findViewById(R.id.BusinessAccountFragmentUser);
        editText.setText(DataModel.getInstance().getUser().getBusinessAccountUser());
        editText = (EditText)getView().findViewById(R.id.BusinessAccountFragmentPassword);
        editText.setText(DataModel.getInstance().getUser().getBusinessAccountPassword());
    }/*loadUserData*/

    /**
     * Shows the shared required-field alert as a side effect, so each call that finds an empty
     * field shows one alert.
     */
    private boolean fieldHasError(int fieldId){
        boolean hasError;
        String text = fieldText(fieldId);
        if( (text == null) || (text.isEmpty()) ){
            Utils.showAlert(getString(R.string.business_account_error_fields_required), getActivity());
            hasError = true;
        }else{
            hasError = false;
        }
        return(hasError);
    }/*fieldHasError*/

    private String fieldText(int fieldId){
        EditText editText = (EditText)getView().findViewById(fieldId);
        // toString of the field's text does not return null, so callers get an empty string for an
        // empty field.
        return(editText.getText().toString());
    }/*fieldText*/

    public boolean validateBusinessAccountData(){
        boolean success = true;
        // success starts true, and only request mode can turn it false.
        if(showAllFields){
            //Solo la clave es obligatoria
            success = success && !fieldHasError(R.id.BusinessAccountFragmentPassword);
        }
        return(success);
    }/*validateBusinessAccountData*/

    @Override
    public void updateUserDone(Result result){
        Utils.hideProgressDialog();
        if(result.isSuccess()){
            ((AccountContainerFragment)getParentFragment()).updateUserDone();
        }else{
            if( (result.getErrorMessage() == null) || (result.getErrorMessage().isEmpty()) ) {
                Utils.showAlert(getString(R.string.general_error), getActivity());
            }else{
                Utils.showAlert(result.getErrorMessage(), getActivity());
            }
        }
    }/*updateUserDone*/

    @Override
    public void requestServiceDone(Result result) {
        //Dejo de mostrar el ProgressDialog
        Utils.hideProgressDialog();
        if(result.isSuccess()){
            ((RequestContainerFragment)getParentFragment()).requestServiceDone(false);
        }else{
            if( (result.getErrorMessage() == null) || (result.getErrorMessage().isEmpty()) ) {
                Utils.showAlert(getString(R.string.general_error), getActivity());
            }else{
                Utils.showAlert(result.getErrorMessage(), getActivity());
            }
        }
    }/*requestServiceDone*/

}/*BusinessAccountFragment*/
