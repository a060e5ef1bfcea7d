/*
 * Robolectric tests of how the app starts: which screen the first and later launches open, the
 * splash dialogs shown when the SD card or Google Play services is missing, and the tutorial's
 * pager, close button and back key. Each test sets up the device before launching, for example by
 * removing a package from the shadow PackageManager, then starts the app through LaunchApp. It
 * then checks the visible texts or the next Intent that the shadow application recorded. No user
 * is saved before the first assertion, so a fresh start is expected to land on the tutorial.
 */
package com.dorriren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch and the tutorial. */
public class StartupTest extends AppTestCase {

	@Test
	public void firstStartShowsTheTutorialAndLaterStartsTheMapWithTheUserKept() {
		// With no user kept yet, the launch must open TutorialActivity; once a user is saved and
		// the model re-initialised, the same start must give a MainActivity.
		assertEquals(TutorialActivity.class, LaunchApp.start().getClass());
		User user = new User();
		user.setEmail("ana@example.com");
		DataModel.getInstance().saveUser(user);
		// a new process reads what the last one kept
		DataModel.initialize(RuntimeEnvironment.getApplication());
		// Checks that the email survived the re-initialisation before the second launch relies on
		// it.
		assertEquals("ana@example.com", DataModel.getInstance().getUser().getEmail());
		MainActivity main = (MainActivity) LaunchApp.start();
		// The screen texts are the failure message, so a wrong or missing address shows what the
		// map screen held instead.
		assertTrue(screenTexts(main), text(main, R.id.MapFragmentAddress).startsWith("Puerta del Sol"));
	}

	@Test
	public void withoutSdCardTheDialogsOkClosesTheApp() {
		// Set before start, because the splash reads the device state as it starts; the first
		// argument false is the case that must bring up the SD card error.
		LaunchApp.prepareDevice(false, true);
		Activity splash = LaunchApp.start();
		assertTrue(screenTexts(splash).contains(splash.getString(R.string.splash_sd_card_error)));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		// Null means no activity was started at all, so OK only closes the splash and never goes
		// on to the tutorial or the map.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void withoutPlayServicesTheButtonOpensTheStore() {
		// With the package gone, the stub GooglePlayServicesUtil returns SERVICE_MISSING, which is
		// the case that must bring up the store dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
		Activity splash = LaunchApp.start();
		assertTrue(screenTexts(splash).contains(splash.getString(R.string.splash_google_services_not_available)));
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Only the package id at the end is checked, so the store link's scheme and host are free.
		assertTrue(store.getDataString().endsWith("id=com.google.android.gms"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tutorialPagesMoveTheBulletAndCloseOpensTheMap() {
		Activity tutorial = LaunchApp.start();
		ViewPager pager = (ViewPager) view(tutorial, R.id.HowToPager);
		// Index 2 is the third page: it must light the third bullet and show the how_to_step4
		// title, so this test pins that offset between page index and string names.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(2, false);
		LaunchApp.settle(300);
		assertEquals(R.drawable.ic_how_to_step_active, bullet(tutorial, R.id.HowToStep3Bullet));
		assertEquals(R.drawable.ic_how_to_step_inactive, bullet(tutorial, R.id.HowToStep1Bullet));
		assertTrue(screenTexts(tutorial).contains(tutorial.getString(R.string.how_to_step4_top_title)));
		click(tutorial, R.id.TutorialClose);
		assertTrue(tutorial.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backInTheTutorialAlsoGoesToTheMap() {
		Activity tutorial = LaunchApp.start();
		tutorial.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Back on the splash before its two seconds: nothing opens afterwards. */
	@Test
	public void backOnTheSplashOpensNothingAfterwards() throws Exception {
		// setup() runs create, start, resume and visible, so the splash's two-second delay is
		// already pending before back is pressed.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// Sleeping past the two seconds and then settling gives any pending start its chance; none
		// may have been started.
		Thread.sleep(2500);
		LaunchApp.settle(300);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Re-created with its saved state, the tutorial keeps its pages and close still opens the map. */
	@Test
	public void theTutorialComesBackWhenTheActivityIsRecreated() {
		// The recreated instance is what gets paged and closed below, so its pager must work again
		// after restoring state.
		Activity tutorial = recreate(LaunchApp.start());
		((ViewPager) view(tutorial, R.id.HowToPager)).setCurrentItem(2, false);
		LaunchApp.settle(300);
		assertTrue(screenTexts(tutorial).contains(tutorial.getString(R.string.how_to_step4_top_title)));
		click(tutorial, R.id.TutorialClose);
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	private static int bullet(Activity activity, int id) {
		// getCreatedFromResId is Robolectric's record of the resource a drawable was built from,
		// which lets a bullet be compared with R.drawable ids.
		return shadowOf(((ImageView) view(activity, id)).getDrawable()).getCreatedFromResId();
	}
}
