/*
 * Collects a username, phone, phone prefix, email and password, validates them in that order, and
 * sends a new User to RegisterUserAsynctask. The values are copied into fields only when every
 * check passes. Those fields then build the User and, after a successful registration, supply the
 * email passed to the parent LoginContainerFragment through registerUserDone. Back hides the
 * keyboard and returns through MainActivity.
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

import com.dorriren.mobile.asynctasks.RegisterUserAsynctask;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;

public class RegisterFragment extends Fragment implements View.OnClickListener {

   /**
    * Filled only by a fully successful validateRegisterData; before that they hold the previous
    * valid values or null.
    */
   private String username;
   private String phone;
   private String phonePrefix;
   private String email;
   private String password;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = null;

      v = inflater.inflate(R.layout.register_fragment, container, false);

      eventsDefinition(v);

      if (v != null) {
         EditText phonePrefixEditText = (EditText) v.findViewById(R.id.RegisterFragmentPhonePrefix);
         // The prefix field starts as 34, and the user can change it.
         phonePrefixEditText.setText("34");
      }

      return v;
   }

   @Override
   public void onClick(View v) {

      switch (v.getId()) {

      case R.id.RegisterFragmentAccept:

         if (validateRegisterData()) {

            // Built from the fields that validation has just set.
            User user = new User();

            user.setName(username);
            user.setPhone(phone);
            user.setPhonePrefix(phonePrefix);
            user.setEmail(email);
            user.setPassword(password);

            Utils.showProgressDialog(getString(R.string.register_processing), getActivity());
            new RegisterUserAsynctask(this, user).execute();
         }

         break;

      case R.id.RegisterFragmentBack:

         EditText usernameEditText = (EditText) getView().findViewById(R.id.RegisterFragmentUsername);
         Utils.hideKeyboard(usernameEditText, getActivity());

         MainActivity activiy = (MainActivity) getActivity();
         activiy.goBack();

         break;
      }
   }

   private void eventsDefinition(View v) {

      Button acceptButton = (Button) v.findViewById(R.id.RegisterFragmentAccept);
      acceptButton.setOnClickListener(this);

      LinearLayout backLayout = (LinearLayout) v.findViewById(R.id.RegisterFragmentBack);
      backLayout.setOnClickListener(this);
   }

   /**
    * The nested checks stop at the first failure, so one alert names it: empty username, empty or
    * Utils.validatePhone-rejected phone, empty prefix, empty or invalid email, empty password, or
    * a repeat that differs. For example, a valid username with an empty phone shows only the phone
    * error.
    */
   private boolean validateRegisterData() {

      boolean valid = true;

      EditText usernameEditText = (EditText) getView().findViewById(R.id.RegisterFragmentUsername);
      String username = usernameEditText.getText().toString();

      if (username == null || username.isEmpty()) {

         valid = false;
         Utils.showAlert(getString(R.string.register_username_error), getActivity());
      } else {

         EditText phoneEditText = (EditText) getView().findViewById(R.id.RegisterFragmentPhone);
         String phone = phoneEditText.getText().toString();

         if (phone == null || phone.isEmpty() || !Utils.validatePhone(phone)) {

            valid = false;
            Utils.showAlert(getString(R.string.register_phone_error), getActivity());
         } else {

            EditText phonePrefixEditText = (EditText) getView().findViewById(R.id.RegisterFragmentPhonePrefix);
            String phonePrefix = phonePrefixEditText.getText().toString();

            if (phonePrefix == null || phonePrefix.isEmpty()) {

               valid = false;
               Utils.showAlert(getString(R.string.register_phone_prefix_error), getActivity());
            } else {

               EditText emailEditText = (EditText) getView().findViewById(R.id.RegisterFragmentEmail);
               String email = emailEditText.getText().toString();

               if (email == null || email.isEmpty() || !Utils.validateEmail(email)) {

                  valid = false;
                  Utils.showAlert(getString(R.string.register_email_error), getActivity());
               } else {

                  EditText passwordEditText = (EditText) getView().findViewById(R.id.RegisterFragmentPassword);
                  String password = passwordEditText.getText().toString();

                  if (password == null || password.isEmpty()) {

                     valid = false;
                     Utils.showAlert(getString(R.string.register_password_error), getActivity());
                  } else {

                     EditText repeatPasswordEditText = (EditText) getView().findViewById(R.id.RegisterFragmentRepeatPassword);
                     String repeatPassword = repeatPasswordEditText.getText().toString();

                     // Exact String comparison, so case and spaces count.
                     if (!password.equals(repeatPassword)) {
                        valid = false;
                        Utils.showAlert(getString(R.string.register_repeat_password_error), getActivity());

                     } else {
                        // The locals shadow the fields here, hence the this prefix.
                        this.username = username;
                        this.phone = phone;
                        this.phonePrefix = phonePrefix;
                        this.email = email;
                        this.password = password;

                        Utils.hideKeyboard(repeatPasswordEditText, getActivity());
                     }
                  }
               }
            }
         }
      }

      return valid;
   }

   /**
    * The email passed on is the one stored during validation.
    */
   public void registerUserDone(Result result) {

      Utils.hideProgressDialog();

      if (result.isSuccess()) {
         LoginContainerFragment fatherLoginFragment = (LoginContainerFragment) getParentFragment();
         fatherLoginFragment.registerUserDone(email);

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
