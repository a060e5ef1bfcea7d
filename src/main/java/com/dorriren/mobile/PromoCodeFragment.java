/*
 * Lets the user enter a promo code and, after a non-empty check, sends it to
 * ValidatePromoCodeAsynctask while a progress dialog is shown. The result comes back through
 * validatePromoCodeDone, which on success shows the user's discount and its expiry from DataModel
 * and otherwise shows an alert. Back hides the keyboard and returns through MainActivity.
 */
package com.dorriren.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.ValidatePromoCodeAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

public class PromoCodeFragment extends Fragment implements View.OnClickListener {

   /**
    * Last code that passed validation; it is the code the task sends.
    */
   private String value;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = null;

      v = inflater.inflate(R.layout.promo_code_fragment, container, false);

      eventsDefinition(v);

      return v;
   }

   @Override
   public void onClick(View v) {

      switch (v.getId()) {

      case R.id.PromoCodeFragmentValidate:

         // An empty field shows an alert and sends nothing.
         if (validatePromoCodeData()) {

            Utils.showProgressDialog(getString(R.string.promo_code_validating), getActivity());
            new ValidatePromoCodeAsynctask(this, value).execute();
         }

         break;

      case R.id.PromoCodeFragmentBack:

         EditText valueEditText = (EditText) getView().findViewById(R.id.PromoCodeFragmentValue);
         Utils.hideKeyboard(valueEditText, getActivity());

         MainActivity activiy = (MainActivity) getActivity();
         activiy.goBack();

         break;
      }
   }

   private void eventsDefinition(View v) {

      Button validateButton = (Button) v.findViewById(R.id.PromoCodeFragmentValidate);
      validateButton.setOnClickListener(this);

      LinearLayout backLayout = (LinearLayout) v.findViewById(R.id.PromoCodeFragmentBack);
      backLayout.setOnClickListener(this);
   }

   private boolean validatePromoCodeData() {

      boolean valid = true;

      EditText valueEditText = (EditText) getView().findViewById(R.id.PromoCodeFragmentValue);
      // This local shadows the field until it is stored below.
      String value = valueEditText.getText().toString();

      if (value == null || value.isEmpty()) {
         valid = false;
         Utils.showAlert(getString(R.string.promo_code_input_error), getActivity());
      } else {
         this.value = value;
         Utils.hideKeyboard(valueEditText, getActivity());
      }

      return valid;
   }

   public void validatePromoCodeDone(Result result) {

      Utils.hideProgressDialog();

      // On success the discount and expiry text are read from the shared user at this moment and
      // filled into the promo_code_amount string.
      if (result.isSuccess()) {

         TextView infoView = (TextView) getView().findViewById(R.id.PromoCodeFragmentInfo);
         infoView.setVisibility(View.VISIBLE);
         infoView.setText(getString(R.string.promo_code_amount, DataModel.getInstance().getUser().getDiscount(), DataModel.getInstance().getUser().getDiscountExpirationString()));

      } else {
         // Shows the server message if it is non-empty, else a general error.
         if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
            Utils.showAlert(result.getErrorMessage(), getActivity());

         } else {
            Utils.showAlert(getString(R.string.general_error), getActivity());
         }
      }
   }
}
