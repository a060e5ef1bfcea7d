/*
 * Robolectric tests that drive the account screens of MainActivity by clicking views and typing
 * into them. Each test checks both what the screens show and what DataModel's user holds. The
 * tests start from the AppTestCase helpers and read the test backend when a mail or SMS code is
 * needed. Server error texts are asserted word for word, so they must match the backend's
 * messages. The private helpers at the end find account fragments and edit texts, step back with a
 * settle pause, and read the WebView's last loaded URL.
 */
package com.dorriren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.ui.SimpleDialogEditTextFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The account screens, from the map's profile button. */
public class AccountScreensTest extends AppTestCase {

	/** Register (a field check first), resend to a corrected phone, validate, log in, account screen. */
	@Test
	public void registerResendValidateLoginAndSeeTheAccount() throws Exception {
		MainActivity main = startMain();
		register(main, "otro");
		// The repeated password differs, so registering stops at the field check and no user
		// exists yet.
		assertTrue(screenTexts(main).contains(main.getString(R.string.register_repeat_password_error)));
		assertNull(DataModel.getInstance().getUser());
		// Only the repeat field is corrected; the other fields keep the values register() typed.
		type(main, R.id.RegisterFragmentRepeatPassword, "secreto");
		click(main, R.id.RegisterFragmentAccept);
		back(main); // consumed while the SMS screen shows
		click(main, R.id.ValidateSMSFragmentResend);
		// The resend screen opens with the phone used at registration already filled in.
		assertEquals("600123456", text(main, R.id.ResendSMSFragmentPhone));
		type(main, R.id.ResendSMSFragmentPhone, "600999888");
		click(main, R.id.ResendSMSFragmentAccept);
		// The code is looked up for the new phone, so the resend must have moved validation to
		// that number.
		type(main, R.id.ValidateSMSFragmentValue, smsCode("600999888"));
		click(main, R.id.ValidateSMSFragmentAccept);
		assertTrue(screenTexts(main).contains(main.getString(R.string.validate_sms_success)));
		assertFalse(DataModel.getInstance().isSmsValidationPending());
		// After validation the login screen is showing, and the new account signs in there.
		type(main, R.id.LoginFragmentUsername, "ana@example.com");
		type(main, R.id.LoginFragmentPassword, "secreto");
		click(main, R.id.LoginFragmentAccept);
		click(main, R.id.MapFragmentProfile);
		// The account shows the corrected phone, not the one registered with.
		assertEquals("600999888", text(main, R.id.AccountFragmentPhone));
		assertEquals("ana@example.com", text(main, R.id.AccountFragmentEmail));
	}

	/** Validation still pending at the next start opens the SMS screen; a wrong code shows the server's message. */
	@Test
	public void pendingValidationAtStart() throws Exception {
		MainActivity main = startMain();
		register(main, "secreto");
		// A second launch with validation still pending must open the SMS screen directly, as the
		// typing that follows relies on.
		main = (MainActivity) LaunchApp.start();
		// 0 is a wrong code, so the backend's message is shown as sent.
		type(main, R.id.ValidateSMSFragmentValue, "0");
		click(main, R.id.ValidateSMSFragmentAccept);
		assertTrue(screenTexts(main).contains("El código de validación no es correcto"));
		type(main, R.id.ValidateSMSFragmentValue, smsCode("600123456"));
		click(main, R.id.ValidateSMSFragmentAccept);
		assertFalse(DataModel.getInstance().isSmsValidationPending());
		// After success, no overlays are left open behind the map.
		assertFalse(main.areBehindFragmentsOpen());
	}

