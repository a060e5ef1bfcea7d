package com.dorriren.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash activity, shows a loading animation, checks the SD card and Google Play Services and then closes itself to
 * launch the TutorialActivity or the MainActivity
 * 
 */
public class SplashActivity extends Activity {
	/**
	 * Dialog shown when a startup requirement is missing (SD card or Google Play Services)
	 */
	private AlertDialog	customDialog;
	/**
	 * Two seconds timer to launch the Main activity
	 */
	private Timer		timer;
	/**
	 * Milliseconds to wait from activity initiation to launch MainActivity
	 */
	private int			splashDelay = 2000;

	/*
	 *  (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Crash reporting is registered before the layout is set, so it is in place before any
		// view or service check runs.
		super.onCreate(savedInstanceState);
		registerCrashlytics();

		setContentView(R.layout.splash);

		ImageView splashLoading = (ImageView) findViewById(R.id.splash_loading);
		if (splashLoading != null) {
			splashLoading.setVisibility(View.VISIBLE);
			// Assumes the splash_loading image in the layout is an AnimationDrawable; any other
			// drawable throws ClassCastException here.
			AnimationDrawable frameAnimation = ((AnimationDrawable) splashLoading.getDrawable());
			frameAnimation.start();
			frameAnimation.setVisible(true, true);
		}

		// SD card is checked first and Play Services only when it is mounted. Only SUCCESS starts
		// the timer, so on either error no next activity is launched and the dialog is the only
		// way out.
		if (Utils.isSDCARDMounted()) {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			if (resultCode == ConnectionResult.SUCCESS) {
				startTimer();
			} else {
				// Error has occurred on Google Play Services Availability
				// SDCARD available, we must show an alert to the user to show error message
				showGooglePlayServicesRequiredError();
			}
		} else {
			// Error has occurred on SDCARD access
			// SDCARD not available, we must show an alert to the user to show error message
			showRequiredError(getString(R.string.splash_sd_card_error));
		}
	}

	/**
	 * Leaving the splash before the two seconds stops the timer, so no next activity starts.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Hook for crash reporting when the application is not in debug mode; currently it does nothing
	 */
	private void registerCrashlytics() {
		if (!Utils.isInDebug())
			;
	}

	/**
	 * 2 seconds timer to launch TutorialActivity or MainActivity
	 */
	private void startTimer() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs once, on the Timer's background thread, splashDelay ms (2000) after
				// startTimer. The splash is finished before the next activity starts so it is not
				// left in the back stack.
				finish();
				if (DataModel.getInstance().getShowTutorial()) {
					// Start TutorialActivity
					Intent tutorialIntent = new Intent().setClass(SplashActivity.this, TutorialActivity.class);
					startActivity(tutorialIntent);
				} else {
					// Start MainActivity
					Intent mainIntent = new Intent().setClass(SplashActivity.this, MainActivity.class);
					startActivity(mainIntent);
				}
			}
		};
		timer = new Timer();
		timer.schedule(task, splashDelay);
	}

	private void showRequiredError(String error) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogTheme);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.error));

		LayoutInflater li = LayoutInflater.from(ctw);
		View promptsView = li.inflate(R.layout.dialog_question, null);

		TextView questionTextView = (TextView) promptsView.findViewById(R.id.DialogQuestionText);
		questionTextView.setText(error);

		// set dialog view to alertdialog builder
		alertDialogBuilder.setView(promptsView).setPositiveButton(R.string.ok, null);
		// Back key cannot close the dialog, so the positive button is the only exit and it always
		// finishes the activity.
		alertDialogBuilder.setCancelable(false);

		customDialog = alertDialogBuilder.create();

		// getButton returns null until the dialog is shown, so the click handler is attached in
		// onShow. Replacing the button's listener also drops the automatic dismiss, which is why
		// dismiss is called explicitly.
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = (customDialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						customDialog.dismiss();
						finish();
					}
				});
			}
		});

		// show it
		customDialog.show();
		// Applied after show() so the full-width size is set on the created window.
		customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private void showGooglePlayServicesRequiredError() {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogTheme);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw);
		// set title
		alertDialogBuilder.setTitle(getString(R.string.error));

		LayoutInflater li = LayoutInflater.from(ctw);
		View promptsView = li.inflate(R.layout.dialog_question, null);

		TextView questionTextView = (TextView) promptsView.findViewById(R.id.DialogQuestionText);
		questionTextView.setText(getString(R.string.splash_google_services_not_available));

		// set dialog view to alertdialog builder
		alertDialogBuilder.setView(promptsView).setPositiveButton(R.string.splash_google_services_install, null);
		alertDialogBuilder.setCancelable(false);

		customDialog = alertDialogBuilder.create();

		// the positive button opens the store to install Google Play Services
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = (customDialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						installGooglePlayServices();
					}
				});
			}
		});

		// show it
		customDialog.show();
		customDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Tries the Play Store app with the http URL, then the Play Store app with the market URL,
	 * then any app for the http URL. The last attempt is not caught, so with no handler at all the
	 * exception propagates. On every other path the dialog is dismissed and the splash closed.
	 */
	private void installGooglePlayServices() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setPackage("com.android.vending");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setPackage("com.android.vending");
				startActivity(intent);
			} catch (ActivityNotFoundException ie) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
			}
		}
		customDialog.dismiss();
		finish();
	}
}
