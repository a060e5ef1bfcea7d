/*
 * Drives the map, the address search and the taxi request screens of MainActivity, signing in
 * where a request must reach the backend. Tests move the map in three ways: synthetic touch drags,
 * new GPS fixes through Robolectric's LocationManager shadow, and address searches through pick,
 * which polls the result list until the wanted name appears. Dates and times go through the app's
 * real picker dialogs, whose pickers find locates by walking the latest dialog's view tree.
 * Results are read back from on-screen texts, list rows and the DataModel singleton. The expected
 * strings are the app's Spanish texts and the backend's answers for the starting location that
 * LaunchApp sets.
 */
package com.dorriren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The map, the address search and a taxi request, with the back key inside them. */
public class MapAndRequestTest extends AppTestCase {

	@Test
	public void mapShowsStreetAndNearestTaxiFollowsDragAndCentresOnMe() {
		MainActivity main = startMain();
		// Before any move, the street and the taxi-here text both come from LaunchApp's first fix.
		assertEquals("Puerta del Sol, 1", text(main, R.id.MapFragmentAddress));
		assertEquals("Hay un taxi aquí mismo", text(main, R.id.MapFragmentETA));
		// Moving the map by 205 by 37 pixels shifts its centre, and the shown address follows that
		// new centre.
		drag(main, 205, 37);
		assertEquals("Calle del Arenal, 8", text(main, R.id.MapFragmentAddress));
		laterFix(40.4250, -3.6880);
		// The centre button moves the map to the fix given just before. The extra settle leaves
		// time to look up the street and the ETA of the new centre.
		click(main, R.id.MapFragmentCenter);
		LaunchApp.settle(1000);
		assertEquals("Calle de Serrano, 20", text(main, R.id.MapFragmentAddress));
		assertEquals("Taxi a 1 minuto", text(main, R.id.MapFragmentETA));
		// The call button asks for confirmation first. Only the positive button starts
		// ACTION_CALL, which is read back from the shadow's list of started activities.
		click(main, R.id.MapFragmentCall);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:900000000", call.getDataString());
	}