	/** Login checks and the server's message; remember password, then log in with the mailed one. */
	@Test
	public void loginChecksAndRememberPassword() throws Exception {
		registerOnBackend("ana@example.com", "secreto", "600111222");
		MainActivity main = startMain();
		click(main, R.id.MapFragmentProfile);
		// An incomplete address fails the local check and shows the resource message.
		type(main, R.id.LoginFragmentUsername, "ana@");
		click(main, R.id.LoginFragmentAccept);
		assertTrue(screenTexts(main).contains(main.getString(R.string.login_username_error)));
		type(main, R.id.LoginFragmentUsername, "ana@example.com");
		type(main, R.id.LoginFragmentPassword, "mala");
		click(main, R.id.LoginFragmentAccept);
		assertTrue(screenTexts(main).contains("El email o la contraseña no son correctos"));
		// With the username cleared, remember password asks for an email instead of sending
		// anything.
		type(main, R.id.LoginFragmentUsername, "");
		click(main, R.id.LoginFragmentRememberPassword);
		assertTrue(screenTexts(main).contains(main.getString(R.string.login_remember_password_email_text)));
		type(main, R.id.LoginFragmentUsername, "ana@example.com");
		click(main, R.id.LoginFragmentRememberPassword);
		// Confirms the remember-password dialog, after which a mail is expected on the backend.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screenTexts(main).contains(main.getString(R.string.login_remember_password_done, "ana@example.com")));
		// Reads the first mail sent to this address; its last word is taken as the new password.
		String mail = backend("GET", "/control/mails?email=ana@example.com", null).getJSONArray("mails").getString(0);
		type(main, R.id.LoginFragmentPassword, mail.substring(mail.lastIndexOf(' ') + 1));
		click(main, R.id.LoginFragmentAccept);
		assertTrue(DataModel.getInstance().getUser().getToken() != null);
	}

