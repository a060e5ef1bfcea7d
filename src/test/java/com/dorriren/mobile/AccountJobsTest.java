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

/** Jobs 5 to 16, 24 and 25: the account screens, from the map's profile button. */
public class AccountJobsTest extends AppTestCase {

	/** Jobs 7, 8, 9, 5, 10: register (a field check first), resend to a corrected phone, validate, log in, account screen. */
	@Test
	public void registerResendValidateLoginAndSeeTheAccount() throws Exception {
		MainActivity a = startMain();
		register(a, "otro");
		assertTrue(screenTexts(a).contains(a.getString(R.string.register_repeat_password_error)));
		assertNull(DataModel.getInstance().getUser());
		type(a, R.id.RegisterFragmentRepeatPassword, "secreto");
		click(a, R.id.RegisterFragmentAccept);
		back(a); // consumed while the SMS screen shows
		click(a, R.id.ValidateSMSFragmentResend);
		assertEquals("600123456", text(a, R.id.ResendSMSFragmentPhone));
		type(a, R.id.ResendSMSFragmentPhone, "600999888");
		click(a, R.id.ResendSMSFragmentAccept);
		type(a, R.id.ValidateSMSFragmentValue, smsCode("600999888"));
		click(a, R.id.ValidateSMSFragmentAccept);
		assertTrue(screenTexts(a).contains(a.getString(R.string.validate_sms_success)));
		assertFalse(DataModel.getInstance().isSmsValidationPending());
		type(a, R.id.LoginFragmentUsername, "ana@example.com");
		type(a, R.id.LoginFragmentPassword, "secreto");
		click(a, R.id.LoginFragmentAccept);
		click(a, R.id.MapFragmentProfile);
		assertEquals("600999888", text(a, R.id.AccountFragmentPhone));
		assertEquals("ana@example.com", text(a, R.id.AccountFragmentEmail));
	}

	/** Job 8 standalone: validation still pending at the next start opens the SMS screen; a wrong code shows the server's message. */
	@Test
	public void pendingValidationAtStart() throws Exception {
		MainActivity a = startMain();
		register(a, "secreto");
		a = (MainActivity) LaunchApp.start();
		type(a, R.id.ValidateSMSFragmentValue, "0");
		click(a, R.id.ValidateSMSFragmentAccept);
		assertTrue(screenTexts(a).contains("El código de validación no es correcto"));
		type(a, R.id.ValidateSMSFragmentValue, smsCode("600123456"));
		click(a, R.id.ValidateSMSFragmentAccept);
		assertFalse(DataModel.getInstance().isSmsValidationPending());
		assertFalse(a.areBehindFragmentsOpen());
	}

