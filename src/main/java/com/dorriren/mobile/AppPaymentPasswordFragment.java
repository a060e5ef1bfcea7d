/*
 * Creates or changes the user's four-character app payment password. The mode is decided from
 * hasAppPaymentPassword on the current DataModel user. With no password, the current-password row
 * is hidden and save checks only the new and repeated values before running
 * CreateAppPaymentPasswordAsynctask. Otherwise the current value is also required and
 * ChangeAppPaymentPasswordAsynctask runs. Validation copies the accepted values into fields that
 * the task constructors then read, and each task's callback hides the progress dialog and either
 * pops this screen off the parent's back stack or shows an alert.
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

import com.dorriren.mobile.asynctasks.ChangeAppPaymentPasswordAsynctask;
import com.dorriren.mobile.asynctasks.CreateAppPaymentPasswordAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

/**
 * Fragmento para crear o cambiar la clave de pago de la app
 */
public class AppPaymentPasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only by a passing validateChangePasswordData; create mode never writes it.
     */
    private String currentPassword;
    /**
     * Set only when validation passes, just before the async task is built from it.
     */
    private String newPassword;

    public AppPaymentPasswordFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }/*onCreate*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = null;
        returnView = inflater.inflate(R.layout.app_payment_password_fragment, container, false);
        eventsDefinition(returnView);
        // The row is hidden rather than removed, so AppPaymentPasswordFragmentCurrent still exists
        // for goBack to look up in create mode.
        if (!DataModel.getInstance().getUser().hasAppPaymentPassword()) {
            returnView.findViewById(R.id.AppPaymentPasswordFragmentCurrentBorder).setVisibility(View.GONE);
            returnView.findViewById(R.id.AppPaymentPasswordFragmentCurrentLinearLayout).setVisibility(View.GONE);
        }
        return(returnView);
    }/*onCreateView*/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.AppPaymentPasswordFragmentSave:
            boolean validationPassed;
            // The mode is read again at save time, so it follows the user as DataModel holds it
            // now, not as it was when the view was built.
            if(!DataModel.getInstance().getUser().hasAppPaymentPassword()){
                validationPassed = validateCreatePasswordData();
            }else{
                validationPassed = validateChangePasswordData();
            }
            if(validationPassed){
                Utils.showProgressDialog(getString(R.string.change_password_processing), getActivity());
                User user = DataModel.getInstance().getUser();
                // Checks the same flag as the validation step just above, so the values just
                // validated go to the task of the same mode.
                if(!DataModel.getInstance().getUser().hasAppPaymentPassword()){
                    new CreateAppPaymentPasswordAsynctask(this, user, newPassword).execute();
                }else{
                    new ChangeAppPaymentPasswordAsynctask(this, user, currentPassword, newPassword).execute();
                }
            }
            break;
        case R.id.AppPaymentPasswordFragmentBack:
            goBack();
            break;
        }
    }/*onClick*/

    /**
     * Pops the parent's child back stack, so this screen must be a child of a container fragment;
     * getView must not be null when this runs.
     */
    private void goBack(){
        //Oculto el teclado
        EditText editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentCurrent);
        Utils.hideKeyboard(editText, getActivity());
        //Hago el click atras
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    private boolean validateCreatePasswordData(){
        boolean success = false;
        EditText editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentNew);
        String newPw = editText.getText().toString();
        if( (newPw == null) || (newPw.isEmpty()) ){
            Utils.showAlert(getString(R.string.change_password_new_error), getActivity());
        }else if(newPw.length() != 4){
            Utils.showAlert(getString(R.string.change_password_new_length_error), getActivity());
        }else{
            editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentRepeatNew);
            String repeatPw = editText.getText().toString();
            // The repeat must match exactly, so 1234 with 1243 fails. The keyboard is hidden only
            // on success, so the user can keep typing after an alert.
            if(!newPw.equals(repeatPw)){
                Utils.showAlert(getString(R.string.change_password_repeat_new_error), getActivity());;
            }else{
                this.newPassword = newPw;
                Utils.hideKeyboard(editText, getActivity());
                success = true;
            }
        }
        return(success);
    }/*validateCreatePasswordData*/

    private boolean validateChangePasswordData(){
        boolean success = false;
        EditText editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentCurrent);
        String currentPw = editText.getText().toString();
        // The current value is checked only for being non-empty, with no length rule; the new
        // value then gets the same checks as in create mode.
        if( (currentPw == null) || (currentPw.isEmpty()) ){
            Utils.showAlert(getString(R.string.change_app_payment_password_current_not_empty), getActivity());;
        }else{
            editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentNew);
            String newPw = editText.getText().toString();
            if( (newPw == null) || (newPw.isEmpty()) ){
                Utils.showAlert(getString(R.string.change_password_new_error), getActivity());
            }else if(newPw.length() != 4){
                Utils.showAlert(getString(R.string.change_password_new_length_error), getActivity());
            }else{
                editText = (EditText)getView().findViewById(R.id.AppPaymentPasswordFragmentRepeatNew);
                String repeatPw = editText.getText().toString();
                if(!newPw.equals(repeatPw)){
                    Utils.showAlert(getString(R.string.change_password_repeat_new_error), getActivity());;
                }else{
                    this.newPassword = newPw;
                    this.currentPassword = currentPw;
                    Utils.hideKeyboard(editText, getActivity());
                    success = true;
                }
            }
        }
        return(success);
    }/*validateChangePasswordData*/

    private void eventsDefinition(View returnView){
        LinearLayout linearLayout = (LinearLayout) returnView.findViewById(R.id.AppPaymentPasswordFragmentBack);
        linearLayout.setOnClickListener(this);
        TextView textView = (TextView) returnView.findViewById(R.id.AppPaymentPasswordFragmentSave);
        textView.setOnClickListener(this);
    }/*eventsDefinition*/

    /**
     * On success the screen closes through goBack. On failure it stays open with the typed values
     * kept, showing the result's message, or the general error when that message is null or empty.
     */
    public void changeAppPaymentPasswordDone(Result result){
        Utils.hideProgressDialog();
        if(result.isSuccess()){
            goBack();
        }else{
            if( (result.getErrorMessage() == null) || (result.getErrorMessage().isEmpty()) ) {
                Utils.showAlert(getString(R.string.general_error), getActivity());
            }else{
                Utils.showAlert(result.getErrorMessage(), getActivity());
            }
        }
    }/*changeAppPaymentPasswordDone*/

    /**
     * Same handling as changeAppPaymentPasswordDone, for the create call.
     */
    public void createAppPaymentPasswordDone(Result result){
        Utils.hideProgressDialog();
        if(result.isSuccess()){
            goBack();
        }else{
            if( (result.getErrorMessage() == null) || (result.getErrorMessage().isEmpty()) ) {
                Utils.showAlert(getString(R.string.general_error), getActivity());
            }else{
                Utils.showAlert(result.getErrorMessage(), getActivity());
            }
        }
    }/*createAppPaymentPasswordDone*/

}/*AppPaymentPasswordFragment*/
