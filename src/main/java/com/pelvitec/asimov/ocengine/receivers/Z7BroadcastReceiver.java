/*
 * Routes system broadcasts about package changes, boot and certificate storage to the engine. Each
 * recognised branch adds its own extras to one explicit OCEngineService intent and starts it, or
 * updates the TableAppPackage records, preferences or the engine's root CA status. A first
 * install, as opposed to a replacement, also runs promptOrEnableBlocking. That method asks this
 * app's service either to show an install notification or to turn on blocking for the package.
 * Null intents and intents without an action are only logged.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEnginePrefs;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.TableAppPackage;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.Logger;
import com.pelvitec.util.NotificationConstants;

import java.util.Arrays;

public class Z7BroadcastReceiver extends BroadcastReceiver {

    private static final Logger logger = Logger.getLogger(Z7BroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Logger.isDebug()) {
            logger.debug("[onReceive] intent: " + intent);
        }

        // A null intent gives a null action, so the whole body is skipped instead of failing.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            long start = System.currentTimeMillis();

            // Created up front for all branches, but the certificate branch and unknown actions
            // never start it.
            final Intent serviceIntent = new Intent(context, OCEngineService.class);

            // Broadcasted when applications are added, changed or removed
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {

                final Uri u = intent.getData();
                // Package broadcasts carry a "package:<name>" data URI, so the scheme-specific
                // part is the package name; a missing URI leaves packageName null.
                final String packageName = u != null ? u.getSchemeSpecificPart() : null;

                // Hand off the package change to the engine service
                serviceIntent.putExtra(OCEngineService.PKG_ACTION, action);
                serviceIntent.putExtra(OCEngineService.PKG_NAME, packageName);
                // Copies every extra of the broadcast, so the service also sees flags such as
                // EXTRA_REPLACING.
                serviceIntent.putExtras(intent);
                context.startService(serviceIntent);

                // EXTRA_REPLACING marks a remove or add that is part of an update, so the table
                // changes here only on a real uninstall or first install; updates are handled by
                // the ACTION_PACKAGE_REPLACED branch.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.hasExtra(Intent.EXTRA_REPLACING)) {
                    logger.debug("package removed: " + packageName);
                    TableAppPackage.getInstance().updateRec(packageName, false);
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !intent.hasExtra(Intent.EXTRA_REPLACING)) {
                    logger.debug("package added: " + packageName);
                    TableAppPackage.getInstance().updateRec(packageName, true);
                    promptOrEnableBlocking(context, packageName);
                }

            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // Comparing with this app's own package name separates a self-update from another
                // app's update.
                if (intent.getData().getSchemeSpecificPart().equals(Z7Shared.getPackageName())) {
                    //OCEngine is being updated.
                    logger.debug("Openchannel updates");
                    logger.debug("intent" +intent);
                    logger.debug("package " + intent.getData().getSchemeSpecificPart());
                    logger.finetrace("Set legacy user");
                    // Set before the service is started with PKG_REINSTALL, so the flag is already
                    // stored when the service handles that extra.
                    OCEnginePrefs.setLegacyUser(true);
                    serviceIntent.putExtra(OCEngineService.PKG_REINSTALL, true);
                    serviceIntent.putExtras(intent);
                    context.startService(serviceIntent);
                } else {
                    final Uri u = intent.getData();
                    final String packageName = u != null ? u.getSchemeSpecificPart() : null;
                    logger.debug("package replaced: " + packageName);
                    // For another app's update the record stays present (true), but no prompt or
                    // blocking runs as it does for a first install.
                    TableAppPackage.getInstance().updateRec(packageName, true);
                }
                                                
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
                // Reset on every boot, so the explanation can be shown again after a restart.
                OCEnginePrefs.setYoutubeRebootExplainationShown(false);
                serviceIntent.putExtra(OCEngineService.ON_BOOT_COMPLETED, true);
                context.startService(serviceIntent);
            } else if (android.security.KeyChain.ACTION_STORAGE_CHANGED.equals(action)) {
            	//Certificate storage is changed.
            	CACertInstaller.getInstance().reloadAcceptedIssuers();
            	// The certificate counts as installed only if it is present and not invalid;
            	// reloadAcceptedIssuers runs first so both checks see the changed storage.
            	boolean installed = !(CACertInstaller.getInstance().isCACertInvalid()) && CACertInstaller.getInstance().isCACertInstalled();
            	logger.info("Certificate storage changed, AdClear certificate installed: " + installed);
            	OCEngine.setOCRootCAStatus(installed);
            } else if (Logger.isWarn()) {
                logger.warn("Received unknown action: " + action);
            }

            // start was taken before dispatch, so this time includes the synchronous table and
            // certificate work.
            if (Logger.isFineTrace()) {
                logger.finetrace("[onReceive] took " + (System.currentTimeMillis() - start) + "ms");
        }

        } else if (Logger.isDebug()) {
            logger.debug("Received intent with empty action");
        }
    }

	/**
	 * If the app is neither forbidden nor already blocked, notifications are enabled and no ad networks
	 * are known for it, the user is prompted to enable protection;
	 * otherwise, if the app is already blocked or uses ad networks, blocking is turned on automatically.
	 * @param context
	 * @param packageName
	 */
	private void promptOrEnableBlocking(Context context, String packageName) {
		// Any exception from the lists, the table or the analyzer is logged and swallowed, so
		// broadcast handling carries on.
		try {
			// Prompt only if the package is in neither the forbidden nor the blocked list,
			// notifications are enabled, and the analyzer returns null or an empty list of ad
			// networks. Example: a new app with no known ad networks and notifications on gets the
			// prompt.
			if(!Arrays.asList(OCEngine.getAdBlockForbiddenApps()).contains(packageName)
							&& !Arrays.asList(OCEngine.getAdBlockedApps()).contains(packageName)
							&& OCEnginePrefs.getShowNotificationEnable()
							&& (AdNetworkAnalyzer.retrieveAdNetworkList(
									TableAppPackage.getInstance().getAdNetworks(packageName)) == null
							|| AdNetworkAnalyzer.retrieveAdNetworkList(
								TableAppPackage.getInstance().getAdNetworks(packageName)).size() <= 0)) {
				logger.finetrace("Prompt user to enable protection for: " + packageName);
				//Ask the user to enable protection
				showAppInstallNotification(context, packageName,
						TableAppPackage.getInstance().getAppLabel(packageName));
			} else if (Arrays.asList(OCEngine.getAdBlockedApps()).contains(packageName)
							|| (AdNetworkAnalyzer.retrieveAdNetworkList(
									TableAppPackage.getInstance().getAdNetworks(packageName)) != null && 
								AdNetworkAnalyzer.retrieveAdNetworkList(
								TableAppPackage.getInstance().getAdNetworks(packageName)).size() > 0)) {
				logger.finetrace("Enabling blocking for common app: " + packageName);
				//Enable the blocking
				Intent enableBlocking = new Intent("com.pelvitec.asimov.adclear.ENABLE_APP_BLOCKING");
				// setPackage limits delivery of the action to this app's own components.
				enableBlocking.setPackage(Z7Shared.getPackageName());
				enableBlocking.putExtra("packageName", packageName);
				enableBlocking.putExtra("enableBlocking", true);
				context.startService(enableBlocking);
			}
		} catch (Exception e) {
			logger.error("Could not prompt blocking", e);
		}
	}
	
	/**
	 * Asks this app's service to show the install notification, passing the package name and its
	 * label from TableAppPackage.
	 */
	private void showAppInstallNotification(Context context, String packageName, String appName) {
		Intent showNotification = new Intent("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION");
		showNotification.setPackage(Z7Shared.getPackageName());
		// Every install uses the same NOTIFICATION_ID and NOTIFICATION_TAG constants.
		showNotification.putExtra(NotificationConstants.NOTIFICATION_TYPE, NotificationConstants.TYPE_SHOW);
		showNotification.putExtra(NotificationConstants.NOTIFICATION_ID, NotificationConstants.APP_INSTALL_ID);
		showNotification.putExtra(NotificationConstants.NOTIFICATION_TAG, NotificationConstants.APP_INSTALL_TAG);
		
		showNotification.putExtra("packageName", packageName);
		showNotification.putExtra("appName", appName);
		
		context.startService(showNotification);
	}
}