	/** Profile edit confirmed by password, change password, logout to the login screen, log in again. */
	@Test
	public void profilePasswordAndLogout() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto");
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentProfile);
		type(main, R.id.ProfileFragmentEmail, "ana.nueva@example.com");
		type(main, R.id.ProfileFragmentName, "Ana María");
		// Saving asks for the current password in a dialog, which is typed into its text1 field
		// before confirming.
		click(main, R.id.ProfileFragmentSave);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText("secreto");
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("ana.nueva@example.com", text(main, R.id.AccountFragmentEmail));
		assertEquals("Ana María", DataModel.getInstance().getUser().getName());
		click(main, R.id.AccountFragmentProfile);
		click(main, R.id.ProfileFragmentChangePassword);
		// A wrong current password is rejected before any new one is typed.
		type(main, R.id.ChangePasswordFragmentCurrent, "otra");
		click(main, R.id.ChangePasswordFragmentSave);
		assertTrue(screenTexts(main).contains(main.getString(R.string.change_password_current_not_match)));
		type(main, R.id.ChangePasswordFragmentCurrent, "secreto");
		type(main, R.id.ChangePasswordFragmentNew, "nueva1");
		type(main, R.id.ChangePasswordFragmentRepeatNew, "nueva1");
		click(main, R.id.ChangePasswordFragmentSave);
		// Success returns to the profile screen; screenTexts is passed as the failure message to
		// help diagnosis.
		assertTrue(screenTexts(main), view(main, R.id.ProfileFragmentChangePassword).isShown());
		back(main); // profile -> account
		// Logout keeps the user object but clears its token and lands on login; only the password
		// is typed next, so the username must still be filled.
		click(main, R.id.AccountFragmentCloseSession);
		assertNull(DataModel.getInstance().getUser().getToken());
		type(main, R.id.LoginFragmentPassword, "nueva1");
		click(main, R.id.LoginFragmentAccept);
		assertTrue(DataModel.getInstance().getUser().getToken() != null);
		assertFalse(main.areBehindFragmentsOpen());
	}

	/** Re-created with its saved state, the login and account overlays show the same screen and go on working. */
	@Test
	public void theLoginAndAccountScreensComeBackWhenTheActivityIsRecreated() throws Exception {
		registerOnBackend("ana@example.com", "secreto", "600111222");
		MainActivity main = startMain();
		click(main, R.id.MapFragmentProfile);
		// Recreated while the login overlay is open, and its fields must still work afterwards.
		main = recreate(main);
		type(main, R.id.LoginFragmentUsername, "ana@example.com");
		type(main, R.id.LoginFragmentPassword, "secreto");
		click(main, R.id.LoginFragmentAccept);
		assertFalse(main.areBehindFragmentsOpen());
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentProfile);
		// Recreated on the profile screen, which must come back together with its change-password
		// link.
		main = recreate(main);
		assertTrue(screenTexts(main), view(main, R.id.ProfileFragmentChangePassword).isShown());
		click(main, R.id.ProfileFragmentChangePassword);
		assertTrue(view(main, R.id.ChangePasswordFragmentSave).isShown());
		back(main);
		back(main);
		// Two back steps from change password lead through profile back to the account screen.
		assertEquals("ana@example.com", text(main, R.id.AccountFragmentEmail));
		click(main, R.id.AccountFragmentConditions);
		main = recreate(main);
		// The web page's URL must survive recreation.
		assertEquals("http://ridesapp.example/condiciones/?lang=es", lastUrl(main));
		back(main);
		back(main);
		assertFalse(main.areBehindFragmentsOpen());
		// Once the overlays close, the account screen's views are gone from the activity.
		assertNull(main.findViewById(R.id.AccountFragmentEmail));
	}

	/** The alternative password dialog updates the profile with the password typed in it. */
	@Test
	public void alternativePasswordDialog() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto");
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentProfile);
		// Shows the dialog directly with a new email and name, so only the password comes from
		// typing.
		SimpleDialogEditTextFragment.show((ProfileFragment) accountScreen(main, ProfileFragment.class), "b@example.com", "Bea");
		// Gives the dialog fragment time to show before the latest dialog is read.
		LaunchApp.settle(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The edit text is found by walking the dialog's views rather than by id.
		editText(dialog.getWindow().getDecorView()).setText("secreto");
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("b@example.com", text(main, R.id.AccountFragmentEmail));
		assertEquals("Bea", DataModel.getInstance().getUser().getName());
	}

	/** The pay page asks first for a payment password; change it from the page's link; FAQ, conditions, tutorial. */
	@Test
	public void paymentPasswordAndWebPages() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto");
		User user = DataModel.getInstance().getUser();
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentPay);
		// 123 fails the length check and 1234 passes, so the minimum length here is four.
		type(main, R.id.AppPaymentPasswordFragmentNew, "123");
		click(main, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(screenTexts(main).contains(main.getString(R.string.change_password_new_length_error)));
		type(main, R.id.AppPaymentPasswordFragmentNew, "1234");
		type(main, R.id.AppPaymentPasswordFragmentRepeatNew, "1234");
		click(main, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(user.hasAppPaymentPassword());
		// Once a payment password exists, the pay page opens with this user's id.
		assertEquals("http://ws.ridesapp.example:7551/secure/payment.php?userId=" + user.getId(), lastUrl(main));
		click(main, R.id.WebFragmentChangePassword);
		// 0000 is not the current payment password, so the server's message is expected.
		type(main, R.id.AppPaymentPasswordFragmentCurrent, "0000");
		type(main, R.id.AppPaymentPasswordFragmentNew, "5678");
		type(main, R.id.AppPaymentPasswordFragmentRepeatNew, "5678");
		click(main, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(screenTexts(main).contains("La contraseña de pago actual no es correcta"));
		// Only the current field is corrected; the new and repeat fields keep 5678.
		type(main, R.id.AppPaymentPasswordFragmentCurrent, "1234");
		click(main, R.id.AppPaymentPasswordFragmentSave);
		// Success returns to the pay page, where the change link is visible again.
		assertTrue(view(main, R.id.WebFragmentChangePassword).isShown());
		back(main);
		Locale locale = Locale.getDefault();
		// The default locale is switched to Catalan only around this click, so the FAQ page is
		// chosen from the locale at click time; it is then restored for the later steps.
		Locale.setDefault(new Locale("ca"));
		click(main, R.id.AccountFragmentFAQ);
		Locale.setDefault(locale);
		assertEquals("http://ridesapp.example/preguntes-frequents/", lastUrl(main));
		back(main);
		click(main, R.id.AccountFragmentConditions);
		assertEquals("http://ridesapp.example/condiciones/?lang=es", lastUrl(main));
		back(main);
		click(main, R.id.AccountFragmentTutorial);
		// Closing the tutorial returns to the account screen.
		click(main, R.id.TutorialClose);
		assertTrue(view(main, R.id.AccountFragmentPhone).isShown());
		back(main);
		assertFalse(main.areBehindFragmentsOpen());
	}

	/** The business account saved to the user; promo codes, unknown and valid. */
	@Test
	public void businessAccountAndPromoCode() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto");
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentBusiness);
		type(main, R.id.BusinessAccountFragmentNumber, "E-100");
		type(main, R.id.BusinessAccountFragmentUser, "ana");
		type(main, R.id.BusinessAccountFragmentPassword, "clave");
		click(main, R.id.BusinessAccountFragmentSave);
		// The number is saved to the user right away, and the screen returns to the account.
		assertEquals("E-100", DataModel.getInstance().getUser().getBusinessAccountNumber());
		assertTrue(view(main, R.id.AccountFragmentPhone).isShown());
		click(main, R.id.AccountFragmentPromoCode);
		// An empty code fails the local input check.
		click(main, R.id.PromoCodeFragmentValidate);
		assertTrue(screenTexts(main).contains(main.getString(R.string.promo_code_input_error)));
		type(main, R.id.PromoCodeFragmentValue, "NOEXISTE");
		click(main, R.id.PromoCodeFragmentValidate);
		assertTrue(screenTexts(main).contains("El código promocional no existe"));
		type(main, R.id.PromoCodeFragmentValue, "bienvenida");
		click(main, R.id.PromoCodeFragmentValidate);
		// The valid code is expected to last 365 days from today, formatted as day, month and
		// year.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_MONTH, 365);
		String expected = main.getString(R.string.promo_code_amount, 10f, new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(expiry.getTime()));
		assertEquals(expected, text(main, R.id.PromoCodeFragmentInfo));
		// Checks that the float 10f renders as 10 % in the promo text.
		assertTrue(expected.contains("10 %"));
	}

	/** Fills the register screen, opened from the map's profile button, and sends it. */
	private static void register(MainActivity main, String repeatedPassword) {
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.LoginFragmentRegister);
		type(main, R.id.RegisterFragmentUsername, "Ana");
		type(main, R.id.RegisterFragmentPhone, "600123456");
		type(main, R.id.RegisterFragmentEmail, "ana@example.com");
		type(main, R.id.RegisterFragmentPassword, "secreto");
		type(main, R.id.RegisterFragmentRepeatPassword, repeatedPassword);
		click(main, R.id.RegisterFragmentAccept);
	}

	/**
	 * Account screens live in each AccountContainerFragment's child manager, not the activity's,
	 * so those are searched; the test fails when none matches.
	 */
	private static Fragment accountScreen(MainActivity main, Class<?> type) {
		for (Fragment container : main.getSupportFragmentManager().getFragments()) {
			if (container instanceof AccountContainerFragment) {
				for (Fragment f : container.getChildFragmentManager().getFragments()) {
					if (type.isInstance(f)) return f;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void back(MainActivity main) {
		main.onBackPressed();
		// Waits 300 ms so the transition ends before the next lookup.
		LaunchApp.settle(300);
	}

	private static EditText editText(View view) {
		// Searches depth first and returns the first EditText, or null when the tree has none.
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static String lastUrl(MainActivity main) {
		// Reads the URL last loaded into the WebView through its Robolectric shadow.
		return shadowOf((WebView) view(main, R.id.WebFragmentWebview)).getLastLoadedUrl();
	}
}
