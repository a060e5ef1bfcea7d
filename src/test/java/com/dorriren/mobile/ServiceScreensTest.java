/*
 * Drives the screens that follow a request: waiting, cancel, the services on the map, vote, pay
 * and push messages. The dispatch's part is played through the backend's control endpoints. Each
 * test signs Ana in and gets a service, either through the request screen or straight from
 * createService. dispatch then moves the service, and sync runs the synchroniser's next round on
 * the main looper so the app sees the change. Results are checked on screen and in what the
 * backend stored for the service, read with received. Pay tests first give the user a card and a
 * payment password through payableService.
 */
package com.dorriren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.synchronize.DataSyncrhonizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/** The waiting screen, cancel, services on the map, vote, pay and push, with the back key in them. */
public class ServiceScreensTest extends AppTestCase {

	/**
	 * LaunchApp's starting location, so services created here sit right at the user.
	 */
	private static final double LAT = LaunchApp.LATITUDE, LNG = LaunchApp.LONGITUDE;

	@Test
	public void aRequestForNowWaitsUntilTheDispatchAcceptsIt() throws Exception {
		MainActivity main = signIn();
		String id = requestNow(main);
		// The waiting screen's bar runs to 180. The timeout test moves the request start 180000 ms
		// back to reach its end.
		assertEquals(180, ((ProgressBar) view(main, R.id.LoadingServiceFragmentProgressBar)).getMax());
		assertNotNull(((ImageView) view(main, R.id.LoadingServiceFragmentBannerImage)).getDrawable());
		// its cancel button opens the cancel screen, whose back key comes back to the waiting screen
		click(main, R.id.LoadingServiceFragmentCancel);
		view(main, R.id.CancelServiceFragmentAccept);
		back(main);
		view(main, R.id.LoadingServiceFragmentCancel);
		// The dispatch accepts the request. After the next round, the waiting screen is gone and
		// the first row shows the accepted-today date.
		dispatch(id, new JSONObject().put("state", "ACCEPTED"));
		sync();
		assertNull(main.findViewById(R.id.LoadingServiceFragmentCancel));
		// The format is filled with an empty string, so only its fixed prefix is compared, not the
		// time that follows.
		assertTrue(text(main, R.id.MapFragmentService1Date).startsWith(main.getString(R.string.map_service_accepted_date_today, "")));
	}