	/** Jobs 5, 6: login checks and the server's message; remember password, then log in with the mailed one. */
	@Test
	public void loginChecksAndRememberPassword() throws Exception {
		registerOnBackend("ana@example.com", "secreto", "600111222");
		MainActivity a = startMain();
		click(a, R.id.MapFragmentProfile);
		type(a, R.id.LoginFragmentUsername, "ana@");
		click(a, R.id.LoginFragmentAccept);
		assertTrue(screenTexts(a).contains(a.getString(R.string.login_username_error)));
		type(a, R.id.LoginFragmentUsername, "ana@example.com");
		type(a, R.id.LoginFragmentPassword, "mala");
		click(a, R.id.LoginFragmentAccept);
		assertTrue(screenTexts(a).contains("El email o la contraseña no son correctos"));
		type(a, R.id.LoginFragmentUsername, "");
		click(a, R.id.LoginFragmentRememberPassword);
		assertTrue(screenTexts(a).contains(a.getString(R.string.login_remember_password_email_text)));
		type(a, R.id.LoginFragmentUsername, "ana@example.com");
		click(a, R.id.LoginFragmentRememberPassword);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screenTexts(a).contains(a.getString(R.string.login_remember_password_done, "ana@example.com")));
		String mail = backend("GET", "/control/mails?email=ana@example.com", null).getJSONArray("mails").getString(0);
		type(a, R.id.LoginFragmentPassword, mail.substring(mail.lastIndexOf(' ') + 1));
		click(a, R.id.LoginFragmentAccept);
		assertTrue(DataModel.getInstance().getUser().getToken() != null);
	}

	/** Jobs 11, 12, 10, 24: profile edit confirmed by password, change password, logout to the login screen, log in again. */
	@Test
	public void profilePasswordAndLogout() throws Exception {
		MainActivity a = startSignedIn("ana@example.com", "secreto");
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.AccountFragmentProfile);
		type(a, R.id.ProfileFragmentEmail, "ana.nueva@example.com");
		type(a, R.id.ProfileFragmentName, "Ana María");
		click(a, R.id.ProfileFragmentSave);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText("secreto");
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("ana.nueva@example.com", text(a, R.id.AccountFragmentEmail));
		assertEquals("Ana María", DataModel.getInstance().getUser().getName());
		click(a, R.id.AccountFragmentProfile);
		click(a, R.id.ProfileFragmentChangePassword);
		type(a, R.id.ChangePasswordFragmentCurrent, "otra");
		click(a, R.id.ChangePasswordFragmentSave);
		assertTrue(screenTexts(a).contains(a.getString(R.string.change_password_current_not_match)));
		type(a, R.id.ChangePasswordFragmentCurrent, "secreto");
		type(a, R.id.ChangePasswordFragmentNew, "nueva1");
		type(a, R.id.ChangePasswordFragmentRepeatNew, "nueva1");
		click(a, R.id.ChangePasswordFragmentSave);
		assertTrue(screenTexts(a), view(a, R.id.ProfileFragmentChangePassword).isShown());
		back(a); // profile -> account
		click(a, R.id.AccountFragmentCloseSession);
		assertNull(DataModel.getInstance().getUser().getToken());
		type(a, R.id.LoginFragmentPassword, "nueva1");
		click(a, R.id.LoginFragmentAccept);
		assertTrue(DataModel.getInstance().getUser().getToken() != null);
		assertFalse(a.areBehindFragmentsOpen());
	}

	/** Jobs 5, 10, 11, 12, 14, 24: re-created with its saved state, the login and account overlays show the same screen and go on working. */
	@Test
	public void theLoginAndAccountScreensComeBackWhenTheActivityIsRecreated() throws Exception {
		registerOnBackend("ana@example.com", "secreto", "600111222");
		MainActivity a = startMain();
		click(a, R.id.MapFragmentProfile);
		a = recreate(a);
		type(a, R.id.LoginFragmentUsername, "ana@example.com");
		type(a, R.id.LoginFragmentPassword, "secreto");
		click(a, R.id.LoginFragmentAccept);
		assertFalse(a.areBehindFragmentsOpen());
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.AccountFragmentProfile);
		a = recreate(a);
		assertTrue(screenTexts(a), view(a, R.id.ProfileFragmentChangePassword).isShown());
		click(a, R.id.ProfileFragmentChangePassword);
		assertTrue(view(a, R.id.ChangePasswordFragmentSave).isShown());
		back(a);
		back(a);
		assertEquals("ana@example.com", text(a, R.id.AccountFragmentEmail));
		click(a, R.id.AccountFragmentConditions);
		a = recreate(a);
		assertEquals("http://ridesapp.example/condiciones/?lang=es", lastUrl(a));
		back(a);
		back(a);
		assertFalse(a.areBehindFragmentsOpen());
		assertNull(a.findViewById(R.id.AccountFragmentEmail));
	}

	/** Job 25: the alternative password dialog updates the profile with the password typed in it. */
	@Test
	public void alternativePasswordDialog() throws Exception {
		MainActivity a = startSignedIn("ana@example.com", "secreto");
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.AccountFragmentProfile);
		SimpleDialogEditTextFragment.show((ProfileFragment) accountScreen(a, ProfileFragment.class), "b@example.com", "Bea");
		LaunchApp.settle(300);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText("secreto");
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("b@example.com", text(a, R.id.AccountFragmentEmail));
		assertEquals("Bea", DataModel.getInstance().getUser().getName());
	}

	/** Jobs 13, 14, 24: the pay page asks first for a payment password; change it from the page's link; FAQ, conditions, tutorial. */
	@Test
	public void paymentPasswordAndWebPages() throws Exception {
		MainActivity a = startSignedIn("ana@example.com", "secreto");
		User user = DataModel.getInstance().getUser();
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.AccountFragmentPay);
		type(a, R.id.AppPaymentPasswordFragmentNew, "123");
		click(a, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(screenTexts(a).contains(a.getString(R.string.change_password_new_length_error)));
		type(a, R.id.AppPaymentPasswordFragmentNew, "1234");
		type(a, R.id.AppPaymentPasswordFragmentRepeatNew, "1234");
		click(a, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(user.hasAppPaymentPassword());
		assertEquals("http://ws.ridesapp.example:7551/secure/payment.php?userId=" + user.getId(), lastUrl(a));
		click(a, R.id.WebFragmentChangePassword);
		type(a, R.id.AppPaymentPasswordFragmentCurrent, "0000");
		type(a, R.id.AppPaymentPasswordFragmentNew, "5678");
		type(a, R.id.AppPaymentPasswordFragmentRepeatNew, "5678");
		click(a, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(screenTexts(a).contains("La contraseña de pago actual no es correcta"));
		type(a, R.id.AppPaymentPasswordFragmentCurrent, "1234");
		click(a, R.id.AppPaymentPasswordFragmentSave);
		assertTrue(view(a, R.id.WebFragmentChangePassword).isShown());
		back(a);
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ca"));
		click(a, R.id.AccountFragmentFAQ);
		Locale.setDefault(locale);
		assertEquals("http://ridesapp.example/preguntes-frequents/", lastUrl(a));
		back(a);
		click(a, R.id.AccountFragmentConditions);
		assertEquals("http://ridesapp.example/condiciones/?lang=es", lastUrl(a));
		back(a);
		click(a, R.id.AccountFragmentTutorial);
		click(a, R.id.TutorialClose);
		assertTrue(view(a, R.id.AccountFragmentPhone).isShown());
		back(a);
		assertFalse(a.areBehindFragmentsOpen());
	}

	/** Jobs 15, 16: the business account saved to the user; promo codes, unknown and valid. */
	@Test
	public void businessAccountAndPromoCode() throws Exception {
		MainActivity a = startSignedIn("ana@example.com", "secreto");
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.AccountFragmentBusiness);
		type(a, R.id.BusinessAccountFragmentNumber, "E-100");
		type(a, R.id.BusinessAccountFragmentUser, "ana");
		type(a, R.id.BusinessAccountFragmentPassword, "clave");
		click(a, R.id.BusinessAccountFragmentSave);
		assertEquals("E-100", DataModel.getInstance().getUser().getBusinessAccountNumber());
		assertTrue(view(a, R.id.AccountFragmentPhone).isShown());
		click(a, R.id.AccountFragmentPromoCode);
		click(a, R.id.PromoCodeFragmentValidate);
		assertTrue(screenTexts(a).contains(a.getString(R.string.promo_code_input_error)));
		type(a, R.id.PromoCodeFragmentValue, "NOEXISTE");
		click(a, R.id.PromoCodeFragmentValidate);
		assertTrue(screenTexts(a).contains("El código promocional no existe"));
		type(a, R.id.PromoCodeFragmentValue, "bienvenida");
		click(a, R.id.PromoCodeFragmentValidate);
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_MONTH, 365);
		String expected = a.getString(R.string.promo_code_amount, 10f, new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(expiry.getTime()));
		assertEquals(expected, text(a, R.id.PromoCodeFragmentInfo));
		assertTrue(expected.contains("10 %"));
	}

	/** Fills the register screen, opened from the map's profile button, and sends it. */
	private static void register(MainActivity a, String repeatedPassword) {
		click(a, R.id.MapFragmentProfile);
		click(a, R.id.LoginFragmentRegister);
		type(a, R.id.RegisterFragmentUsername, "Ana");
		type(a, R.id.RegisterFragmentPhone, "600123456");
		type(a, R.id.RegisterFragmentEmail, "ana@example.com");
		type(a, R.id.RegisterFragmentPassword, "secreto");
		type(a, R.id.RegisterFragmentRepeatPassword, repeatedPassword);
		click(a, R.id.RegisterFragmentAccept);
	}

	private static Fragment accountScreen(MainActivity a, Class<?> type) {
		for (Fragment container : a.getSupportFragmentManager().getFragments()) {
			if (container instanceof AccountContainerFragment) {
				for (Fragment f : container.getChildFragmentManager().getFragments()) {
					if (type.isInstance(f)) return f;
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static void back(MainActivity a) {
		a.onBackPressed();
		LaunchApp.settle(300);
	}

	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static String lastUrl(MainActivity a) {
		return shadowOf((WebView) view(a, R.id.WebFragmentWebview)).getLastLoadedUrl();
	}
}
