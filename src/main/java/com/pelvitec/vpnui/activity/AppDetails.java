/*
 * Shows the details screen for one app passed in the launching intent. It lets the user switch ad
 * blocking for that app, read its blocked-ad counts and package facts, and reach certificate
 * install or clear-cache actions. onCreate loads package data and then builds each card in turn.
 * The switch listener keeps the app object, currentBlocked and the dependent cards in step, and
 * pushes the new state to the service. When the activity pauses or the user goes back, the app and
 * its list positions are returned to the caller. A pause also restarts the VPN if the blocked
 * state differs from the one the screen opened with.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.cards.AdStatsCard;
import com.pelvitec.vpnui.views.cards.AppHeaderCard;
import com.pelvitec.vpnui.views.cards.BasePreferenceCard;
import com.pelvitec.vpnui.views.cards.ExpandPreferenceButtonCard;
import com.pelvitec.vpnui.views.cards.PreferenceButtonCard;
import com.pelvitec.vpnui.views.cards.PreferenceSwitchCard;

import it.gmariotti.cardslib.library.internal.CardExpand;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AppDetails extends SettingsBaseActivity {

	/**
	 * Set once in onCreate to the runtime simple class name and used as the analytics screen
	 * label.
	 */
	private static String className;

	private AdStatsCard statsCard;

	private PackageManager packageManager;
	private ApplicationInfo applicationInfo;
	private PackageInfo packageInfo;

	/**
	 * Stays null unless the certificate card was created; updateSslCardVisibility relies on that
	 * null check.
	 */
	private PreferenceButtonCard sslInterceptCard;
	/**
	 * Stays null unless the clear-cache card was created; updateClearCacheCard does nothing while
	 * it is null.
	 */
	private ExpandPreferenceButtonCard clearCacheCard;
	private PreferenceSwitchCard blockingCard;

	private ScrollView scrollView;

	/**
	 * Blocked state when the screen opened, compared with currentBlocked to detect a user change.
	 */
	private boolean originalBlocked;
	private boolean currentBlocked;

	/**
	 * List positions copied back unchanged in the result intent; -1 when the caller did not supply
	 * them.
	 */
	private int adapterPosition = -1;
	/**
	 * The order matters: getClearLabel and getExpandDescription switch on the index into this
	 * list, so 0 is the first package, 1 the second and 2 the third.
	 */
	private List<String> specialPackages = Arrays.asList("com.google.android.youtube", "com.android.chrome", "com.nitroxenon.terrarium");

	private List<AdNetworkAnalyzer.AdNetwork> adNetworks = new ArrayList<>();

	SSLApp app;
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			app = intent.getParcelableExtra("app");
			if (intent.hasExtra("position"))
				position = intent.getIntExtra("position", -1);
			if(intent.hasExtra("adapter_position"))
				adapterPosition= intent.getIntExtra("adapter_position",-1);
		} else {
			onBackPressed();
		}
		// Without package and application info the info card cannot be built, so the screen closes
		// before any view is set.
		if(!loadPackageInfo()) {
			onBackPressed();
			return;
		}

		className = this.getClass().getSimpleName();
		AnalyticsLogger.logContentView(className, className, "App: "+ app.getPackageName());

		originalBlocked = app.getIsBlocked();
		currentBlocked = originalBlocked;
		setContentView(R.layout.app_details_activity);

		getToolbar(getString(R.string.activity_app_details), true);

		scrollView = (ScrollView) findViewById(com.pelvitec.util.R.id.scrollView);

		setupHeaderCard();

		setupStatsCard();

		setupBlockingCard();

		// The certificate card appears only when filtering is required and no certificate is
		// installed, and its visibility is matched to the current blocked state right away.
		if (Utils.isHTTPSFilteringRequired(app.getPackageName()) && !isCertInstalled()) {
			showCertificateCard();
			updateSslCardVisibility();
		}

		// setupClearCacheCard must run first, because updateClearCacheCard does nothing while
		// clearCacheCard is null.
		if(!app.getIsBlockForbidden() && Utils.isClearCacheRequired(app.getPackageName())) {
			setupClearCacheCard();
			updateClearCacheCard(app.getIsBlocked());
		}

		setupAdditionalInfoCard();
	}

	private void setupHeaderCard() {
		AppHeaderCard headerCard = new AppHeaderCard(this, app.getTitle(), getVersionName(), loadAppIcon());
		CardExpand expand = new CardExpand(this);
		headerCard.addCardExpand(expand);
		CardViewNative cardView = (CardViewNative) findViewById(R.id.app_header_card);
		cardView.setCard(headerCard);

		// For bypassed apps the header gets an expand section with the bypass reason; otherwise
		// the expand button is hidden.
		if (app.getIsBlockForbidden()) {
			expand.setTitle(Utils.getBypassReason(app.getPackageName()));
			headerCard.setExpandBtnVisibility(View.VISIBLE);
			headerCard.setDescriptionViewText("Application is bypassed");
		} else {
			headerCard.setExpandBtnVisibility(View.GONE);
		}
	}

	/**
	 * Returns the version string from app.getVersionName, or an empty string if the package lookup
	 * fails.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			versionName = app.getVersionName(packageManager);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error(e.toString());
		}
		return versionName;
	}

	private void setupStatsCard() {
		statsCard = new AdStatsCard(this);


		CardHeader header = new CardHeader(this);
		header.setTitle(getString(R.string.card_statistics_title));
		// Each menu item recomputes the counter for its own time window, from midnight, last week,
		// last month or time 0 up to now.
		header.setPopupMenu(R.menu.menu_app_details_statistics, new CardHeader.OnClickCardHeaderPopupMenuListener() {
			@Override
			public void onMenuItemClick(BaseCard card, MenuItem item) {

				if(statsCard != null){
					switch (item.getItemId()) {
						case R.id.blocked_today:
							statsCard.setAdCounter(getBlockedAdsCount(Utils.getTimeMidnight(), Utils.getTimeNow(), 1),2);
							break;
						case R.id.blocked_weekly:
							statsCard.setAdCounter(getBlockedAdsCount(Utils.getTimeLastWeek(), Utils.getTimeNow(), 2),3);
							break;
						case R.id.blocked_monthly:
							statsCard.setAdCounter(getBlockedAdsCount(Utils.getTimeLastMonth(), Utils.getTimeNow(), 3),4);
							break;
						case R.id.blocked_all:
							statsCard.setAdCounter(getBlockedAdsCount(0, Utils.getTimeNow(), 4),1);
							break;
					}
				}
			}
		});

		statsCard.addCardHeader(header);

		CardViewNative cardView = (CardViewNative) findViewById(R.id.statistics_card);
		cardView.setCard(statsCard);

		// The card opens with today's count, the same values as the blocked_today menu item.
		statsCard.setAdCounter(getBlockedAdsCount(Utils.getTimeMidnight(), Utils.getTimeNow(), 1),2);
	}

	private void setupBlockingCard() {
		blockingCard = new PreferenceSwitchCard(this, getString(R.string.card_adblocking_content));
		CardHeader blockingHeader = new CardHeader(this);
		blockingHeader.setTitle(getString(R.string.card_adblocking_header));
		blockingCard.addCardHeader(blockingHeader);
		CardViewNative cardView = (CardViewNative) findViewById(R.id.adblocking_card);
		cardView.setCard(blockingCard);

		// A bypassed app always shows an unchecked, disabled switch, whatever its stored blocked
		// flag is.
		if (app.getIsBlockForbidden()) {
			blockingCard.setChecked(false);
			blockingCard.setEnabled(false);
		} else {
			blockingCard.setChecked(app.getIsBlocked());
			blockingCard.setEnabled(true);
		}

		blockingCard.setSwitchOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order matters: the app object and currentBlocked are updated first, because
				// the cache and SSL card updates and the service call all read the new state.
				app.setIsBlocked(blockingCard.isChecked());
				currentBlocked = app.getIsBlocked();

				updateClearCacheCard(blockingCard.isChecked());
				updateSslCardVisibility();
				AnalyticsLogger.logUserUpdatedBlockedApp(app.getPackageName(), app.getIsBlocked());
				try {
					// A failed service call is only logged; the local switch state and
					// currentBlocked still change.
					ServiceAPIManager.getInstance().setAppAdBlocked(app.getPackageName(), app.getIsBlocked());
				} catch (Exception e) {
					LOG.error(e.toString());
				}
				// The Firefox certificate dialog appears only when blocking is turned on for a
				// Firefox package, a certificate is installed and the dialog has not been marked
				// as shown.
				if(app.getIsBlocked() && Utils.firefoxBrowsers.contains(app.getPackageName())&&
						Utils.isCertInstalled() && !Z7Prefs.getFirefoxCertificateDialogShown(getBaseContext())) {

					showFirefoxCertDialog();

				}
			}
		});
	}

	private void showCertificateCard() {
		String message = "This application requires a user trusted certificate to block ads";
		String btnText = "Install";
		String title = "HTTPS Filtering";

		addButtonCard(message, btnText, title, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ManageCertificate.class);
				startActivity(intent);
			}
		}, R.id.ssl_intercept_card);
	}

	private void setupClearCacheCard() {
		View.OnClickListener clearCacheListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsLogger.logContentView(mClassname, mClassname, "Clear cache: "+ app.getPackageName());
				clearCache();
			}
		};

		// -1 for packages outside specialPackages, which then get the plain clear-cache label and
		// no expand text.
		int specialPackageIndex = getSpecialPackageIndex();
		String title = String.format(getString(R.string.pref_summary_clear_cache), getClearLabel( specialPackageIndex));
		String btnText = getClearLabel( specialPackageIndex);
		String description = getExpandDescription(specialPackageIndex);

		addExpandButtonCard(title, btnText, description, R.id.clear_cache_card, clearCacheListener);
	}

	/**
	 * The parameters are filled positionally: setupClearCacheCard passes its formatted summary as
	 * description and the button label as title, so the label becomes both the header and the
	 * button text.
	 */
	private void addExpandButtonCard(String description, String title, String expandDescription, int viewID, View.OnClickListener listener) {
		ExpandPreferenceButtonCard card;
		// Only a special package with a non-empty expand text gets an expandable card; the third
		// special package returns "" from getExpandDescription and so gets a plain card.
		if(getSpecialPackageIndex() != -1 && !expandDescription.isEmpty()) {
			CardExpand expand = new CardExpand(this);
			expand.setTitle(expandDescription);
			card = new ExpandPreferenceButtonCard(this, description, listener, true, scrollView);
			card.addCardExpand(expand);
		} else {
			card = new ExpandPreferenceButtonCard(this, description, listener, false);
		}

		CardHeader header = new CardHeader(this);
		header.setTitle(title);
		card.addCardHeader(header);

		CardViewNative cardView = ((CardViewNative) findViewById(viewID));
		cardView.setVisibility(View.VISIBLE);
		cardView.setCard(card);
		card.setButtonText(title);
		// Keeps a reference so updateClearCacheCard can enable, disable or retitle the button
		// later.
		clearCacheCard = card;
	}


	private void addButtonCard(String description, String title, String header, View.OnClickListener listener, int viewID) {
		PreferenceButtonCard card = new PreferenceButtonCard(this, description, title, listener);
		CardHeader sslInterceptHeader = new CardHeader(this);
		sslInterceptHeader.setTitle(header);
		card.addCardHeader(sslInterceptHeader);

		CardViewNative cardView = (CardViewNative) findViewById(viewID);
		cardView.setCard(card);

		sslInterceptCard = card;
	}

	private void setupAdditionalInfoCard() {
		BasePreferenceCard additionalInfoCard = new BasePreferenceCard(this, buildAppInfoText());
		CardHeader infoHeader = new CardHeader(this);
		infoHeader.setTitle(getString(R.string.card_application_info_header));
		additionalInfoCard.addCardHeader(infoHeader);
		CardViewNative additionalInfoCardView = (CardViewNative) findViewById(R.id.additional_info_card);
		additionalInfoCardView.setCard(additionalInfoCard);
	}

	/**
	 * Returns false only when the package cannot be found; a failed ad-network query is logged and
	 * leaves the list as it was.
	 */
	private boolean loadPackageInfo() {
		boolean result = false;
		try {
			adNetworks = ServiceAPIManager.getInstance().getAdNetworks(app.getPackageName());
		} catch (Exception e) {
			LOG.error(e);
		}
		try {
			packageManager = getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), 0);
			packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String buildAppInfoText() {
		String appType = app.isSystemApp() ? getString(R.string.system) : getString(R.string.user);
		DateTimeFormatter fmt = DateTimeFormat.longDate();

		String installDate = fmt.print(new LocalDate(packageInfo.firstInstallTime));
		String lastUpdateDate = fmt.print(new LocalDate(packageInfo.lastUpdateTime));

		// Joins each localized label with its value; the label strings supply any separators.
		String appInfo = getString(R.string.package_name) + app.getPackageName() + getString(R.string.app_type) + appType + getString(R.string.UID) + applicationInfo.uid + getString(R.string.install_date) + installDate + getString(R.string.last_update_date) + lastUpdateDate + getString(R.string.target_sdk) + applicationInfo.targetSdkVersion;

		if (adNetworks != null && adNetworks.size() > 0) {
			// Strips the brackets from the list's toString, so [A, B] becomes "A, B".
			appInfo += getString(R.string.ad_networks) + adNetworks.toString().replace("[", "").replace("]", "");
		}
		return appInfo;
	}

	private Drawable loadAppIcon() {
		// The loaded icon is stored on the app object, so later calls reuse it; on failure the
		// method returns whatever getIcon holds.
		if(app.getIcon() == null) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
				Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
				app.setIcon(icon);
			} catch (Exception e) {
				LOG.error(e.toString());
			}
		}
		return app.getIcon();
	}

	private int getSpecialPackageIndex() {
		return specialPackages.indexOf(app.getPackageName());
	}

	private String getExpandDescription(int specialPackageIndex) {
		String description;
		switch (specialPackageIndex) {
			case 0:
				description = getString(R.string.app_details_youtube_expand_description);
				break;
			case 1:
				description = getString(R.string.app_details_chrome_expand_description);
				break;
			default:
				description = "";
		}
		return description;
	}

	private String getClearLabel(int specialPackageIndex) {
		String buttonLabel;
		// Indexes 0 and 2 get the clear-data label; 1 and any other value, including -1, get
		// clear-cache.
		switch (specialPackageIndex) {
			case 0:
			case 2:
				buttonLabel = getString(R.string.clear_data);
				break;
			case 1:
				buttonLabel = getString(R.string.clear_cache);
				break;
			default:
				buttonLabel = getString(R.string.clear_cache);
		}
		return buttonLabel;
	}

	private void clearCache() {
		try {
			Intent intent = new Intent();
			// Opens the system settings page for this package, where the user can clear its data;
			// failures such as no matching activity are logged.
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", app.getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		} catch (Exception e) {
			LOG.error(e.toString());
		}
	}

	/**
	 * Returns the count from the first report entry as text, or "0" when the report is empty or
	 * the call throws. A null report also ends as "0", because size() then throws and is caught.
	 */
	private String getBlockedAdsCount(long startTime, long endTime, int barsNumber) {
		List<String> packages = Arrays.asList(app.getPackageName());
		List<BlockDataCountInfo> resultCounter = null;
		try {
			resultCounter = ServiceAPIManager.getInstance().getBlockedAdsReportForApps(packages, startTime, endTime, barsNumber);
			if (resultCounter.size() > 0) {
				return String.valueOf(resultCounter.get(0).getCount());
			}
		} catch (Exception e) {
			LOG.error("Failed to get ad counter", e);
		}
		return "0";
	}

	private void updateClearCacheCard(boolean enabled) {

		if (clearCacheCard != null) {
			clearCacheCard.setButtonEnabled(enabled);
			// When blocking is off, the button is disabled and the summary asks the user to enable
			// blocking; when it is on, the label-specific clear summary comes back.
			if (!enabled) {
				clearCacheCard.setTitleText(getString(R.string.pref_summary_enable_block));
			} else {
				int specialPackageIndex = getSpecialPackageIndex();
				clearCacheCard.setTitleText(getString(R.string.pref_summary_clear_cache, getClearLabel(specialPackageIndex)));
			}
		}
	}

	private void updateSslCardVisibility() {
		if (sslInterceptCard != null) {
			CardViewNative cardView = (CardViewNative) findViewById(R.id.ssl_intercept_card);
			// The certificate prompt is shown only while the app is blocked.
			if (app.getIsBlocked()) {
				cardView.setVisibility(View.VISIBLE);
			} else {
				cardView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The result is set on every pause, so the caller receives the latest state even if the
		// activity is closed without the back key.
		prepareResult();
		// A restart happens only for a non-bypassed app whose state differs from the opening
		// state, and only while the VPN is running.
		if (!app.getIsBlockForbidden() && (currentBlocked != originalBlocked)) {
			if (Utils.isVPNEnabled()) {
				LOG.debug("restarting VPN due to app status change app: " + app.getPackageName());
				AnalyticsLogger.logContentView(mClassname, mClassname,"VPN restart for block change app: "+ app.getPackageName());
				vpnHelper.restart();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_app_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			// Starts the app management screen; result stays false, so the item is also passed to
			// the superclass.
			case R.id.open_manage_apps:
				startActivity(new Intent(this,AppManagement.class));
		}
		if (!result) result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onBackPressed() {
		prepareResult();
		super.onBackPressed();
	}

	private void prepareResult() {
		Intent intent = new Intent();
		// Reports whether blocking changed since the screen opened, with the app object and the
		// caller's positions so the caller can update its row.
		boolean state_changed = originalBlocked != currentBlocked;
		intent.putExtra("block_state_change", state_changed);
		intent.putExtra("app", app);
		intent.putExtra("position", position);
		intent.putExtra("adapter_position",adapterPosition);
		setResult(RESULT_OK, intent);
	}
}
