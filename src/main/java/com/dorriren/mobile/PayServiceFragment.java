/*
 * Shows a payment summary for the shared current pay request and lets the user pick a tip, cancel,
 * or accept. Accepting swaps the summary for a four-box password entry. One hidden EditText takes
 * every keystroke, and a TextWatcher copies each character into the visible box for its position;
 * the fourth character stores the whole text as the password and starts the payment task. The
 * request object comes from DataModel when the view is built, and tip clicks and the password
 * entry change it. The payment and cancel tasks report back through payServiceDone or
 * cancelPayByAppDone, which close the progress dialog and notify the parent container on success.
 */
package com.dorriren.mobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.CancelPayByAppAsynctask;
import com.dorriren.mobile.asynctasks.PayServiceAsynctask;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.PayServiceRequest;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.utils.Utils;

import java.util.Locale;

public class PayServiceFragment extends Fragment implements View.OnClickListener {

   /**
    * Shared request fetched from DataModel in onCreateView; the tip and password are written into
    * it before it is handed to the payment task.
    */
   private PayServiceRequest payServiceRequest;
   /**
    * Order matches tipForId: the first button is 5%, the second 10% and the third 15%.
    */
   private int[] tipButtonIds = { R.id.PayServiceFragmentTip1, R.id.PayServiceFragmentTip2, R.id.PayServiceFragmentTip3 };
   /**
    * Visible password boxes, one per character; clicking any of them only refocuses the hidden
    * field that actually receives input.
    */
   private int[] passwordEditTextIds = {R.id.password_first_character, R.id.password_second_character, R.id.password_third_character, R.id.password_fourth_character};

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onResume() {
      loadPayServiceRequestData();
      super.onResume();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = null;

      v = inflater.inflate(R.layout.pay_service_fragment, container, false);

      eventsDefinition(v);

      // Fetched before updateView, which reads the amount, tip and total from it.
      payServiceRequest = DataModel.getInstance().getCurrentPayServiceRequest();

      updateView(v);

      return v;
   }

   private void eventsDefinition(View v) {

      for(int buttonId : tipButtonIds)
         v.findViewById(buttonId).setOnClickListener(this);

      for(int editTextId : passwordEditTextIds)
          v.findViewById(editTextId).setOnClickListener(this);

      v.findViewById(R.id.PayServiceFragmentBack).setOnClickListener(this);

      Button cancelButton = (Button) v.findViewById(R.id.PayServiceFragmentCancel);
      cancelButton.setOnClickListener(this);

      Button acceptButton = (Button) v.findViewById(R.id.PayServiceFragmentAccept);
      acceptButton.setOnClickListener(this);

      EditText passwordHiddenEditText = (EditText) v.findViewById(R.id.password_hidden_edittext);
      // The watcher gets the root view so it can find the visible boxes by id.
      passwordHiddenEditText.addTextChangedListener(new KuikTextWatcher(v));
   }