	@Test
	public void locationOffDialogOpensLocationSettings() {
		// GPS is turned off before the launch, so the app finds it off at start and its dialog
		// lists the provider as "- GPS".
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = startMain();
		// The screen texts double as the failure message, so a failed run shows what was on
		// screen.
		assertTrue(screenTexts(main), screenTexts(main).contains("- GPS"));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void searchedStreetCentresTheMapAndIsOfferedAsFavourite() {
		MainActivity main = startMain();
		click(main, R.id.MapFragmentSelectAddress);
		// Picking a searched street centres the map on it and also stores it, so reopening the
		// search shows that street alone before anything is typed.
		pick(main, "arenal", "Calle del Arenal, 8");
		assertEquals("Calle del Arenal, 8", text(main, R.id.MapFragmentAddress));
		click(main, R.id.MapFragmentSelectAddress);
		assertEquals(Arrays.asList("Calle del Arenal, 8"), listed(main));
		type(main, R.id.SearchAddressEditText, "calle");
		// Typing "calle" starts a search. The longer settle gives its results time to arrive
		// before the rows are counted.
		LaunchApp.settle(1500);
		assertTrue(listed(main).size() > 5);
		// The close icon empties the field, and the list falls back to the stored favourite.
		click(main, R.id.SearchAddressCloseImageView);
		assertEquals("", text(main, R.id.SearchAddressEditText));
		assertEquals(Arrays.asList("Calle del Arenal, 8"), listed(main));
		main.onBackPressed();
		LaunchApp.settle(800);
		// After back, the search screen's edit text is gone from the view tree.
		assertNull(main.findViewById(R.id.SearchAddressEditText));
	}

	@Test
	public void favouritesKeepTheTenNewestFirstWithoutRepeats() {
		// Ten favourites named Favorita 0 to 9 are saved before the launch, which is already the
		// list's full size of ten.
		User user = new User();
		for (int i = 0; i < 10; i++) {
			Address address = new Address();
			address.setName("Favorita " + i);
			user.getFavouriteAdresses().add(address);
		}
		DataModel.getInstance().saveUser(user);
		MainActivity main = startMain();
		click(main, R.id.MapFragmentSelectAddress);
		type(main, R.id.SearchAddressEditText, "ma");
		LaunchApp.settle(800);
		assertEquals(10, listed(main).size());
		pick(main, "mayor", "Plaza Mayor, 5");
		click(main, R.id.MapFragmentSelectAddress);
		pick(main, "arenal", "Calle del Arenal, 8");
		click(main, R.id.MapFragmentSelectAddress);
		pick(main, "plaza", "Plaza Mayor, 5");
		click(main, R.id.MapFragmentSelectAddress);
		// Trace: Plaza Mayor goes in front and Favorita 9 drops off. Calle del Arenal goes in
		// front and Favorita 8 drops off. Picking Plaza Mayor again adds nothing and leaves the
		// order unchanged.
		assertEquals(Arrays.asList("Calle del Arenal, 8", "Plaza Mayor, 5", "Favorita 0", "Favorita 1", "Favorita 2",
				"Favorita 3", "Favorita 4", "Favorita 5", "Favorita 6", "Favorita 7"), listed(main));
	}

	@Test
	public void requestNowWaitsThenBusinessServiceInAnHourIsRowTwoAndAThirdIsRefused() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto1");
		User user = DataModel.getInstance().getUser();
		// Puts a company account on the user straight on the backend, with the user's own token,
		// so the later business payment has an account to check against.
		put("/users/" + user.getId(), user.getToken(), new JSONObject().put("company_account",
				new JSONObject().put("number", "E-7").put("user", "ana").put("password", "clave")));
		click(main, R.id.MapFragmentConfirmButton);
		assertEquals("Puerta del Sol, 1", text(main, R.id.RequestFragmentAddressValue));
		assertEquals("Ahora", text(main, R.id.RequestFragmentDateValue));
		// A request for now opens the waiting screen. Back then returns to the map, and this
		// request is the one that holds the first service row.
		click(main, R.id.RequestFragmentAccept);
		assertTrue(view(main, R.id.LoadingServiceFragmentCancel).isShown());
		main.onBackPressed();
		LaunchApp.settle(800);

		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentDate);
		// Picks a time one hour ahead through the real date and time dialogs. The request screen's
		// date value must end with its HH:mm.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 1);
		pickDateTime(main, later);
		main.onBackPressed();
		LaunchApp.settle(800);
		// Locale.US keeps the digits plain whatever the default locale. The Calendar and the
		// formatter share the default time zone.
		String time = new SimpleDateFormat("HH:mm", Locale.US).format(later.getTime());
		assertTrue(text(main, R.id.RequestFragmentDateValue).endsWith(time));
		click(main, R.id.RequestFragmentOptions);
		click(main, R.id.RequestOptionsFragmentPet);
		click(main, R.id.RequestOptionsFragmentEco);
		click(main, R.id.RequestOptionsFragmentTaxiSix);
		// Each back goes up one screen: from the message screen to the options screen, then to the
		// request screen.
		click(main, R.id.RequestOptionsFragmentMessage);
		type(main, R.id.RequestMessageFragmentValue, "Llevo un perro pequeño");
		main.onBackPressed();
		LaunchApp.settle(800);
		assertEquals("Llevo un perro pequeño", text(main, R.id.RequestOptionsFragmentMessageValue));
		main.onBackPressed();
		LaunchApp.settle(800);
		// The pet, eco and six-seat choices all show on the request screen once the options screen
		// is closed.
		assertTrue(view(main, R.id.RequestFragmentPet).isShown() && view(main, R.id.RequestFragmentEco).isShown()
				&& view(main, R.id.RequestFragmentTaxiSix).isShown());
		// Business payment opens the account screen. With the right password, save sends the
		// request and returns to the map, where it takes the second row.
		click(main, R.id.RequestFragmentPayBusiness);
		type(main, R.id.BusinessAccountFragmentPassword, "clave");
		click(main, R.id.BusinessAccountFragmentSave);
		assertTrue(screenTexts(main), view(main, R.id.MapFragmentService2).isShown());
		assertEquals("Puerta del Sol, 1", text(main, R.id.MapFragmentService2Address));
		assertTrue(text(main, R.id.MapFragmentService2Date).endsWith(time));
		// The user's services are keyed by row number as a string, so "2" is the request just
		// made.
		assertEquals("BUSINESS", user.getServices().get("2").getPayMethod());

