/*
 * Hosts a map fragment and stacks full-screen overlay containers over it in one layout container,
 * for address search, login, account, service request, cancel, loading, SMS validation, vote and
 * pay. Each overlay container has a field that is set when it opens and cleared when its last
 * screen closes. areBehindFragmentsOpen reads those fields to decide whether a new overlay may
 * open and whether the map should refresh. Back presses go through processedBackKey, which pops
 * the child stack of the first open overlay in a fixed order. Most *Done callbacks reuse that back
 * path. Push registration and the push listener follow the logged-in user across onResume and
 * onDestroy.
 */
package com.dorriren.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.dorriren.mobile.asynctasks.FetchUserInfoAsynctask;
import com.dorriren.mobile.model.Address;
import com.dorriren.mobile.model.DataModel;
import com.dorriren.mobile.model.PayServiceRequest;
import com.dorriren.mobile.model.Service;
import com.dorriren.mobile.model.ServiceState;
import com.dorriren.mobile.model.User;
import com.dorriren.mobile.model.VoteServiceRequest;
import com.dorriren.mobile.push.C2DMBaseReceiver;
import com.dorriren.mobile.push.C2DMessaging;
import com.dorriren.mobile.push.PushMessage;
import com.dorriren.mobile.synchronize.DataSyncrhonizer;
import com.dorriren.mobile.utils.Utils;

