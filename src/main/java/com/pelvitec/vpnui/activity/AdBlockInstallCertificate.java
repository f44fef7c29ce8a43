/*
 * Guides the user through installing the app's CA certificate into the system store and finishes
 * once a valid certificate is found. A button tap checks the screen-lock type, then either
 * launches the installer intent from ServiceAPIManager or first offers a screen-lock dialog.
 * Results come back through onActivityResult and onResume, which share the
 * mAlreadyCheckedInstallSuccess flag so the success steps run once. An invalid certificate leads
 * through security settings and a handler message back into checkLockAndinstallCA, or to an
 * ongoing notification.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.LockType;
import com.pelvitec.vpnui.util.OCDeviceAdminUtil;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

/**
 * Implements the dialog listener so the screen-lock GeneralDialogFragment delivers its Yes/No
 * choice to onPosBtnClicked and onNegBtnClicked.
 */
public class AdBlockInstallCertificate extends BaseActivity 
	implements GeneralDialogFragment.OnDialogFragmentClickListener{

	private final Logger mLogger = Logger.getLogger(
			AdBlockInstallCertificate.class);
	/**
	 * Disabled while progress shows, so repeated taps cannot start a second install flow.
	 */
	private Button mInstallCertButton;

	// UI 
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private View mProgressBarContainer;
	/**
	 * Shown and hidden together with the button's enabled state by showVPNProgress and
	 * hideVPNProgress.
	 */
	private View mProgressView;

	// Request codes, should be positive integers
	private static final int REQUEST_CODE_INSTALL_CA = 1;
	/**
	 * No case in onActivityResult acts on this code; it falls through to the default break.
	 */
	private static final int REQUEST_CODE_ENABLE_DEVICE_ADMIN = 2;
	private static final int REQUEST_CODE_CLEAR_CA = 3;
	/**
	 * Message codes for mHandler. Its handleMessage acts only on WHAT_CHECK_LOCK.
	 */
	private static final int WHAT_NEXT = 1;
	private static final int WHAT_CHECK_LOCK = 2;
	private static final int WHAT_SETUP_LOCK = 3;
	private static final int WHAT_RESET_LOCK = 4;
	/**
	 * The notify call uses this fixed id, so a repeat notification replaces the earlier one.
	 */
	private static final int OC_CA_NOTIF_ID = 124;
	private String mClassname;

	// Back from security settings with a valid CA, the lock is checked before installing again.
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity on the main looper. Posting WHAT_CHECK_LOCK
			// lets onActivityResult return before the check and any dialog run on the UI thread.
			if (msg.what == WHAT_CHECK_LOCK) {
				checkLockAndinstallCA();
			}
		}
	};

	// Screen state listener
	private final BroadcastReceiver receiver = new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context context, Intent intent) {  
			String action = intent.getAction();  

			// Screen-on needs no action; only screen-off and user-present post messages.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {  
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {  
				mHandler.sendEmptyMessage(WHAT_RESET_LOCK);
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {  
				mHandler.sendEmptyMessage(WHAT_SETUP_LOCK);
			}  
		}  
	};  

	private OCDeviceAdminUtil mOCDM = null;
	/**
	 * When true, each success path calls resetLockScreen once and then clears this flag and
	 * mTempPasscodeSet.
	 */
	private boolean mNeedResetScreenLockAfterInstallCA = false;
	private boolean mTempPasscodeSet = false;
	private HandlerThread mHandlerThread = null;
	private Toast mToast = null;
	/**
	 * Set after the success steps run, so onResume and onActivityResult do not both finish the
	 * activity and log the install.
	 */
	private boolean mAlreadyCheckedInstallSuccess = false;

	public AdBlockInstallCertificate() {
		super();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showVPNProgress() {
		mProgressView.setVisibility(View.VISIBLE);
		mInstallCertButton.setEnabled(false);
	}

	private void hideVPNProgress() {
		mProgressView.setVisibility(View.GONE);
		mInstallCertButton.setEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLogger.debug("onResume");
		if (!mAlreadyCheckedInstallSuccess) {
			try {
				// Reloading the accepted issuers first lets isCACertInstalled see a certificate
				// the system installer has just added.
				ServiceAPIManager.getInstance().reloadAcceptedIssuers();
				// This runs on every resume, including the first after onCreate. If a valid
				// certificate is already present, the activity records it and finishes without
				// showing any install step.
				if (ServiceAPIManager.getInstance().isCACertInstalled() &&
						!ServiceAPIManager.getInstance().isCACertInvalid()) {
					mLogger.debug("InstallCertificate result is OK.");
					AnalyticsLogger.logContentView(mClassname, mClassname, "Cert_Dialog_OK_Clicked");
					if (mNeedResetScreenLockAfterInstallCA) {
						mLogger.info("Resetting screenlock");
						mOCDM.resetLockScreen();
						mNeedResetScreenLockAfterInstallCA = false;
						mTempPasscodeSet = false;
					}
					unregisterScreenActionReceiver();
					Z7Prefs.setCertInstalled(getApplicationContext(), true);

                    // finish only schedules the close, so the status update and flag below still
                    // run.
                    callHomeScreen();

					boolean caVerification = ServiceAPIManager.getInstance().isCACertInstalled();

					if (!caVerification) {
					}

					ServiceAPIManager.getInstance().setOCRootCAStatus(true);
					mAlreadyCheckedInstallSuccess = true;
				}

			} catch (Exception e) {
				mLogger.error("Error in setOCRootCAStatus()", e);
			}
		} 
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) { 
		// The toolbar home arrow acts the same as the back key.
		case android.R.id.home: 	
			onBackPressed();
			retValue = true;
			break; 
		default: 
			retValue = super.onOptionsItemSelected(item); 
		} 
		return retValue; 
	} 

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.ad_block_install_certificate); 
		mOCDM = new OCDeviceAdminUtil(this);

		// Holds the application object's class name, not this activity's; it is passed as both
		// analytics arguments.
		mClassname = getApplicationContext().getClass().getSimpleName();	

		mProgressView = findViewById(R.id.progressView);

		getToolbar("Install Security Certificate",true);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				showVPNProgress();
				ContentResolver cr = getContentResolver();
				// Reads the current lock type from system settings through the content resolver.
				int currentLock = LockType.getCurrent(cr);
				// On Lollipop and later a pattern counts as a secure lock. A pattern on API 21
				// goes straight to installCA, while on API 19 it shows the screen-lock dialog.
				if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					mLogger.debug("Lock type: " + currentLock);
					switch (currentLock) {
					case LockType.PATTERN:
					case LockType.PIN:
					case LockType.PASSWORD_ALPHABETIC:
					case LockType.PASSWORD_ALPHANUMERIC:
					case LockType.PASS_CODE:
						installCA();
						break;
					default:
						showScreenLockDialog();
						break;
					}

				} else {
					switch (currentLock) {
					case LockType.PIN:
					case LockType.PASSWORD_ALPHABETIC:
					case LockType.PASSWORD_ALPHANUMERIC:
					case LockType.PASS_CODE:
						installCA();
						break;
					default:
						showScreenLockDialog();
					}
				}
			}
		};

		mInstallCertButton = (Button)findViewById(R.id.installCertButton);
		// Guarded so a layout without the button does not throw here.
		if (mInstallCertButton != null) {
			mInstallCertButton.setOnClickListener(listener);
		}

	}

	@Override
	protected void onDestroy() {
		if (mHandlerThread != null) mHandlerThread.quit();
		super.onDestroy();
	}

	/**
	 * Sets the show-toast preference, re-enables the button and closes the activity. Both success
	 * paths call it.
	 */
	public void callHomeScreen() {
		mLogger.debug("InstallCertificate callHomeScreen.");
		AnalyticsLogger.logContentView(mClassname, mClassname, "Cert_Installed");
		Z7Prefs.setShowToast(getApplicationContext());
		hideVPNProgress();
		
		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// Request code 0 is only logged.
			mLogger.debug("result is " + resultCode + " data is " + data);
			break;
		case REQUEST_CODE_INSTALL_CA:
			// Returning activity results arrive before onResume, so this branch normally runs
			// first. Its flag then makes the following onResume skip its own success steps.
			if (resultCode == Activity.RESULT_OK && !mAlreadyCheckedInstallSuccess) {
				AnalyticsLogger.logContentView(mClassname, mClassname, "Dialog_OK_Clicked");
				if (mNeedResetScreenLockAfterInstallCA) {
					mLogger.info("=====RESETING screenlock now");
					mOCDM.resetLockScreen();
					mNeedResetScreenLockAfterInstallCA = false;
					mTempPasscodeSet = false;
				}
				unregisterScreenActionReceiver();
				Z7Prefs.setCertInstalled(getApplicationContext(), true);
				try {
					ServiceAPIManager.getInstance().reloadAcceptedIssuers();
				} catch (Exception e) {
					mLogger.error("Error in reloadAcceptedIssuers()", e);
				}
                callHomeScreen();
				mAlreadyCheckedInstallSuccess = true;
			} else {
				// Only RESULT_CANCELED re-enables the button. The cancel event is logged for any
				// other outcome, including an OK after success was already handled.
				if (resultCode == Activity.RESULT_CANCELED) {
					hideVPNProgress();
				}
				AnalyticsLogger.logContentView(mClassname, mClassname, "AdBlockInstallCertificate_Dialog_Cancel_Clicked");
			}
			try {
				// The root CA status is recomputed from the store whatever the result code, so a
				// cancelled installer still reports true if a valid certificate exists.
				boolean caVerification = ServiceAPIManager.getInstance().isCACertInstalled() &&
						!ServiceAPIManager.getInstance().isCACertInvalid();
				if (caVerification) {
					ServiceAPIManager.getInstance().setOCRootCAStatus(true);
				} else {
					ServiceAPIManager.getInstance().setOCRootCAStatus(false);
				}
			} catch (Exception e) {
				mLogger.error("Error in setOCRootCAStatus()", e);
			}
			break;


		case REQUEST_CODE_CLEAR_CA:
			// Returned from security settings. A still-invalid certificate raises the
			// notification; otherwise the lock check and install run again through the handler.
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (ServiceAPIManager.getInstance().isCACertInvalid()) {
						showOCCAInvalidNotification();
					} else {
						mHandler.sendEmptyMessage(WHAT_CHECK_LOCK);
					}
				} catch(Exception oe) {
					if (Logger.isError()) {
						mLogger.error("Found exception when checking CA", oe);
					}
				}
			}
			break;
		case REQUEST_CODE_ENABLE_DEVICE_ADMIN:
		default:
			break;
		}
	}


	private void installCA() {
		// The toast is shown before the installer launches, telling the user which button to
		// press.
		showMessage("Press OK to install the security certificate", Toast.LENGTH_SHORT);
		try {
			AnalyticsLogger.logContentView(mClassname, mClassname, "Install_Cert_To_System");
			Intent i = ServiceAPIManager.getInstance().getInstallCAIntent();
			mLogger.info("install CA return " + i);
			// With no intent nothing is launched; only the analytics event records it.
			if (i == null) {
				AnalyticsLogger.logContentView(mClassname, mClassname, "Ca_Intent_Null");
			} else {
				startActivityForResult(i, REQUEST_CODE_INSTALL_CA);
			}
		} catch (Exception e) {
			mLogger.error("Error in Install CA", e);
		}
	}

	/**
	 * Listens for screen off, screen on and user present. The success paths unregister it.
	 */
	private void registerScreenActionReceiver() {
		IntentFilter filter = new IntentFilter();  
		filter.addAction(Intent.ACTION_SCREEN_OFF);  
		filter.addAction(Intent.ACTION_SCREEN_ON);  
		filter.addAction(Intent.ACTION_USER_PRESENT);  
		registerReceiver(receiver, filter);  
	}

	private void unregisterScreenActionReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException. The
			// catch lets success paths call this whether or not registration happened.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			// safely ignore
		}
	}

	private boolean isDeviceLockProtected() {
		int lockType = mOCDM.getCurrentScreenLockType();
		boolean isProtected = true;
		// NONE and DETETION_FAILURE count as unprotected; every other lock type counts as
		// protected.
		switch(lockType) {
		case OCDeviceAdminUtil.OCScreenLockType.NONE:
		case OCDeviceAdminUtil.OCScreenLockType.DETETION_FAILURE:
			isProtected = false;
			break;
		default:
			isProtected = true;
			break;
		}
		return isProtected;	
	}

	private void showMsgDialog(String title, String msg, int posTextId, DialogInterface.OnClickListener listener, int negTextId, DialogInterface.OnClickListener listener2) {
		hideVPNProgress();
		AlertDialog.Builder dialog = new AlertDialog.Builder(AdBlockInstallCertificate.this);
		dialog.setTitle(title)
		.setMessage(msg).
		setIcon(com.pelvitec.asimov.R.drawable.logo);
		// Zero or negative resource ids leave that button off the dialog.
		if (posTextId > 0) {
			dialog.setPositiveButton(posTextId, listener);	
		}
		if (negTextId > 0) {
			dialog.setNegativeButton(negTextId, listener2);
		}

		// Showing a dialog on a finishing activity can fail because its window is going away, so
		// the show is skipped.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private void checkLockAndinstallCA() {
		try {
			// An invalid certificate stops the flow at the reinstall dialog. If the check itself
			// throws, the lock check below still runs.
			if (ServiceAPIManager.getInstance().isCACertInvalid()) {
				showCAInvalidDialog();
				return;	
			} 
		} catch(Exception oe) {
			if (Logger.isError()) {
				mLogger.error("Found exception when checking CA", oe);
			}
		}

		if (isDeviceLockProtected()) {
			mLogger.info("====There's already some kind of screen-lock, OK to install CA");
			// We've got some kind of screen-lock set up
			installCA();
		} else {
			AnalyticsLogger.logContentView(mClassname, mClassname, "ScreenLock_Not_Set_Dialog");
			showScreenLockDialog();
		}
	}

	private void showScreenLockDialog() {
		String msg = null;
		// The message text depends on API level, matching the pattern rule used by the button
		// listener.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			msg = getString(R.string.dialog_msg_setup_screen_lock_below_5);
		} else {
			msg = getString(R.string.dialog_msg_setup_screen_lock_above_5);
		}
		GeneralDialogFragment dialog = GeneralDialogFragment.newInstance(
				getString(R.string.dialog_title_setup_screen_lock), 
				msg, 
				getString(R.string.yes), 
				getString(R.string.no));
		// showAllowingStateLoss lets the dialog appear even when state has already been saved,
		// since this can be reached from a handler message.
		dialog.showAllowingStateLoss(getFragmentManager(), "screenLockDialog");
	}

	/*
	 * The following 2 methods are callback for user input from dialog
	 */
	public void onPosBtnClicked(GeneralDialogFragment dialog) {
		// Yes goes on to install the certificate without checking whether a screen lock was set
		// up.
		mLogger.info("==== User wants to keep screen lock");
		showMessage("Positive button clicked", Snackbar.LENGTH_SHORT);
		installCA();
	}

	public void onNegBtnClicked(GeneralDialogFragment dialog) {
		// No re-enables the button and installs nothing, so the user can tap install again.
		hideVPNProgress();
		showMessage("Advanced protection not enabled...", Snackbar.LENGTH_SHORT);
	}

	/**
	 * CA is invalid
	 */
	void showCAInvalidDialog() {
		// Shown from checkLockAndinstallCA when the stored certificate is invalid.
		AnalyticsLogger.logContentView(mClassname, mClassname, "Show_Invalid_CA_Dialog");

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(R.string.ca_reinstall_dialog_msg);
		ad.setTitle(R.string.ca_reinstall_dialog_title);
		ad.setPositiveButton("OK", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AnalyticsLogger.logContentView(mClassname, mClassname, "Show_Clear_CA");
				hideVPNProgress();
				// Opens system security settings so the user can clear the old certificate.
				// REQUEST_CODE_CLEAR_CA sends the return to the clear-CA case in onActivityResult.
				startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"), REQUEST_CODE_CLEAR_CA);
			}
		});
		ad.create().show();
	}

	public void showOCCAInvalidNotification() {
		// Used when the certificate is still invalid after the user returns from security
		// settings.
		AnalyticsLogger.logContentView(mClassname, mClassname, "Show_Invalid_CA_Notification");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());;
		builder.setContentTitle(getResources().getString(R.string.ca_reinstall_notify_title));
		builder.setContentText(getResources().getString(R.string.ca_reinstall_notify_msg));
		builder.setTicker(getResources().getString(R.string.ca_reinstall_notify_title));

		Intent reinstallIntent = new Intent(getApplicationContext(), AdBlockInstallCertificate.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		// The parent stack from the manifest is placed under this activity, so back from the
		// reopened screen follows the declared parent chain.
		stackBuilder.addParentStack(AdBlockInstallCertificate.class);
		stackBuilder.addNextIntent(reinstallIntent);
		// FLAG_UPDATE_CURRENT replaces any existing pending intent for request 0 with this one.
		PendingIntent pi = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);
		builder.setSmallIcon(com.pelvitec.asimov.R.drawable.logo);
		builder.setPriority(android.app.Notification.PRIORITY_DEFAULT);
		builder.setOngoing(true);
		builder.setAutoCancel(true);
		Notification n = builder.build();
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting with OC_CA_NOTIF_ID replaces any earlier notification with the same id.
		nManager.notify(OC_CA_NOTIF_ID, n);

	}
}
