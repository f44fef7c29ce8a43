/*
 * Runs the first-launch tutorial as a sequence of slides. Which slides appear depends on whether
 * the service reports a legacy user and whether a certificate is already installed. The slides
 * report app-card and list-card toggles and dialog buttons back to this activity through listener
 * callbacks. Those callbacks compare each event against the public static toggle lists, push real
 * changes to ServiceAPIManager and refresh the matching slide. Finishing or skipping marks
 * onboarding as shown and replaces the task with MainActivity, while a background task separately
 * keeps trying to store the original list of SSL-enabled apps.
 */
package com.pelvitec.vpnui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.instabug.library.Instabug;
import com.instabug.library.user.UserEventParam;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.views.cards.AppSwitchCard;
import com.pelvitec.vpnui.views.cards.ListSwitchCard;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;
import com.pelvitec.vpnui.views.dialogs.SimpleDialogFragment;
import com.pelvitec.vpnui.views.onboarding.FiltersOnboarding;
import com.pelvitec.vpnui.views.onboarding.FiltersSelectOnboarding;
import com.pelvitec.vpnui.views.onboarding.HttpsOnboarding;
import com.pelvitec.vpnui.views.onboarding.HttpsSelectOnboarding;
import com.pelvitec.vpnui.views.onboarding.InitialOnboarding;
import com.pelvitec.vpnui.views.onboarding.MalwareOnboarding;
import com.pelvitec.vpnui.views.onboarding.ProtectionOnboarding;
import com.pelvitec.vpnui.views.onboarding.ProtectionSelectOnboarding;
import com.thefinestartist.finestwebview.FinestWebView;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class Onboarding extends AppIntroBase
implements 	AppSwitchCard.OnCardSwitch, 
			ListSwitchCard.OnCardSwitch, 
			GeneralDialogFragment.OnDialogFragmentClickListener, 
			SimpleDialogFragment.OnDialogFragmentClickListener
{
	/**
	 * Static because the static nested SslListLoader logs through it as well.
	 */
	private static Logger logger = Logger.getLogger(Onboarding.class);
	
    /**
     * Last known blocked state for each app card, indexed by card.getIndex(). It needs an entry at
     * every index a card can report before a switch callback arrives, or get() throws.
     */
    public static List<Boolean> mAppCardToggleStates = new ArrayList<>();
    public static List<Boolean> mEnableStates = new ArrayList<>();
    public static ArrayList<Card> mApps = new ArrayList<>();
    /**
     * Last known active state for each list card, indexed by card.getIndex(), and compared against
     * in the same way as the app-card states.
     */
    public static List<Boolean> mEasyListToggleStates = new ArrayList<>();
    /**
     * Cached list descriptors. A toggled card's info replaces the equal entry in place, so order
     * and size never change here.
     */
    public static List<EasyListInfo> easyListInfoList = new ArrayList<>();

    /**
     * Slides are held as fields so the switch and dialog callbacks can call back into the specific
     * slide, e.g. updateAdapter or setDialogHandled.
     */
    private InitialOnboarding 		initialSlide 		= new InitialOnboarding();
    private FiltersOnboarding 		filtersSlide 		= new FiltersOnboarding();
    private FiltersSelectOnboarding filtersSelectSlide 	= new FiltersSelectOnboarding();
    private ProtectionOnboarding 	protectionSlide 	= new ProtectionOnboarding();
    private ProtectionSelectOnboarding protectionSelectSlide = new ProtectionSelectOnboarding();
    private HttpsOnboarding 		httpsSlide 			= new HttpsOnboarding();
    private HttpsSelectOnboarding 	httpsSelectSlide 	= new HttpsSelectOnboarding();
    private MalwareOnboarding		malwareSlide		= new MalwareOnboarding();
    
    /**
     * Controls whether the malware and filter slides are added and whether the skip button is ever
     * shown.
     */
    private boolean isLegacyUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Stored only when no positive value exists yet, so launching onboarding again keeps the
    	// first recorded install time.
    	if (Z7Prefs.getInstallTime(getApplicationContext()) <= 0) {
        	Z7Prefs.setInstallTime(getApplicationContext(), DateTime.now().getMillis());
    	}
    	
    	// Started before any slide is added and runs independently of this activity's lifecycle.
    	new SslListLoader().execute();
    	
    	// The initial slide is always first; onSlideChanged locks swiping while it is showing.
    	addSlide(initialSlide);
    	
        // Defaults to false, so if the lookup throws, the user is treated as new: filter slides
        // are added and skip is shown.
        isLegacyUser = false;
        try {
			isLegacyUser = ServiceAPIManager.getInstance().getLegacyUser();
		} catch (Exception e) {
			logger.error("Could not check legacy user", e);
		}

        if (!isLegacyUser) {
        	addSlide(malwareSlide);
	        addSlide(filtersSlide);
	        addSlide(filtersSelectSlide);
        } else {
        	logger.finetrace("Removing filter slides for legacy user");
        }
        addSlide(protectionSlide);
        addSlide(protectionSelectSlide);

        // The HTTPS pair is added only when no certificate is installed, so a user who already has
        // one sees protection slides last.
        if (!Utils.isCertInstalled()) {
	        addSlide(httpsSlide);
	        addSlide(httpsSelectSlide);
        } else {
        	logger.finetrace("Removing https slides for legacy user with certificate");
        }
        
        setImmersiveMode(true);
        setGoBackLock(true);
        setColorTransitionsEnabled(true);
        setColorSkipButton(ContextCompat.getColor(getApplicationContext(), R.color.primary_text));
        setColorDoneText(ContextCompat.getColor(getApplicationContext(), R.color.primary_text));
        setIndicatorColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_text),
                ContextCompat.getColor(getApplicationContext(), R.color.adBlockerGrey));
        setNextArrowColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_text));
        // Legacy users never get a skip button, so they can only leave through Done.
        showSkipButton(isLegacyUser ? false : true);
        showStatusBar(false);
    }
    
    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        
        // Don't show skip button on first slide and disable swipe. User must agree to terms!
        if (newFragment instanceof InitialOnboarding) {
        	showSkipButton(false);
        	setSwipeLock(true);
        } else {      	
            setSwipeLock(false);
            // Any slide other than the initial one counts as agreement, and this runs again on
            // every such change, not just the first.
            AnalyticsLogger.logContentView(mClassname, mClassname, "Terms agreed");
            com.pelvitec.vpnui.util.Z7Prefs.setTermsAgreed(getApplicationContext());
	    	showSkipButton(isLegacyUser ? false : true);
        }
    }
    
    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Logs the class name of the slide the user was on, e.g. "ProtectionSelectOnboarding".
        AnalyticsLogger.logContentView(mClassname, mClassname, "User finished tutorial at: " + currentFragment.getClass().getSimpleName());
    	com.pelvitec.vpnui.util.Z7Prefs.setOnboardingShown(getApplicationContext(), true);
        openMainActivity();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        AnalyticsLogger.logContentView(mClassname, mClassname, "User skipped tutorial at: " + currentFragment.getClass().getSimpleName());
    	com.pelvitec.vpnui.util.Z7Prefs.setOnboardingShown(getApplicationContext(), true);
        com.pelvitec.vpnui.util.Z7Prefs.setSkippedTutorial(this, true);
        openMainActivity();
    }
    
    /**
     * NEW_TASK with CLEAR_TASK drops the existing task, so Back from MainActivity cannot return to
     * onboarding.
     */
    private void openMainActivity() {
       	Intent intent = new Intent(this, MainActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	startActivity(intent);
    }
    
    @Override
    public void onPosSwitch(AppSwitchCard card) {
    	
        // A switch state of -1 ends the handler without any effect; in the comparison below, any
        // value other than 1 counts as off.
        if (card.getSwitchState() == -1) {
            return;
        }
        
        // Acts only when the card's state differs from the stored one, so repeated events for an
        // unchanged card send nothing to the service.
        if (((card.getSwitchState() == 1) != mAppCardToggleStates.get(card.getIndex()))) {
        	
            Instabug.logUserEvent("USER_UPDATED_BLOCK_APP_EVENT", 
                    new UserEventParam().setKey("APP_PACKAGE").setValue(card.packageName),
                    new UserEventParam().setKey("BLOCK_STATE").setValue("true"));
            
            AnalyticsLogger.logUserUpdatedBlockedApp(card.packageName, true);
            
            // The stored state and the adapter are updated only after the service call succeeds.
            // If it throws, the stored value stays as it was and a later switch event compares
            // against it again.
            try {
				ServiceAPIManager.getInstance().setAppAdBlocked(card.packageName, true);
				mAppCardToggleStates.set(card.getIndex(), true);
				protectionSelectSlide.updateAdapter();
			} catch (Exception e) {
				logger.error(e);
			}
        }
    }

    @Override
    public void onNegSwitch(AppSwitchCard card) {
    	
        if (card.getSwitchState() == -1) {
            return;
        }
        
        // Same comparison as onPosSwitch, but this path records and sends an unblocked state.
        if (((card.getSwitchState() == 1) != mAppCardToggleStates.get(card.getIndex()))) {
        	
            Instabug.logUserEvent("USER_UPDATED_BLOCK_APP_EVENT", 
                    new UserEventParam().setKey("APP_PACKAGE").setValue(card.packageName),
                    new UserEventParam().setKey("BLOCK_STATE").setValue("false"));
            
            AnalyticsLogger.logUserUpdatedBlockedApp(card.packageName, false);
            
            try {
				ServiceAPIManager.getInstance().setAppAdBlocked(card.packageName, false);
				mAppCardToggleStates.set(card.getIndex(), false);
				protectionSelectSlide.updateAdapter();
			} catch (Exception e) {
				logger.error(e);
			}
        }
    }

	@Override
	public void onNegSwitch(ListSwitchCard listSwitchCard) {
        if (listSwitchCard.getSwitchState() == -1) {
            return;
        }
        
        // Runs only when the list card's state differs from the stored toggle state at the card's
        // index.
        if (((listSwitchCard.getSwitchState() == 1) != mEasyListToggleStates.get(listSwitchCard.getIndex()))) {
        	AnalyticsLogger.logListAddition(listSwitchCard.getTitle(), false);
        	
    		// The dialog cannot be cancelled and is dismissed by a fixed 3000 ms timer,
    		// independent of when the service update below returns.
    		final ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(false);
    		progressDialog.setMessage("Applying your changes...");
    		progressDialog.show();
    		
    		new Handler().postDelayed(new Runnable() {
    			public void run() {
    				progressDialog.dismiss();
    			}
    		}, TimeUnit.SECONDS.toMillis(3));
    		
            // The local toggle and cached entry are changed before the service call, so they stay
            // changed even if that call throws.
            mEasyListToggleStates.set(listSwitchCard.getIndex(), false);
            // contains and indexOf match through EasyListInfo.equals. setEasylistActive changes
            // the card's info before it is written back into the cached list.
            if (easyListInfoList.contains(listSwitchCard.getEasyListInfo())) {
            	int indexOfEasylist = easyListInfoList.indexOf(listSwitchCard.getEasyListInfo());
            	listSwitchCard.setEasylistActive(false);
            	easyListInfoList.set(indexOfEasylist, listSwitchCard.getEasyListInfo());
            }
            try {
            	// The service receives a single-element list holding only the toggled list.
            	List<EasyListInfo> easylistInfo = new ArrayList<>();
            	easylistInfo.add(listSwitchCard.getEasyListInfo());
				ServiceAPIManager.getInstance().updateEasyListActive(easylistInfo);	
			} catch (Exception e) {
				logger.error("Unable to update easylist", e);
			} 
        }	
		
	}

	@Override
	public void onPosSwitch(ListSwitchCard listSwitchCard) {
        if (listSwitchCard.getSwitchState() == -1) {
            return;
        }
        
        if (((listSwitchCard.getSwitchState() == 1) != mEasyListToggleStates.get(listSwitchCard.getIndex()))) {
			AnalyticsLogger.logListAddition(listSwitchCard.getTitle(), true);
			
			final ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setIndeterminate(true);
    		progressDialog.setCancelable(false);
    		progressDialog.setMessage("Applying your changes...");
    		progressDialog.show();
    		
    		new Handler().postDelayed(new Runnable() {
    			public void run() {
    				progressDialog.dismiss();
    			}
    		}, TimeUnit.SECONDS.toMillis(3));
    		
            mEasyListToggleStates.set(listSwitchCard.getIndex(), true);
            if (easyListInfoList.contains(listSwitchCard.getEasyListInfo())) {
            	int indexOfEasylist = easyListInfoList.indexOf(listSwitchCard.getEasyListInfo());
            	listSwitchCard.setEasylistActive(true);
            	easyListInfoList.set(indexOfEasylist, listSwitchCard.getEasyListInfo());
            	logger.debug("easylistInfo active: " + easyListInfoList.get(indexOfEasylist).active);
            }
            try {
            	List<EasyListInfo> easylistInfo = new ArrayList<>();
            	easylistInfo.add(listSwitchCard.getEasyListInfo());
				ServiceAPIManager.getInstance().updateEasyListActive(easylistInfo);	
			} catch (Exception e) {
				logger.error("Unable to update easylist", e);
			}
            
        }
	}
	
	@Override
	public void onPosBtnClicked(GeneralDialogFragment dialog) {
		// Dispatches on the fragment tag. For the three notify dialogs, Positive only marks the
		// slide's dialog as handled, while the enable-all dialog turns everything on. An unknown
		// tag is only logged.
		switch (dialog.getTag()) {
		case "notifyUserProtectionDialog":
			protectionSelectSlide.setDialogHandled(true);
			break;

		case "enableAllDialog":
			protectionSelectSlide.enableAll();
			break;

		case "notifyUserFiltersDialog":
			filtersSelectSlide.setDialogHandled(true);
			break;
			
		case "notifyUserHttpsDialog":
			httpsSelectSlide.setDialogHandled(true);
			break;

		default:
			logger.error("Unknown dialog tag: " + dialog.getTag());
	        break;
		}
	 }
	
	/**
	 * Opens a page in an in-app web view with no icon menu and an empty title that is not replaced
	 * from the page's HTML.
	 */
	private void openLearnMore(String url) {
        new FinestWebView
                .Builder(this)
                .showIconMenu(false)
                .titleDefault("")
                .updateTitleFromHtml(false)
                .show(url);
	}
	
	@Override
	public void onNegBtnClicked(GeneralDialogFragment dialog) {
		// For the notify dialogs, Negative also marks the dialog handled and then opens the
		// bundled learn-more page for that topic; for enable-all it cancels the pending enable.
		switch (dialog.getTag()) {
		case "notifyUserFiltersDialog":
			filtersSelectSlide.setDialogHandled(true);
        	openLearnMore("file:///android_asset/html/onboarding_filters_learn_more.html");
			break;
			
		case "notifyUserProtectionDialog":
			protectionSelectSlide.setDialogHandled(true);
        	openLearnMore("file:///android_asset/html/onboarding_protection_learn_more.html");
			break;
		
		case "enableAllDialog":
			protectionSelectSlide.cancelEnableALl();
			break;
			
		case "notifyUserHttpsDialog":
			httpsSelectSlide.setDialogHandled(true);
        	openLearnMore("file:///android_asset/html/onboarding_https_learn_more.html");
			break;

		default:
			logger.error("Unknown dialog tag: " + dialog.getTag());
	        break;
		}
	}

	@Override
	public void onConfirmClick(SimpleDialogFragment dialog) {
		// dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws once the
		// activity's state has been saved.
		dialog.dismissAllowingStateLoss();
	}
	
    // Keeps retrying until the original list of SSL-enabled apps has been stored
    static class SslListLoader extends AsyncTask<Void, Void, Void> {
    	
    	/**
    	 * Per-task flag; each new SslListLoader starts with a fresh attempt.
    	 */
    	private boolean retry = true;
    	
		@Override
		protected Void doInBackground(Void... params) {
			return loadOriginalList(params);
		}
		
		protected Void loadOriginalList(Void... params) {
			// The loop has no attempt limit. An interrupt during the wait is caught and logged,
			// and the loop then continues.
			while (retry) {
				logger.debug("Try to set original list");
	    		try {
					Utils.setOriginalSSLApp(
							ServiceAPIManager.getInstance().getSslEnabledApps());
		    		retry = false;
		    		logger.debug("Original list is set");
				} catch (Exception e) {
					retry = true;
					logger.error("Could not get original list", e);
				}
	    		if (retry) {
		    		try {
		    			logger.debug("Waiting...");
						// Waits 2000 ms between failed attempts.
						Thread.sleep(TimeUnit.SECONDS.toMillis(2));
					} catch (InterruptedException e) {
						logger.error(e);
					}
	    		}
    		}
			logger.debug("List is set");
			return null;
		}
    }
}