import com.google.android.gms.maps.SupportMapFragment;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class MainActivity extends FragmentActivity implements C2DMBaseReceiver.OnNewPushListener {
	/**
	 * Assigned in onCreate, either new or taken back from the fragment manager; every other method
	 * calls it without a null check.
	 */
	private MapFragment mapFragment;
	/**
	 * Each overlay field is set by its open method and nulled by processedBackKey, payServiceDone
	 * or closeLoadingService once its last child screen closes.
	 */
	private RequestContainerFragment requestServiceContainerFragment;
	private SearchAddressFragment searchAddressFragment;
	private LoginContainerFragment loginContainerFragment;
	private AccountContainerFragment accountContainerFragment;
	private CancelServiceContainerFragment cancelServiceContainerFragment;
	private ValidateSMSContainerFragment validateSMSContainerFragment;
	private LoadingServiceContainerFragment loadingServiceContainerFragment;
	private VoteServiceContainerFragment voteServiceContainerFragment;
	private PayServiceContainerFragment payServiceContainerFragment;
	/**
	 * True from onSaveInstanceState until the next onResume; openVoteService refuses to open while
	 * it is set, because a plain commit after state is saved throws IllegalStateException.
	 */
	private boolean onSaveInstanceStateWasCalled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

		setContentView(R.layout.main);
		
		// Added only on first creation, because on re-creation the fragment manager restores the
		// fragments it already had: the map and the open overlays are taken back from it.
		if (savedInstanceState == null) {
			mapFragment = new MapFragment(); 
			getSupportFragmentManager().beginTransaction().add(R.id.MainContainer, mapFragment).commit();
		} else {
			// instanceof is false for null, so a null slot from getFragments passes the first two
			// tests and is skipped by the continue line.
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof MapFragment) mapFragment = (MapFragment) fragment;
				else if (fragment instanceof SearchAddressFragment) searchAddressFragment = (SearchAddressFragment) fragment;
				// An overlay whose screens were all closed stays in the manager: only open ones count.
				// The nested map fragment is no overlay, and asking it for a child manager now breaks its restore.
				else if (fragment == null || fragment instanceof SupportMapFragment || fragment.getChildFragmentManager().getBackStackEntryCount() == 0) continue;
				else if (fragment instanceof RequestContainerFragment) requestServiceContainerFragment = (RequestContainerFragment) fragment;
				else if (fragment instanceof LoginContainerFragment) loginContainerFragment = (LoginContainerFragment) fragment;
				else if (fragment instanceof AccountContainerFragment) accountContainerFragment = (AccountContainerFragment) fragment;
				else if (fragment instanceof CancelServiceContainerFragment) cancelServiceContainerFragment = (CancelServiceContainerFragment) fragment;
				else if (fragment instanceof ValidateSMSContainerFragment) validateSMSContainerFragment = (ValidateSMSContainerFragment) fragment;
				else if (fragment instanceof LoadingServiceContainerFragment) loadingServiceContainerFragment = (LoadingServiceContainerFragment) fragment;
				else if (fragment instanceof VoteServiceContainerFragment) voteServiceContainerFragment = (VoteServiceContainerFragment) fragment;
				else if (fragment instanceof PayServiceContainerFragment) payServiceContainerFragment = (PayServiceContainerFragment) fragment;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The synchronizer may not exist yet if the map never finished loading, hence the null
		// test.
		if (DataSyncrhonizer.getInstance() != null) {
			DataSyncrhonizer.getInstance().stopProces();
		}
		// Catching here lets super.onDestroy still run if unregistering the push listener fails.
		try {
			removePushListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DataModel.getInstance().getUser() != null) {
			registerPush();
			setPushListener();
		}
		// Paired with disableListeners in onPause.
		C2DMBaseReceiver.enableListeners();
		// Clears the flag so openVoteService can commit again.
		onSaveInstanceStateWasCalled = false;
		if (DataModel.getInstance().getUser() != null && DataModel.getInstance().getUser().getToken() != null) {
			FetchUserInfoAsynctask fetchUserInfoAsynctask = new FetchUserInfoAsynctask();
			fetchUserInfoAsynctask.execute();
			// The map is centred on the device only when no service is selected, so a selected
			// service keeps its view.
			if (DataModel.getInstance().getSelectedService() == null) {
				mapFragment.centerMapToMyLocation();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		C2DMBaseReceiver.disableListeners();
	}

	@Override
	public void onBackPressed() {
		// processedBackKey returns false only when no overlay took the press, and then the default
		// back handling runs.
		if (!processedBackKey()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveInstanceStateWasCalled = true;
	}
	
	public void onMapLoaded() {
		DataSyncrhonizer.getInstance().startProces();
		if (DataModel.getInstance().isSmsValidationPending()) {
			openValidateSMS();
		}
	}

	/**
	 * Only the first open overlay in this order is handled: search, login, account, request,
	 * cancel, vote, pay, loading, SMS. popBackStack is asynchronous, so the count read right after
	 * it still includes the entry being popped. For example, with one screen left the count is
	 * still 1, so the field is nulled; with two screens it reads 2 and the overlay stays open.
	 */
	private boolean processedBackKey() {
		boolean processed = false;
		if (searchAddressFragment != null && searchAddressFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
			searchAddressFragment = null;
			processed = true;
		} else if (loginContainerFragment != null && loginContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			// While login shows SMS validation, back is consumed without popping anything.
			if (!loginContainerFragment.isShowingValidateSMS()) {
				loginContainerFragment.getChildFragmentManager().popBackStack();
				if (loginContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
					loginContainerFragment = null;
					mapFragment.hideMainInfo(false);
				}
			}
			processed = true;
		} else if (accountContainerFragment != null && accountContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			accountContainerFragment.getChildFragmentManager().popBackStack();
			if (accountContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				accountContainerFragment = null;
				// Unlike the other branches, map info comes back only if no other overlay field is
				// still set.
				if (!areBehindFragmentsOpen()) {
					mapFragment.hideMainInfo(false);
				}
			}
			processed = true;
		} else if (requestServiceContainerFragment != null && requestServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			requestServiceContainerFragment.getChildFragmentManager().popBackStack();
			if (requestServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				requestServiceContainerFragment = null;
				mapFragment.hideMainInfo(false);
			}
			processed = true;
		} else if (cancelServiceContainerFragment != null && cancelServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			cancelServiceContainerFragment.getChildFragmentManager().popBackStack();
			if (cancelServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				cancelServiceContainerFragment = null;
				mapFragment.hideMainInfo(false);
				// After a cancel overlay closes, the loading overlay is reopened if DataModel
				// still has a service showing loading.
				if (DataModel.getInstance().getServiceShowingLoading() != null) {
					openLoadingService();
				}
			}
			processed = true;
		} else if (voteServiceContainerFragment != null && voteServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			// A count of 1 means the last vote screen is about to close. The progress dialog also
			// makes openVoteService refuse to reopen while it shows.
			if (voteServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				Utils.showProgressDialog(getString(R.string.finalizing_service), this);
			}
			voteServiceContainerFragment.getChildFragmentManager().popBackStack();
			if (voteServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				voteServiceContainerFragment = null;
				mapFragment.hideMainInfo(false);
			}
			processed = true;
		} else if (payServiceContainerFragment != null && payServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			// The pay overlay consumes back without popping; it closes only through
			// payServiceDone.
			processed = true;
		} else if (loadingServiceContainerFragment != null && loadingServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			loadingServiceContainerFragment.getChildFragmentManager().popBackStack();
			if (loadingServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				loadingServiceContainerFragment = null;
				mapFragment.hideMainInfo(false);
			}
			processed = true;
		} else if (validateSMSContainerFragment != null && validateSMSContainerFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			validateSMSContainerFragment.getChildFragmentManager().popBackStack();
			if (validateSMSContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
				validateSMSContainerFragment = null;
				mapFragment.hideMainInfo(false);
			}
			processed = true;
		}
		// Runs even when no branch handled the press, so the map views are refreshed whenever no
		// overlay is left.
		if (!areBehindFragmentsOpen()) {
			mapFragment.configureViewsAccordingToServices();
			if (DataModel.getInstance().getSelectedService() != null) {
				mapFragment.configureEtaLabelAccordingToService(DataModel.getInstance().getSelectedService());
			}
		}
		return processed;
	}

	/**
	 * Unlike the overlays, search is added to the activity back stack, which is why
	 * processedBackKey and selectRequestAddressDone pop it through getSupportFragmentManager. The
	 * option reaches the fragment as an argument.
	 */
	public void openSelectAddess(int option) {
		searchAddressFragment = new SearchAddressFragment();
		Bundle args = new Bundle();
		args.putInt(SearchAddressFragment.SELECTED_OPTION, option);
		searchAddressFragment.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Enter animates up and pop-exit animates down; the two zeros leave exit and pop-enter
		// unanimated.
		ft.setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out);
		ft.add(R.id.MainContainer, searchAddressFragment);
		ft.show(searchAddressFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * A user with a token gets the account overlay; otherwise login opens unless a login overlay
	 * is already open.
	 */
	public void openLoginOrAccount() {
		User user = DataModel.getInstance().getUser();
		if (user != null && user.getToken() != null) {
			openAccount();
		} else if (showingLoginProcess() == false) {
			openLogin();
		}
	}

	/**
	 * Overlays are not on the activity back stack; their screens live in each container's child
	 * stack, which processedBackKey pops.
	 */
	private void openLogin() {
		mapFragment.hideMainInfo(true);
		loginContainerFragment = new LoginContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.MainContainer, loginContainerFragment);
		ft.show(loginContainerFragment);
		ft.commit();
	}

	public void openVoteService(Service service) {
		// All five guards must pass: no progress dialog, service not RATED, no vote request in
		// DataModel, no overlay open, and state not saved. The stored request is what blocks a
		// second vote overlay.
		if (!Utils.isShowingProgressDialog() && !service.getState().equals(ServiceState.RATED.toString()) && DataModel.getInstance().getCurrentVoteServiceRequest() == null &&
				!areBehindFragmentsOpen() && !onSaveInstanceStateWasCalled) {
			VoteServiceRequest voteServiceRequest = new VoteServiceRequest();
			voteServiceRequest.setService(service);
			DataModel.getInstance().setCurrentVoteServiceRequest(voteServiceRequest);
			mapFragment.hideMainInfo(true);
			voteServiceContainerFragment = new VoteServiceContainerFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.MainContainer, voteServiceContainerFragment);
			ft.show(voteServiceContainerFragment);
			ft.commit();
		}
	}

	public void openPayService(Service service) {		
		// The pay request in DataModel acts as the guard; PayServiceContainerFragment clears it
		// once its child stack empties.
		if (DataModel.getInstance().getCurrentPayServiceRequest() == null && !areBehindFragmentsOpen()) {
			PayServiceRequest payServiceRequest = new PayServiceRequest();
			payServiceRequest.setService(service);
			DataModel.getInstance().setCurrentPayServiceRequest(payServiceRequest);
			mapFragment.hideMainInfo(true);
			payServiceContainerFragment = new PayServiceContainerFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.MainContainer, payServiceContainerFragment);
			ft.show(payServiceContainerFragment);
			// commitAllowingStateLoss lets this open even after state has been saved.
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * Opens without any guard, so a caller that runs it twice replaces the field with a second
	 * container.
	 */
	public void openLoadingService() {
		mapFragment.hideMainInfo(true);
		loadingServiceContainerFragment = new LoadingServiceContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.MainContainer, loadingServiceContainerFragment);
		DataModel.getInstance().setServiceRequestInitialDate(null); // Reset the time
		ft.show(loadingServiceContainerFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Removes the container directly instead of popping its child stack. It does nothing when no
	 * loading overlay is open.
	 */
	public void closeLoadingService() {
		if (loadingServiceContainerFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(loadingServiceContainerFragment).commitAllowingStateLoss();
			loadingServiceContainerFragment = null;
			mapFragment.hideMainInfo(false);
			if (!areBehindFragmentsOpen()) {
				mapFragment.configureViewsAccordingToServices();
				if (DataModel.getInstance().getSelectedService() != null) {
					mapFragment.configureEtaLabelAccordingToService(DataModel.getInstance().getSelectedService());
				}
			}
		}
	}

	private boolean showingLoginProcess() {
		return loginContainerFragment != null;
	}

	/**
	 * Covers the eight overlay containers but not address search or the map.
	 */
	public boolean areBehindFragmentsOpen() {
		return requestServiceContainerFragment != null || cancelServiceContainerFragment != null || payServiceContainerFragment != null || voteServiceContainerFragment != null || loadingServiceContainerFragment != null || validateSMSContainerFragment != null || loginContainerFragment != null || accountContainerFragment != null;
	}

	private void openAccount() {
		mapFragment.hideMainInfo(true);
		accountContainerFragment = new AccountContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.MainContainer, accountContainerFragment);
		ft.show(accountContainerFragment);
		ft.commit();
	}

	/**
	 * The back press closes a login screen through processedBackKey; push is then registered now
	 * that a user exists.
	 */
	public void loginDone() {
		onBackPressed();
		mapFragment.refreshInfoData();
		registerPush();
		setPushListener();
	}

	/**
	 * Repeats back until every overlay field is null. Each press clears one overlay at most, and some
	 * presses clear none (the pay screen, SMS validation), so it stops after one press per overlay.
	 */
	public void logoutDone() {
		onBackPressed();
		// The cap of 8 equals the number of fields checked by areBehindFragmentsOpen.
		for (int presses = 0; areBehindFragmentsOpen() && presses < 8; presses++) {
			onBackPressed();
		}
		mapFragment.refreshInfoData();
		// Opens login or account according to the user left in DataModel.
		openLoginOrAccount();
	}

	public void openRequestService() {
		// Nothing happens while the map address is unknown.
		if (!mapFragment.isUnknownAddress()) {
			User user = DataModel.getInstance().getUser();
			if (user != null && user.getToken() != null) {
				mapFragment.hideMainInfo(true);
				requestServiceContainerFragment = new RequestContainerFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.MainContainer, requestServiceContainerFragment);
				ft.show(requestServiceContainerFragment);
				ft.commit();
			} else {
				openLogin(); //If user not logged in, first go to log in
			}
		}
	}

	/**
	 * The back press pops a request screen, then the map data is refreshed.
	 */
	public void requestServiceDone() {
		onBackPressed();
		mapFragment.refreshInfoData();
	}

	public void hideMenuButton(boolean hide) {
		mapFragment.hideMenuButton(hide);
	}

	/**
	 * Called from onMapLoaded when DataModel reports a pending SMS validation.
	 */
	public void openValidateSMS() {
		mapFragment.hideMainInfo(true);
		validateSMSContainerFragment = new ValidateSMSContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.MainContainer, validateSMSContainerFragment);
		ft.show(validateSMSContainerFragment);
		ft.commit();
	}

	/**
	 * Opens the cancel-service container; processedBackKey reopens the loading overlay when it
	 * closes.
	 */
	public void openRemoveService() {
		mapFragment.hideMainInfo(true);
		cancelServiceContainerFragment = new CancelServiceContainerFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.MainContainer, cancelServiceContainerFragment);
		ft.show(cancelServiceContainerFragment);
		ft.commit();
	}

	public void removeServiceDone() {
		onBackPressed();
		mapFragment.refreshInfoData();
	}

	public void voteServiceDone() {
		onBackPressed();
		mapFragment.refreshInfoData();
	}

	public void payServiceDone() {
		// Popped here because processedBackKey never pops the pay overlay; as there, a count of 1
		// right after the asynchronous pop means the last screen is closing.
		payServiceContainerFragment.getChildFragmentManager().popBackStack();
		if (payServiceContainerFragment.getChildFragmentManager().getBackStackEntryCount() == 1) {
			payServiceContainerFragment = null;
			mapFragment.hideMainInfo(false);
		}
		mapFragment.refreshInfoData();
	}

	public void centerToAddress(Address selectedAddress) {
		// The back press closes the search overlay before the map moves.
		onBackPressed();
		mapFragment.centerToAddress(selectedAddress);
	}

	public void selectRequestAddressDone() {
		// Pops the search fragment from the activity back stack, then hands control back to the
		// request flow.
		getSupportFragmentManager().popBackStack();
		requestServiceContainerFragment.selectRequestAddressDone();
	}

	public void showCancelledByTimeoutDialog() {
		// With setCancelable(false) the dialog can be closed only with its OK button.
		SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())//
				.setTitle(getString(R.string.cancel_service_timeout_title))//
				.setMessage(getString(R.string.cancel_service_timeout_text))//
				.setNeutralButtonText(R.string.ok)//
				.hideDefaultButton(true)//
				.setCancelable(false)//
				.show();
	}

	public void goBack() {
		onBackPressed();
	}

	// ///////////////////////////
	//
	// Implements the push cases
	//
	// ///////////////////////////

	@Override
	public void OnNewPushEvent(final PushMessage push) {
		// The push can arrive off the UI thread, so the alert is posted with runOnUiThread.
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showAlert(push.getMessage(), activity);
			}
		});
	}

	private void registerPush() {
		// Registers only when a user exists, matching the check in onResume.
		if (DataModel.getInstance().getUser() != null) {
			C2DMessaging.register(this);
		}
	}

	private void setPushListener() {
		// setPushListener and removePushListener are paired; onResume and loginDone add, onDestroy
		// removes.
		C2DMBaseReceiver.addListener(this);
		C2DMBaseReceiver.setAppRunning(true);
	}

	private void removePushListener() {
		C2DMBaseReceiver.removeListener(this);
		C2DMBaseReceiver.setAppRunning(false);
	}

}
