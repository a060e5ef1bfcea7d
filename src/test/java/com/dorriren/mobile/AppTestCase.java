package com.dorriren.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.dorriren.mobile.model.DataModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.StandIns;

/** Starts the app from its launcher against fresh stand-ins, and drives its screens as a user would. */
@RunWith(AppRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshStandIns() {
		StandIns.reset();
		LaunchApp.prepareDevice(true, true);
	}

	/** The app from its launcher, past the tutorial, on the map with a location fix. */
	protected MainActivity startMain() {
		// Switched off before the launch so that the map, not the tutorial, is the first screen.
		DataModel.getInstance().setShowTutorial(false);
		return (MainActivity) LaunchApp.start();
	}

	/** A user registered and validated on the backend; signs in through the login screen. */
	protected MainActivity startSignedIn(String email, String password) throws Exception {
		// registerOnBackend reads the SMS code sent to this same number, so the user is already
		// validated before the login screen is reached.
		registerOnBackend(email, password, "600111222");
		MainActivity activity = startMain();
		click(activity, R.id.MapFragmentProfile);
		type(activity, R.id.LoginFragmentUsername, email);
		type(activity, R.id.LoginFragmentPassword, password);
		click(activity, R.id.LoginFragmentAccept);
		// A token on DataModel's user shows the login went through, so a failed sign-in stops the
		// test here rather than at some later step.
		assertTrue(DataModel.getInstance().getUser().getToken() != null);
		return activity;
	}

	protected String registerOnBackend(String email, String password, String phone) throws Exception {
		JSONObject user = new JSONObject().put("name", "Ana").put("email", email).put("phone", phone)
				.put("phone_prefix", "34").put("password", password);
		String id = backend("POST", "/users", user).getString("id");
		// Validates the account with the code that smsCode reads back from the control endpoint
		// for that phone.
		backend("POST", "/users/" + id + "/sms_validation", new JSONObject().put("code", smsCode(phone)));
		return id;
	}

	protected String smsCode(String phone) throws Exception {
		return backend("GET", "/control/sms?phone=" + phone, null).getString("code");
	}

	/** The outside world's part: the dispatch moves a service (state, taxi, fare). */
	protected void dispatch(String serviceId, JSONObject change) throws Exception {
		backend("POST", "/control/services/" + serviceId, change);
	}

	/** A plain call to the backend stand-in; fails on an error status. */
	protected static JSONObject backend(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7551" + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
		}
		// getResponseCode sends the request. From status 400 up, the body comes from the error
		// stream, because getInputStream would throw.
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			// With the \A delimiter, next() returns the whole body as one token. An empty body
			// makes it throw, and a body that is not a JSON object makes the JSONObject
			// constructor throw.
			String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			if (status >= 400) throw new IllegalStateException(status + " " + text);
			return new JSONObject(text);
		}
	}

	protected static View view(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Fails with a message such as "no view LoginFragmentAccept on screen" instead of a
		// NullPointerException in the caller.
		if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on screen");
		return view;
	}

	protected static void click(Activity activity, int id) {
		view(activity, id).performClick();
		LaunchApp.settle(800);
	}

	/**
	 * Sets the text directly, with no key events and no settle, so callers whose input starts a
	 * search settle on their own.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) view(activity, id)).getText().toString();
	}

	/** The texts of the latest dialog shown, and of the screen behind. */
	protected static String screenTexts(Activity activity) {
		StringBuilder texts = new StringBuilder(LaunchApp.texts(activity.getWindow().getDecorView()).toString());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A latest dialog that is no longer showing adds nothing, so old dialogs don't leak their
		// texts into the result.
		if (dialog != null && dialog.isShowing()) texts.append(LaunchApp.texts(dialog.getWindow().getDecorView()));
		return texts.toString();
	}

	/** The activity as the system makes it again with its saved state, after a rotation say. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T recreate(T activity) {
		// Reads the private controller field of Robolectric's activity shadow to get the
		// ActivityController that built this activity, and recreates through it.
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		controller.recreate();
		LaunchApp.settle(800);
		// The old instance is finished, so callers must go on with the returned one, as in main =
		// recreate(main).
		return controller.get();
	}

	/** Presses a button of the latest AlertDialog shown. */
	protected static void pressDialogButton(int which) {
		// The cast assumes the latest dialog is an AlertDialog. which is
		// AlertDialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		LaunchApp.settle(800);
	}
}
