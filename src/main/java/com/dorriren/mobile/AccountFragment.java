/*
 * Shows the account menu: the user's phone and email plus one row per account option. Each row
 * click is handed to the parent AccountContainerFragment, which pushes the matching screen. The
 * exceptions are back, which goes to MainActivity, and close session, which runs LogoutAsynctask
 * behind a progress dialog and reports through logoutDone. The phone and email are re-read from
 * DataModel on every onResume, including the direct calls the container makes when its back stack
 * changes.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.LogoutAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

/**
 * Fragmento que guarda todas las alternativas de Cuenta
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

    public AccountFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }/*onCreate*/

    @Override
    public void onResume() {
        // Fields are filled before super.onResume; loadUserData checks getView itself, so a call
        // made while there is no view does nothing.
        loadUserData();
        super.onResume();
    }/*onResume*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = null;
        returnView = inflater.inflate(R.layout.account_fragment, container, false);
        eventsDefinition(returnView);
        return(returnView);
    }/*onCreateView*/

    @Override
    public void onClick(View v) {
        // Most branches cast the parent fragment, so this fragment must be hosted as a child of
        // AccountContainerFragment. An id not listed here matches no case and does nothing.
        switch (v.getId()) {
        case R.id.AccountFragmentProfile:
            ((AccountContainerFragment)getParentFragment()).openProfileFragment();
            break;
        case R.id.AccountFragmentPay:
            ((AccountContainerFragment)getParentFragment()).openPayFragment();
            break;
        case R.id.AccountFragmentBusiness:
            ((AccountContainerFragment)getParentFragment()).openBusinessFragment();
            break;
        case R.id.AccountFragmentPromoCode:
            ((AccountContainerFragment)getParentFragment()).openPromoCodeFragment();
            break;
        case R.id.AccountFragmentFAQ:
            ((AccountContainerFragment)getParentFragment()).openFAQFragment();
            break;
        case R.id.AccountFragmentConditions:
            ((AccountContainerFragment)getParentFragment()).openConditionsFragment();
            break;
        case R.id.AccountFragmentTutorial:
            ((AccountContainerFragment)getParentFragment()).openTutorialFragment();
            break;
        case R.id.AccountFragmentCloseSession:
            //Debo cerrar la sesion
            Utils.showProgressDialog(getString(R.string.account_close_processing), getActivity());
            // The dialog stays up until the task calls logoutDone, which hides it.
            new LogoutAsynctask(this).execute();
            break;
        case R.id.AccountFragmentBack:
            ((MainActivity)getActivity()).goBack();
            break;
        }
    }/*onClick*/

    private void eventsDefinition(View returnView){
        // Each id must exist in account_fragment as a LinearLayout, or the cast or the
        // setOnClickListener call fails while the view is built.
        LinearLayout linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentProfile);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentCloseSession);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentPay);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentBusiness);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentPromoCode);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentFAQ);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentConditions);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentTutorial);
        linearLayout.setOnClickListener(this);
        linearLayout = (LinearLayout) returnView.findViewById(R.id.AccountFragmentBack);
        linearLayout.setOnClickListener(this);
    }/*eventsDefinition*/

    private void loadUserData(){
        if(getView() != null){
            User user = DataModel.getInstance().getUser();
            // A null user leaves the phone and email views as the layout set them.
            if(user != null){
                TextView textView = (TextView)getView().findViewById(R.id.AccountFragmentPhone);
                textView.setText(user.getPhone());
                textView = (TextView)getView().findViewById(R.id.AccountFragmentEmail);
                textView.setText(user.getEmail());
            }
        }
    }/*loadUserData*/

    /**
     * Hides the dialog and hands off to the container in both outcomes; the success flag does not
     * change the path taken.
     */
    public void logoutDone(boolean success){
        Utils.hideProgressDialog();
        ((AccountContainerFragment)getParentFragment()).logoutDone();
    }/*logoutDone*/

}/*AccountFragment*/