   private void requestFocusOfEditText(final EditText editText)
   {
      editText.requestFocus();
      // requestFocus runs at once, while showing the soft keyboard is deferred by 200 ms through a
      // Handler on the calling thread's looper.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              // The screen may have been left within those 200 ms.
              if (getActivity() == null) return;
              InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                      .getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
              inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          }
      }, 200);
   }

   /**
    * true shows Back and the password panel, hides the payment panel and focuses the hidden field
    * with the keyboard; false reverses this, clearing focus and hiding the keyboard through the
    * hidden field's window token.
    */
   private void askForPassword(boolean askForPassword)
   {
      if(askForPassword)
      {
         getView().findViewById(R.id.PayServiceFragmentBack).setVisibility(View.VISIBLE);
         getView().findViewById(R.id.pay_service_password_container).setVisibility(View.VISIBLE);
         getView().findViewById(R.id.pay_service_payment_container).setVisibility(View.GONE);
         requestFocusOfEditText((EditText) getView().findViewById(R.id.password_hidden_edittext));
      }
      else
      {
         getView().findViewById(R.id.PayServiceFragmentBack).setVisibility(View.GONE);
         getView().findViewById(R.id.pay_service_password_container).setVisibility(View.GONE);
         getView().findViewById(R.id.pay_service_payment_container).setVisibility(View.VISIBLE);

          View passwordEditText = getView().findViewById(R.id.password_hidden_edittext);
          passwordEditText.clearFocus();
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

      }

   }

   private void loadPayServiceRequestData() {

      if (getView() == null) {
         return;
      }
   }

   /**
    * Linear scan of tipButtonIds; any id not in the array gives false.
    */
   private boolean isTipButton(View v) {

      boolean isTipButton = false;

      for(int id : tipButtonIds) {
         if(id == v.getId()) {
            isTipButton = true;
            break;
         }
      }

      return isTipButton;
   }

   /**
    * Maps a tip button id to a fraction of the amount; any other id yields 0.
    */
   private float tipForId(int id) {

      float tip = 0;

      switch (id) {
      case R.id.PayServiceFragmentTip1:
         tip = 0.05f;
         break;

      case R.id.PayServiceFragmentTip2:
         tip = 0.1f;
         break;

      case R.id.PayServiceFragmentTip3:
         tip = 0.15f;
         break;
      }
      return tip;
   }

   /**
    * Redraws the amounts with two decimals in the device locale, so 2.5 appears as 2.50 or 2,50.
    * The tip shown is the fraction times the amount, e.g. amount 20 with tip 0.1 gives 2.00 €; the
    * total is shown as the request reports it.
    */
   private void updateView(View v) {

      TextView amountValueView = (TextView) v.findViewById(R.id.PayServiceFragmentAmountValue);
      amountValueView.setText(String.format(Locale.getDefault(), "%.2f", payServiceRequest.getAmount()) + " €");

      TextView tipValueView = (TextView) v.findViewById(R.id.PayServiceFragmentTipValue);

      float tipAmount = payServiceRequest.getTip() * payServiceRequest.getAmount();
      String tipAmountString = String.format(Locale.getDefault(), "%.2f", tipAmount);
      tipValueView.setText(tipAmountString + " €");

      TextView totalAmountValueView = (TextView) v.findViewById(R.id.PayServiceFragmentTotalAmountValue);
      totalAmountValueView.setText(String.format(Locale.getDefault(), "%.2f", payServiceRequest.getTotalAmount()) + " €");

      TextView promoCodeView = (TextView) v.findViewById(R.id.PayServiceFragmentPromoCode);
      // A zero discount hides the promo line; otherwise the discount is inserted into the
      // pay_service_promo_code string.
      float discount = DataModel.getInstance().getUser().getDiscount();

      if (discount == 0)
         promoCodeView.setVisibility(View.GONE);
      else
      {
         promoCodeView.setText(getString(R.string.pay_service_promo_code, discount));
         promoCodeView.setVisibility(View.VISIBLE);
      }

   }

   @SuppressLint("InlinedApi")
   public void askUserToConfirmPayment() {

      askForPassword(true);
   }

   @Override
   public void onClick(View v) {

      switch (v.getId()) {

      case R.id.PayServiceFragmentBack:
         // No break follows, so Back also runs the default branch, which finds no tip button and
         // redraws the summary.
         askForPassword(false);

      default:

         // Clicking a selected tip sets the tip to 0, otherwise to that button's fraction; every
         // other tip button is unselected and recoloured, and updateView then shows the new tip.
         if (isTipButton(v)) {

            for (int id : tipButtonIds) {
               if (v.getId() == id) {
                  if (v.isSelected())
                     payServiceRequest.setTip(0);
                  else
                     payServiceRequest.setTip(tipForId(id));
               } else {
                  // Unselect button
                  Button button = (Button) getView().findViewById(id);
                  button.setSelected(false);
                  button.setTextColor(getResources().getColor(R.color.end_color));
               }
            }
         }

         updateView(getView());
         break;

      case R.id.password_first_character:
      case R.id.password_second_character:
      case R.id.password_third_character:
      case R.id.password_fourth_character:

         // Tapping any visible box focuses the hidden field so that typing goes there.
         requestFocusOfEditText((EditText) getView().findViewById(R.id.password_hidden_edittext));
         break;

      case R.id.PayServiceFragmentAccept:
         askUserToConfirmPayment();
         break;

      case R.id.PayServiceFragmentCancel:

         cancelPayByApp();
         break;
      }
   }

   private void cancelPayByApp() {

      // Progress dialog stays up until cancelPayByAppDone closes it; the cancel is sent by the
      // request's service id.
      Utils.showProgressDialog(getString(R.string.pay_service_cancelling), getActivity());
      new CancelPayByAppAsynctask(this, payServiceRequest.getService().getId()).execute();
   }

   private void startPayment() {

      Utils.showProgressDialog(getString(R.string.pay_service_processing), getActivity());

      // The task receives the request carrying the chosen tip and the entered password; its result
      // arrives in payServiceDone.
      new PayServiceAsynctask(this).execute(payServiceRequest);
   }

   /**
    * Success shows the completed alert and tells the parent PayServiceContainerFragment; failure
    * shows the server's message if it is non-empty, else a general error.
    */
   public void payServiceDone(Result result) {

      Utils.hideProgressDialog();

      if (result.isSuccess()) {
         Utils.showAlert(getString(R.string.pay_service_completed), getActivity());

         ((PayServiceContainerFragment) getParentFragment()).payServiceDone();

      } else {
         if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
            Utils.showAlert(result.getErrorMessage(), getActivity());
         } else {
            Utils.showAlert(getString(R.string.general_error), getActivity());
         }
      }
   }

   /**
    * Mirrors payServiceDone with the cancelled text; on success it also calls the parent's
    * payServiceDone, so a cancel and a payment end the screen the same way.
    */
   public void cancelPayByAppDone(Result result) {

      Utils.hideProgressDialog();

      if (result.isSuccess()) {

         Utils.showAlert(getString(R.string.pay_service_cancelled), getActivity());

         ((PayServiceContainerFragment) getParentFragment()).payServiceDone();

      } else {
         if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
            Utils.showAlert(result.getErrorMessage(), getActivity());

         } else {
            Utils.showAlert(getString(R.string.general_error), getActivity());
         }
      }
   }

   /**
    * Mirrors the hidden password field into the four visible boxes by character position.
    */
   private class KuikTextWatcher implements TextWatcher
   {
      /**
       * Number of characters about to be replaced, saved in beforeTextChanged so onTextChanged can
       * tell a deletion from an insertion.
       */
      int countBefore;
      private View parent;

      private KuikTextWatcher(View parent)
      {
         this.parent = parent;
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         this.countBefore = count;
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

         int updatingId = 0;

         // start is the index of the changed character; positions 0 to 3 pick the box.
         if(start == 0)
            updatingId = R.id.password_first_character;
         else if(start == 1)
            updatingId = R.id.password_second_character;
         else if(start == 2)
            updatingId = R.id.password_third_character;
         else if(start == 3)
            updatingId = R.id.password_fourth_character;

         EditText updatingEditText = (EditText) parent.findViewById(updatingId);

         // Deleting the third character gives count 1 in beforeTextChanged and count 0 here, so
         // the third box is cleared and nothing more happens; a change that replaces nothing with
         // nothing also clears.
         if(count < countBefore || (countBefore == 0 && count == 0)) {
            updatingEditText.setText("");
            return;
         }
         else{
            // Typing 7 as the third character gives start 2 and count 1, so the third box shows 7.
            updatingEditText.setText(s.subSequence(start, start + count));
         }

         // The fourth character completes the entry: the full hidden text becomes the password and
         // payment starts.
         if(start == 3)
         {
            payServiceRequest.setPassword(((EditText) parent.findViewById(R.id.password_hidden_edittext)).getText().toString());
            startPayment();
         }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
   }
}