	@Test
	public void theWaitingScreensTimeoutCancelsTheServiceAndSaysSo() throws Exception {
		MainActivity main = signIn();
		String id = requestNow(main);
		// the countdown reads the device's clock: the request is moved 180 s back
		DataModel.getInstance().setServiceRequestInitialDate(new Date(System.currentTimeMillis() - 180000));
		// This settle gives the countdown time to see the moved start. The app then cancels the
		// service on the backend and shows the timeout dialog.
		LaunchApp.settle(2500);
		assertTrue(screenTexts(main).contains(main.getString(R.string.cancel_service_timeout_text)));
		assertNull(main.findViewById(R.id.LoadingServiceFragmentCancel));
		assertEquals("CANCELLED", received(id).getString("state"));
		// The timeout dialog is closed with its neutral button.
		pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		// a request for later afterwards opens no waiting screen
		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentDate);
		// Fifteen minutes ahead: the request goes straight to the map's first row, with the
		// not-yet-accepted date.
		click(main, R.id.RequestDateFragment15Min);
		back(main);
		click(main, R.id.RequestFragmentAccept);
		assertNull(main.findViewById(R.id.LoadingServiceFragmentCancel));
		assertTrue(text(main, R.id.MapFragmentService1Date).startsWith(main.getString(R.string.map_service_date_today, "")));
	}

	@Test
	public void aServiceCancelledWithACustomReasonDisappears() throws Exception {
		MainActivity main = signIn();
		// Created directly on the backend with the user's token. The app only sees it after this
		// sync.
		String id = createService("CASH", LAT, LNG);
		sync();
		click(main, R.id.MapFragmentService1Trash);
		click(main, R.id.CancelServiceFragmentByCustom);
		type(main, R.id.CustomReasonFragmentValue, "Llego tarde");
		// The custom reason screen hands its text back to the cancel screen.
		click(main, R.id.CustomReasonFragmentBack);
		assertEquals("Llego tarde", text(main, R.id.CancelServiceFragmentByCustomValue));
		click(main, R.id.CancelServiceFragmentAccept);
		assertEquals(View.GONE, view(main, R.id.MapFragmentService1).getVisibility());
		JSONObject cancellation = received(id).getJSONObject("cancellation");
		assertEquals("Llego tarde", cancellation.getString("message"));
		// A custom reason is sent on its own, with both check flags false.
		assertFalse(cancellation.getBoolean("requested_by_mistake") || cancellation.getBoolean("another_taxi_obtained"));
		sync();
		// After another round the row stays hidden, so the backend's copy of the service agrees.
		assertEquals(View.GONE, view(main, R.id.MapFragmentService1).getVisibility());
	}

	@Test
	public void cancellingNeedsAReasonAndTheTwoChecksExcludeEachOther() throws Exception {
		MainActivity main = signIn();
		String id = createService("CASH", LAT, LNG);
		sync();
		click(main, R.id.MapFragmentService1Trash);
		// Accept with no reason is stopped in the app, and nothing reaches the backend.
		click(main, R.id.CancelServiceFragmentAccept);
		assertTrue(screenTexts(main).contains(main.getString(R.string.cancel_service_error)));
		assertFalse(received(id).has("cancellation"));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		click(main, R.id.CancelServiceFragmentByError);
		// Checking the second box after the first leaves only the second checked.
		click(main, R.id.CancelServiceFragmentByOtherTaxi);
		assertFalse(((CheckBox) view(main, R.id.CancelServiceFragmentByError)).isChecked());
		assertTrue(((CheckBox) view(main, R.id.CancelServiceFragmentByOtherTaxi)).isChecked());
		click(main, R.id.CancelServiceFragmentAccept);
		JSONObject cancellation = received(id).getJSONObject("cancellation");
		assertTrue(cancellation.getBoolean("another_taxi_obtained"));
		assertFalse(cancellation.getBoolean("requested_by_mistake"));
	}

	@Test
	public void theSelectedServicesEtaComesFromItsOwnTaxi() throws Exception {
		MainActivity main = signIn();
		String far = createService("CASH", LAT, LNG);
		String near = createService("CASH", LAT, LNG);
		dispatch(far, new JSONObject().put("state", "ON_ROAD").put("taxi_id", "T6")); // about 2 km away
		dispatch(near, new JSONObject().put("state", "ON_ROAD").put("taxi_id", "T1"));
		sync();
		// The first row is the older service, far. Selecting it takes the ETA from its own taxi
		// T6, not from T1 at the user.
		click(main, R.id.MapFragmentService1);
		assertEquals(far, DataModel.getInstance().getSelectedService().getId());
		assertEquals(String.format(main.getString(R.string.map_ETA_more_1min), 3), text(main, R.id.MapFragmentETA));
	}

	@Test
	public void servicesOnTheMapShowTheirStatesAndTheEtaOfTheSelectedOne() throws Exception {
		MainActivity main = signIn();
		createService("CASH", LAT + 0.027, LNG); // about 3 km north
		String near = createService("CASH", LAT, LNG);
		sync();
		// Two services not yet accepted, the nearer one in the second row.
		assertTrue(text(main, R.id.MapFragmentService2Date).startsWith(main.getString(R.string.map_service_date_today, "")));
		// With two services the map refuses a third request before the request screen opens.
		click(main, R.id.MapFragmentConfirmButton);
		assertTrue(screenTexts(main).contains(main.getString(R.string.map_confirm_too_many_services)));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		dispatch(near, new JSONObject().put("state", "ON_ROAD").put("taxi_id", "T1"));
		sync();
		assertEquals(main.getString(R.string.map_service_on_road, "1024"), text(main, R.id.MapFragmentService2Date));
		// the ETA of the first service from the taxi on its way (2.9 km at 30 km/h), then of the one selected
		assertEquals(String.format(main.getString(R.string.map_ETA_more_1min), 5), text(main, R.id.MapFragmentETA));
		click(main, R.id.MapFragmentService2);
		assertEquals(near, DataModel.getInstance().getSelectedService().getId());
		// The second row's taxi T1 is at the user, so selecting it gives the arriving-now text.
		assertEquals(main.getString(R.string.map_ETA_now), text(main, R.id.MapFragmentETA));
		// Going from ON_ROAD back to ACCEPTED shows the reassignment notice and puts the row's
		// date back to accepted.
		dispatch(near, new JSONObject().put("state", "ACCEPTED"));
		sync();
		assertTrue(screenTexts(main).contains("Reasignando servicio"));
		assertTrue(text(main, R.id.MapFragmentService2Date).startsWith(main.getString(R.string.map_service_accepted_date_today, "")));
	}

	@Test
	public void aFinishedServiceOpensTheVoteWhichIsStored() throws Exception {
		MainActivity main = signIn();
		String id = finishedService(main);
		rate(main, R.id.VoteServiceFragmentRateTaxi, 4);
		rate(main, R.id.VoteServiceFragmentRateVehicle, 3);
		click(main, R.id.VoteServiceFragmentMessage);
		type(main, R.id.CustomReasonFragmentValue, "Muy amable");
		click(main, R.id.CustomReasonFragmentBack);
		assertEquals("Muy amable", text(main, R.id.VoteServiceFragmentMessageValue));
		// Accept sends both ratings and the message, then closes the vote screen. A later round
		// does not show the finished service again.
		click(main, R.id.VoteServiceFragmentAccept);
		LaunchApp.settle(1000);
		assertNull(main.findViewById(R.id.VoteServiceFragmentAccept));
		JSONObject vote = received(id).getJSONObject("vote");
		assertEquals(4, vote.getInt("driver_rating"));
		assertEquals(3, vote.getInt("vehicle_rating"));
		assertEquals("Muy amable", vote.getString("message"));
		sync();
		assertEquals(View.GONE, view(main, R.id.MapFragmentService1).getVisibility());
	}

	@Test
	public void theVoteNeedsBothRatingsAndBackSendsItToo() throws Exception {
		MainActivity main = signIn();
		String id = finishedService(main);
		rate(main, R.id.VoteServiceFragmentRateTaxi, 5);
		// With only the driver rated, accept is refused in the app and the backend gets no vote.
		click(main, R.id.VoteServiceFragmentAccept);
		assertTrue(screenTexts(main).contains(main.getString(R.string.vote_service_error)));
		assertFalse(received(id).has("vote"));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Back sends the vote as it stands, with the one rating given, and closes the screen. The
		// following sync does not open it again.
		back(main);
		LaunchApp.settle(1000);
		assertNull(main.findViewById(R.id.VoteServiceFragmentAccept));
		assertEquals(5, received(id).getJSONObject("vote").getInt("driver_rating"));
		sync();
		assertNull(main.findViewById(R.id.VoteServiceFragmentAccept));
	}

	@Test
	public void aServiceAtDestinationIsPaidWithATipAtThePasswordsFourthCharacter() throws Exception {
		MainActivity main = signIn();
		String id = payScreen(main, 20);
		// A fare of 20 shows as "20.00 €". Tip 2 adds 2.00, which makes the total 22.00.
		assertEquals("20.00 €", text(main, R.id.PayServiceFragmentAmountValue));
		assertEquals("20.00 €", text(main, R.id.PayServiceFragmentTotalAmountValue));
		touch(main, R.id.PayServiceFragmentTip2);
		assertEquals("2.00 €", text(main, R.id.PayServiceFragmentTipValue));
		assertEquals("22.00 €", text(main, R.id.PayServiceFragmentTotalAmountValue));
		back(main); // the pay screen stays
		click(main, R.id.PayServiceFragmentAccept);
		// Three keys send nothing. The fourth completes the password, which goes out with the
		// payment: total 22.0, password "1234".
		typePassword(main, "123");
		assertFalse(received(id).has("payment"));
		typePassword(main, "4");
		LaunchApp.settle(1000);
		JSONObject payment = received(id).getJSONObject("payment");
		assertEquals(22.0, payment.getDouble("total"), 0.001);
		assertEquals("1234", payment.getString("password"));
		assertTrue(screenTexts(main).contains(main.getString(R.string.pay_service_completed)));
		assertNull(main.findViewById(R.id.PayServiceFragmentAccept));
		sync();
		assertNull(main.findViewById(R.id.PayServiceFragmentAccept));
	}

	@Test
	public void tipsToggleAndSetTheTotalAndAPromoCodeShowsItsLine() throws Exception {
		MainActivity main = signIn();
		click(main, R.id.MapFragmentProfile);
		click(main, R.id.AccountFragmentPromoCode);
		type(main, R.id.PromoCodeFragmentValue, "BIENVENIDA");
		click(main, R.id.PromoCodeFragmentValidate);
		back(main);
		// The promo code is validated on the profile screen, and two backs return to the map.
		back(main);
		payScreen(main, 20);
		assertTrue(text(main, R.id.PayServiceFragmentPromoCode).contains("10"));
		touch(main, R.id.PayServiceFragmentTip1);
		// Tip 1 gives a total of 21.00. Tip 3 replaces it, giving a tip of 3.00, a total of 23.00,
		// and tip 1 unselected. Touching tip 3 again removes the tip and brings the total back to
		// 20.00.
		assertEquals("21.00 €", text(main, R.id.PayServiceFragmentTotalAmountValue));
		touch(main, R.id.PayServiceFragmentTip3);
		assertEquals("3.00 €", text(main, R.id.PayServiceFragmentTipValue));
		assertEquals("23.00 €", text(main, R.id.PayServiceFragmentTotalAmountValue));
		assertFalse(view(main, R.id.PayServiceFragmentTip1).isSelected());
		touch(main, R.id.PayServiceFragmentTip3);
		assertEquals("20.00 €", text(main, R.id.PayServiceFragmentTotalAmountValue));
	}

	@Test
	public void thePasswordBoxesFollowTypingAndDeletingAndAWrongPasswordPaysNothing() throws Exception {
		MainActivity main = signIn();
		String id = payScreen(main, 20);
		click(main, R.id.PayServiceFragmentAccept);
		typePassword(main, "12");
		assertFalse(text(main, R.id.password_second_character).isEmpty());
		EditText hidden = (EditText) view(main, R.id.password_hidden_edittext);
		// Deleting range 1 to 2 removes the second character, and its box empties with it.
		hidden.getText().delete(1, 2);
		assertEquals("", text(main, R.id.password_second_character));
		// The field now holds "1", so "999" makes "1999". That is four keys, which sends the
		// password and gets the backend's refusal.
		typePassword(main, "999");
		LaunchApp.settle(1000);
		assertFalse(received(id).has("payment"));
		assertTrue(screenTexts(main), screenTexts(main).contains("La contraseña de pago no es correcta"));
		// The pay screen is still open after the wrong password.
		view(main, R.id.PayServiceFragmentAccept);
	}

	@Test
	public void cancellingPayByAppLeavesTheServiceToCash() throws Exception {
		MainActivity main = signIn();
		String id = payScreen(main, 20);
		click(main, R.id.PayServiceFragmentCancel);
		assertTrue(screenTexts(main).contains(main.getString(R.string.pay_service_cancelled)));
		// Cancelling pay by app is stored on the backend as a switch to cash, and the pay screen
		// does not come back on the next round.
		assertEquals("CASH", received(id).getString("pay_method"));
		sync();
		assertNull(main.findViewById(R.id.PayServiceFragmentAccept));
	}

	@Test
	public void signingInAgainWithAServiceAtDestinationOpensItsPayScreen() throws Exception {
		MainActivity main = signIn();
		String id = payableService(main);
		// The service reaches destination after the synchroniser has already seen it, so only a
		// fresh read shows the pay screen.
		dispatch(id, new JSONObject().put("state", "DESTINATION").put("fare", 12.5));
		DataSyncrhonizer.getInstance().stopProces(); // no round comes between the sign-in and the refresh below
		click(main, R.id.MapFragmentProfile);
		// Closing the session and logging in again reads the services anew at sign-in, now with
		// the service at destination.
		click(main, R.id.AccountFragmentCloseSession);
		type(main, R.id.LoginFragmentUsername, "ana@example.com");
		type(main, R.id.LoginFragmentPassword, "secreto1");
		click(main, R.id.LoginFragmentAccept);
		// a drag of the map refreshes the services as read at sign-in
		View map = view(main, R.id.MapFragmentTouchableWrapper);
		// Hand-made events 0 to 20 apart in time make a drag of 50 by 50 pixels. The fare of 12.5
		// then shows as "12.50 €".
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 150, 0));
		LaunchApp.settle(1500);
		assertEquals("12.50 €", text(main, R.id.PayServiceFragmentAmountValue));
	}

	@Test
	public void pushRegistersTheSignedInUserAndShowsAMessageWhileTheAppRuns() throws Exception {
		MainActivity main = signIn();
		// Signing in starts a service with the C2DM REGISTER action. The REGISTRATION broadcast
		// then gives the app an id, which it stores on the backend for the user's email.
		Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
		LaunchApp.settle(1000);
		assertEquals("reg-42", backend("GET", "/control/devices?email=ana@example.com", null).getString("registration_id"));
		// A RECEIVE broadcast carrying a message shows that message on screen while the activity
		// runs.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Tu taxi está llegando"));
		LaunchApp.settle(500);
		assertTrue(screenTexts(main).contains("Tu taxi está llegando"));
	}

	/** Re-created with their saved state, the waiting, cancel and pay screens come back and go on. */
	@Test
	public void theWaitingCancelAndPayScreensComeBackWhenTheActivityIsRecreated() throws Exception {
		MainActivity main = signIn();
		String id = requestNow(main);
		// Each recreate replaces main. The waiting, cancel and pay screens each come back, so the
		// next click finds its view on the new instance.
		main = recreate(main);
		click(main, R.id.LoadingServiceFragmentCancel);
		main = recreate(main);
		click(main, R.id.CancelServiceFragmentByError);
		click(main, R.id.CancelServiceFragmentAccept);
		assertTrue(received(id).getJSONObject("cancellation").getBoolean("requested_by_mistake"));
		// A new payable service is made after the first one was cancelled. With no tip, the total
		// paid is the fare of 20.0.
		String paid = payScreen(main, 20);
		main = recreate(main);
		click(main, R.id.PayServiceFragmentAccept);
		typePassword(main, "1234");
		LaunchApp.settle(1000);
		assertEquals(20.0, received(paid).getJSONObject("payment").getDouble("total"), 0.001);
	}

	private MainActivity signIn() throws Exception {
		return startSignedIn("ana@example.com", "secreto1");
	}

	/** Requests a taxi for now at the map's address through the request screen; the waiting screen shows. */
	private static String requestNow(MainActivity main) {
		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentAccept);
		LaunchApp.settle(700);
		// Fails here if the waiting screen did not open. getServiceShowingLoading then names the
		// service it shows.
		view(main, R.id.LoadingServiceFragmentCancel);
		return DataModel.getInstance().getServiceShowingLoading().getId();
	}

	/** A service finished by the dispatch after the synchroniser saw it: the vote screen shows. */
	private String finishedService(MainActivity main) throws Exception {
		String id = createService("CASH", LAT, LNG);
		// Two rounds are needed: the first lets the app see the service, the second brings
		// FINALIZED, and only then does the vote screen open.
		sync();
		dispatch(id, new JSONObject().put("state", "FINALIZED"));
		sync();
		view(main, R.id.VoteServiceFragmentAccept);
		return id;
	}

	/** A card on the pay page, an app payment password 1234 and a service paid by app, seen by the synchroniser. */
	private String payableService(MainActivity main) throws Exception {
		String userId = DataModel.getInstance().getUser().getId();
		// The card goes form-encoded to the payment page, and the password goes as JSON. call
		// writes each body as given.
		call("POST", "/secure/payment.php?userId=" + userId, "card=4111111111111111");
		call("POST", "/users/" + userId + "/app_payment_password", "{\"password\":\"1234\"}");
		String id = createService("APP", LAT, LNG);
		sync();
		return id;
	}

	/** The dispatch moves a service paid by app to destination with a fare: the pay screen shows. */
	private String payScreen(MainActivity main, double fare) throws Exception {
		String id = payableService(main);
		dispatch(id, new JSONObject().put("state", "DESTINATION").put("fare", fare));
		sync();
		view(main, R.id.PayServiceFragmentAccept);
		return id;
	}

	private String createService(String payMethod, double latitude, double longitude) throws Exception {
		// The address text is always "Calle Mayor, 1" and the location is the one given.
		// start_date is the current time in dd/MM/yyyy HH:mm:ss.
		JSONObject request = new JSONObject().put("address", "Calle Mayor, 1").put("now", true)
				.put("location", new JSONObject().put("latitude", latitude).put("longitude", longitude))
				.put("start_date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date()))
				.put("options", new JSONObject()).put("message", "").put("pay_method", payMethod);
		return new JSONObject(call("POST", "/services", request.toString())).getString("id");
	}

	/** A backend call with the signed-in user's token and the body as given. */
	private static String call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7551" + path).openConnection();
		c.setRequestMethod(method);
		// The token is read from DataModel at call time, so a user must be signed in. A body is
		// always written, even for an empty string.
		c.setRequestProperty("Authorization", "Bearer " + DataModel.getInstance().getUser().getToken());
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		int status = c.getResponseCode();
		// An empty reply body makes next() throw. From status 400 up, the status and body are
		// thrown together.
		String text = new Scanner(status < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
		if (status >= 400) throw new IllegalStateException(status + " " + text);
		return text;
	}

	private static JSONObject received(String serviceId) throws Exception {
		return backend("GET", "/control/services/" + serviceId, null);
	}

	/** The synchroniser's next round. */
	private static void sync() {
		// idleFor moves the main looper's clock ahead by one SYNC_PERIOD and runs the tasks that
		// fall due. The settle then lets the round's results reach the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataSyncrhonizer.SYNC_PERIOD));
		LaunchApp.settle(1500);
	}

	private static void back(Activity activity) {
		activity.onBackPressed();
		// A shorter settle than a click's.
		LaunchApp.settle(500);
	}

	/** A finger lifted on the view (the tip buttons act on the touch). */
	private static void touch(Activity activity, int id) {
		// A lone ACTION_UP at (0, 0), with no DOWN before it.
		view(activity, id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		LaunchApp.settle(300);
	}

	/**
	 * Sets the rating directly, with no touch and no settle.
	 */
	private static void rate(Activity activity, int id, int stars) {
		((RatingBar) view(activity, id)).setRating(stars);
	}

	/** Types into the hidden password field one key at a time. */
	private static void typePassword(Activity activity, String keys) {
		// Each key is a separate append, so the field changes once per character as the password
		// boxes follow it. The settle comes once, after the last key.
		for (char key : keys.toCharArray()) {
			((EditText) view(activity, R.id.password_hidden_edittext)).append(String.valueOf(key));
		}
		LaunchApp.settle(300);
	}
}