		click(main, R.id.MapFragmentConfirmButton);
		// A third request is refused while two services are running.
		assertTrue(screenTexts(main).contains("Ya tienes dos servicios en curso."));
	}

	@Test
	public void withNoTaxiNearOnlyARequestMoreThanHalfAnHourAheadIsAccepted() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto1");
		// Moves to a fix far from the start, where the ETA text says no taxi is near.
		laterFix(41.3874, 2.1686);
		click(main, R.id.MapFragmentCenter);
		LaunchApp.settle(1000);
		assertEquals("No hay taxis cerca", text(main, R.id.MapFragmentETA));
		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentAddress);
		// The request's address is changed through the same search screen that the map uses.
		pick(main, "mayor", "Calle Mayor, 50");
		assertEquals("Calle Mayor, 50", text(main, R.id.RequestFragmentAddressValue));
		// The same refusal comes for now and for the 30-minute shortcut, so 30 minutes ahead does
		// not pass. Only the 40-minute time picked later is accepted.
		String refused = "No hay taxis cerca. Pide el taxi con al menos 30 minutos de antelación.";
		click(main, R.id.RequestFragmentAccept);
		assertTrue(screenTexts(main).contains(refused));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		click(main, R.id.RequestFragmentDate);
		click(main, R.id.RequestDateFragment30Min);
		main.onBackPressed();
		LaunchApp.settle(800);
		click(main, R.id.RequestFragmentAccept);
		assertTrue(screenTexts(main).contains(refused));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		click(main, R.id.RequestFragmentDate);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.MINUTE, 40);
		pickDateTime(main, later);
		main.onBackPressed();
		LaunchApp.settle(800);
		click(main, R.id.RequestFragmentAccept);
		// The accepted later request lands straight on the map, in the first service row.
		assertEquals("Calle Mayor, 50", text(main, R.id.MapFragmentService1Address));
		assertTrue(view(main, R.id.MapFragmentService1).isShown());
	}

	@Test
	public void packagingAndPetExcludeEachOtherAppPayNeedsActivePaymentBusinessNeedsPassword() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto1");
		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentOptions);
		// Held across the clicks, because the same CheckBox objects are read after each one.
		CheckBox packaging = (CheckBox) view(main, R.id.RequestOptionsFragmentPackaging);
		CheckBox pet = (CheckBox) view(main, R.id.RequestOptionsFragmentPet);
		click(main, R.id.RequestOptionsFragmentPackaging);
		click(main, R.id.RequestOptionsFragmentPet);
		// Packaging then pet leaves only pet checked, and the next click on packaging unchecks
		// pet: each box clears the other.
		assertTrue(!packaging.isChecked() && pet.isChecked());
		click(main, R.id.RequestOptionsFragmentPackaging);
		assertTrue(packaging.isChecked() && !pet.isChecked());
		main.onBackPressed();
		LaunchApp.settle(800);
		assertTrue(view(main, R.id.RequestFragmentPack).isShown());
		assertFalse(view(main, R.id.RequestFragmentPet).isShown());
		click(main, R.id.RequestFragmentPayApp);
		// App payment is refused because nothing in this test has activated it for the account.
		assertTrue(screenTexts(main).contains("El pago con la app no está activo en tu cuenta."));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		click(main, R.id.RequestFragmentPayBusiness);
		click(main, R.id.BusinessAccountFragmentSave);
		// An empty password is stopped with a message. The wrong password "otra" then gets the
		// account-data error.
		assertTrue(screenTexts(main).contains("Rellena la contraseña de la cuenta de empresa."));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		type(main, R.id.BusinessAccountFragmentPassword, "otra");
		click(main, R.id.BusinessAccountFragmentSave);
		assertTrue(screenTexts(main).contains("Los datos de la cuenta de empresa no son correctos"));
		// None of the refused attempts created a service.
		assertTrue(DataModel.getInstance().getUser().getServices().isEmpty());
	}

	/** Re-created with its saved state, the request overlay and the address search go on; the message and a refused date keep their values. */
	@Test
	public void theRequestScreensComeBackWhenTheActivityIsRecreated() throws Exception {
		MainActivity main = startSignedIn("ana@example.com", "secreto1");
		click(main, R.id.MapFragmentConfirmButton);
		click(main, R.id.RequestFragmentOptions);
		click(main, R.id.RequestOptionsFragmentMessage);
		type(main, R.id.RequestMessageFragmentValue, "Llevo un perro pequeño");
		main.onBackPressed();
		LaunchApp.settle(800);
		// Recreated on the request screen after the message was entered and the options screen was
		// reached again.
		main = recreate(main);
		click(main, R.id.RequestOptionsFragmentMessage);
		// Right after the recreation, the reopened message screen does not show its value field.
		assertFalse(view(main, R.id.RequestOptionsFragmentMessageValue).isShown());
		main.onBackPressed(); // nothing typed: the message stays
		LaunchApp.settle(800);
		assertEquals("Llevo un perro pequeño", text(main, R.id.RequestOptionsFragmentMessageValue));
		main.onBackPressed();
		LaunchApp.settle(800);
		click(main, R.id.RequestFragmentDate);
		Calendar far = Calendar.getInstance();
		far.add(Calendar.DAY_OF_MONTH, 20);
		click(main, R.id.RequestDateFragmentDateLayout);
		// A date twenty days ahead is too late. After the dialog and back, the date value is still
		// "Ahora", so a refused date changes nothing.
		inDialog(DatePicker.class).updateDate(far.get(Calendar.YEAR), far.get(Calendar.MONTH), far.get(Calendar.DAY_OF_MONTH));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screenTexts(main).contains(main.getString(R.string.request_date_too_late)));
		main.onBackPressed();
		LaunchApp.settle(800);
		assertEquals("Ahora", text(main, R.id.RequestFragmentDateValue));
		click(main, R.id.RequestFragmentAddress);
		// Recreated while the address search is open, so pick works on the new activity's search
		// screen.
		main = recreate(main);
		pick(main, "mayor", "Calle Mayor, 50");
		assertEquals("Calle Mayor, 50", text(main, R.id.RequestFragmentAddressValue));
	}

	/** A fix that the GPS reports a minute after the first (updates come at most every 10 s). */
	private static void laterFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		// Both clocks are moved 60 s ahead: 60000 ms of wall time and 60000000000 ns of elapsed
		// time. The fix is therefore newer than LaunchApp's first one whichever clock the app
		// compares.
		location.setTime(System.currentTimeMillis() + 60000);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 60000000000L);
		// The fix is delivered through the LocationManager shadow and then settled, so the app has
		// the new position before the next click.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		LaunchApp.settle(300);
	}

	/** Drags the map by (dx, dy) pixels and lets the settled map look up its centre. */
	private static void drag(Activity activity, int dx, int dy) {
		View map = view(activity, R.id.MapFragmentTouchableWrapper);
		// Starts half the drag up and left of the view's centre, so the gesture is centred on it.
		// With a width of 400, dx 205 moves x from 97.5 to 302.5.
		float x = map.getWidth() / 2f - dx / 2f, y = map.getHeight() / 2f - dy / 2f;
		long t = SystemClock.uptimeMillis();
		// One down, one move and one up event share the same downTime and come 50 ms apart. They
		// go to the touchable wrapper around the map.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// The long settle leaves time for the map to stop and for the address of its new centre to
		// be looked up.
		LaunchApp.settle(2000);
	}

	/** Types in the address search and picks the row of that name once listed. */
	private static void pick(Activity activity, String text, String name) {
		type(activity, R.id.SearchAddressEditText, text);
		// Polls up to 50 times, with a settle of 100 between checks, because results arrive after
		// the typing. The row is found by its exact name.
		for (int wait = 0; wait < 50; wait++) {
			int row = listed(activity).indexOf(name);
			if (row >= 0) {
				((ListView) view(activity, R.id.SearchAddressListView)).performItemClick(null, row, row);
				LaunchApp.settle(1500);
				return;
			}
			LaunchApp.settle(100);
		}
		// Reached only when no poll found the name.
		throw new AssertionError(name + " not listed for " + text);
	}

	private static List<String> listed(Activity activity) {
		ListView list = (ListView) view(activity, R.id.SearchAddressListView);
		List<String> names = new ArrayList<String>();
		// Counts every adapter item, not just the visible rows. Each item must be an Address, or
		// the cast throws.
		for (int i = 0; i < list.getCount(); i++) names.add(((Address) list.getItemAtPosition(i)).getName());
		return names;
	}

	/** On the date screen: the date picker, then the time picker. */
	private static void pickDateTime(Activity activity, Calendar at) {
		click(activity, R.id.RequestDateFragmentDateLayout);
		// Calendar months start at 0, and updateDate takes them that way, so the month passes
		// through unchanged.
		inDialog(DatePicker.class).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		click(activity, R.id.RequestDateFragmentTimeLayout);
		TimePicker picker = inDialog(TimePicker.class);
		// HOUR_OF_DAY gives 0 to 23, the range that setCurrentHour takes.
		picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(at.get(Calendar.MINUTE));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static <T extends View> T inDialog(Class<T> type) {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// A depth-first search from the given view. The first match in child order is returned,
		// and null comes back if none matches, which inDialog passes on to its caller.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	private static void put(String path, String token, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:7551" + path).openConnection();
		c.setRequestMethod("PUT");
		// Sends the user's token as a Bearer header. Unlike backend(), it reads no body and only
		// checks for a 200 status.
		c.setRequestProperty("Authorization", "Bearer " + token);
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
	}
}
