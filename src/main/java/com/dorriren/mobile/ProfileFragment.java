/*
 * Shows the current user's name, phone and email from DataModel each time the screen resumes, and
 * lets the user save a new name and email. Save validates the email and then the name, keeps both
 * in fields, and asks for the password in a dialog tagged PASSWORD_DIALOG. The dialog's positive
 * button sends the user, the new values and the password to UpdateUserAsynctask. updateUserDone
 * closes the progress dialog and, on success, tells the parent AccountContainerFragment; Back and
 * change-password go to MainActivity and the parent container.
 */
package com.dorriren.mobile;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriren.mobile.asynctasks.UpdateUserAsynctask;
import com.dorriren.mobile.asynctasks.UpdateUserAsynctaskParent;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.Result;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.utils.Utils;
import com.oblano.SimpleAlertDialog;
import com.oblano.SimpleAlertDialogFragment;

@SuppressLint("NewApi")
public class ProfileFragment extends Fragment implements View.OnClickListener, UpdateUserAsynctaskParent, SimpleAlertDialog.OnClickListener {

   /**
    * Set by validateProfileData only after each value passes, and read when the password dialog is
    * confirmed; the email is stored even if the name then fails.
    */
   private String newName;
   private String newEmail;
   /**
    * Request code that ties the dialog callback to the password prompt.
    */
   private final static int PASSWORD_DIALOG = 0;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onResume() {
      // Refills the fields from the shared user on each resume.
      loadUserData();
      super.onResume();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View v = null;

      v = inflater.inflate(R.layout.profile_fragment, container, false);

      eventsDefinition(v);

      return v;
   }

   @SuppressLint("NewApi")
   public void askUserToEnterPassword() {

      // Uses the activity's platform FragmentManager, not the support one, because the dialog is a
      // platform dialog fragment.
      FragmentManager fragmentManager = getActivity().getFragmentManager();

      SimpleAlertDialogFragment alertDialogFragment =
              (SimpleAlertDialogFragment) new SimpleAlertDialogFragment.Builder()
                      .setTitle(getString(R.string.profile_alert_enter_password_title))
                      .setMessage(getString(R.string.profile_alert_enter_password_text))
                      .setEditText("", InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD)
                      .setRequestCode(PASSWORD_DIALOG)
                      .setPositiveButton(getString(R.string.ok))
                      .setNegativeButton(getString(R.string.cancel))
                      .create();

      // This fragment receives the button callbacks; the positive one reads the typed password.
      alertDialogFragment.setOnClickListener(this);
      alertDialogFragment.show(fragmentManager, "dialog");
   }

   @Override
   public void onClick(View v) {

      switch (v.getId()) {

      case R.id.ProfileFragmentSave:

         // The password prompt opens only when validation passes; a failure has already shown its
         // alert.
         if (validateProfileData()) {

            askUserToEnterPassword();
         }

         break;

      case R.id.ProfileFragmentBack:

         EditText emailEditText = (EditText) getView().findViewById(R.id.ProfileFragmentEmail);
         // The keyboard is hidden through the email field before leaving.
         Utils.hideKeyboard(emailEditText, getActivity());

         MainActivity activiy = (MainActivity) getActivity();
         activiy.goBack();

         break;

      case R.id.ProfileFragmentChangePassword:

         AccountContainerFragment fatherAccountFragment = (AccountContainerFragment) getParentFragment();
         fatherAccountFragment.openChangePasswordFragment();

         break;
      }
   }

   private void eventsDefinition(View v) {

      LinearLayout changePasswordLayout = (LinearLayout) v.findViewById(R.id.ProfileFragmentChangePassword);
      changePasswordLayout.setOnClickListener(this);

      LinearLayout backLayout = (LinearLayout) v.findViewById(R.id.ProfileFragmentBack);
      backLayout.setOnClickListener(this);

      TextView saveView = (TextView) v.findViewById(R.id.ProfileFragmentSave);
      saveView.setOnClickListener(this);
   }

   private void loadUserData() {

      // Returns without change if no view exists yet or no user is loaded.
      if (getView() == null) {
         return;
      }

      User user = DataModel.getInstance().getUser();

      if(user == null)
         return;

      TextView nameView = (TextView) getView().findViewById(R.id.ProfileFragmentName);
      nameView.setText(user.getName());

      TextView phoneView = (TextView) getView().findViewById(R.id.ProfileFragmentPhone);
      phoneView.setText(user.getPhone());

      EditText emailEditText = (EditText) getView().findViewById(R.id.ProfileFragmentEmail);
      emailEditText.setText(user.getEmail());

   }

   /**
    * Checks the email first and reads the name only if the email passes, so only the first error
    * is shown; an empty email or one rejected by Utils.validateEmail fails.
    */
   private boolean validateProfileData() {

      boolean valid = true;

      EditText emailEditText = (EditText) getView().findViewById(R.id.ProfileFragmentEmail);
      String email = emailEditText.getText().toString();

      if (email == null || email.isEmpty() || !Utils.validateEmail(email)) {

         valid = false;
         Utils.showAlert(getString(R.string.profile_email_error), getActivity());
      } else {

         newEmail = email;

         EditText nameEditText = (EditText) getView().findViewById(R.id.ProfileFragmentName);
         String name = nameEditText.getText().toString();

         if (name == null || name.isEmpty()) {

            valid = false;
            Utils.showAlert(getString(R.string.profile_name_error), getActivity());
         } else {

            newName = name;

            Utils.hideKeyboard(nameEditText, getActivity());
         }
      }

      return valid;
   }

   /**
    * Success hands over to the parent; otherwise shows the server message if it is non-empty, else
    * a general error.
    */
   @Override
   public void updateUserDone(Result result) {

      Utils.hideProgressDialog();

      if (result.isSuccess()) {
         AccountContainerFragment fatherAccountFragment = (AccountContainerFragment) getParentFragment();
         fatherAccountFragment.saveProfileDone();

      } else {
         if (result.getErrorMessage() != null && !result.getErrorMessage().isEmpty()) {
            Utils.showAlert(result.getErrorMessage(), getActivity());

         } else {
            Utils.showAlert(getString(R.string.general_error), getActivity());
         }
      }
   }

   @Override
   public void onDialogPositiveButtonClicked(SimpleAlertDialog dialog, int requestCode, View inputView) {
      if (requestCode == PASSWORD_DIALOG) {
         // The dialog's input field uses the platform text1 id.
         EditText editText = (EditText) inputView.findViewById(android.R.id.text1);
         String password = editText.getText().toString();
         Utils.showProgressDialog(getString(R.string.profile_processing), getActivity());

         User user = DataModel.getInstance().getUser();

         // Sends the values stored when Save was pressed, not the fields' current contents.
         new UpdateUserAsynctask(this, user, newEmail, newName, password).execute();
      }
   }

   /**
    * Cancel does nothing; the entered values remain in the fields.
    */
   @Override
   public void onDialogNegativeButtonClicked(SimpleAlertDialog dialog, int requestCode, View inputView) {

   }
}
