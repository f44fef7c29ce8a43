/*
 * Base for the app's AppCompat screens: on create it records the context, class name and a logger
 * and, on Lollipop and later, paints the status and navigation bars with colors that subclasses
 * can override. Resume and pause are logged to analytics. The activity field is set on resume and
 * cleared on destroy, and it gates the snackbar helpers. Feedback and connection reports first
 * check the default log levels and may show a reminder dialog, which either opens advanced
 * settings or goes on with the report. Memory callbacks log each trim level and, for the running
 * and background levels, ask an engine service to report memory.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.proxy.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.FeedbackHelper;
import com.thefinestartist.finestwebview.FinestWebView;

public abstract class BaseActivity extends AppCompatActivity implements ComponentCallbacks2 {
	/**
	 * Static, so every instance shares it. Each onCreate replaces it with a logger for the
	 * subclass being created, so from then on every instance logs under the class of the most
	 * recently created activity.
	 */
	protected static Logger LOG;
	protected Toolbar toolbar;
	protected ActionBar actionBar;
	protected String mClassname;
	protected Context mContext;
	protected TextView textView;
	protected Activity activity;
	protected Snackbar snackbar;

	/**
	 * Override hooks read by onCreate for the status and navigation bars and by the snackbar
	 * helpers; each one resolves a color resource through the application context.
	 */
	@ColorInt
	protected int getNavigationBarColor() {
		return ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary);
	}

	@ColorInt
	protected int getStatusBarColor() {
		return ContextCompat.getColor(this.getApplicationContext(), com.pelvitec.adclear.R.color.colorPrimaryDark);
	}

	@ColorInt
	protected int getSnackBarColor() {
		return ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mClassname = this.getClass().getSimpleName();
		LOG = Logger.getLogger(this.getClass());

		// The translucent-status flag must be cleared and the draws-system-bar-backgrounds flag
		// added, or setStatusBarColor and setNavigationBarColor have no effect; these window
		// methods exist only from Lollipop.
		if (Utils.isLollipopAndAbove()) {
			Window window = this.getWindow();

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(getStatusBarColor());
			window.setNavigationBarColor(getNavigationBarColor());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set here rather than in onCreate, so showMessage and showMessageWithAction do nothing
		// until the first resume, and again after onDestroy clears it.
		activity = this;
		AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing Activity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsLogger.logContentView(mClassname, mClassname, "Closing Activity");
	}

	/**
	 * Must be called after setContentView, since it looks up the toolbar view and then sets the
	 * title on the resulting action bar; support turns the up arrow on or off.
	 */
	protected void getToolbar(String title, Boolean support) {
		toolbar = (Toolbar) findViewById(com.pelvitec.adclear.R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		actionBar.setDisplayHomeAsUpEnabled(support);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activity = null;
	}

	protected void showMessage(String message, int duration) {
		if (activity != null) {
			// The current layout must contain a coordinatorLayout view for the snackbar to attach
			// to; the background is then set to the snackbar color and the text to white.
			snackbar = Snackbar.make(activity.findViewById(com.pelvitec.adclear.R.id.coordinatorLayout), message, duration).setActionTextColor(Color.WHITE);
			View sbView = snackbar.getView();
			sbView.setBackgroundColor(getSnackBarColor());
			textView = (TextView) sbView.findViewById(com.pelvitec.adclear.R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
			snackbar.show();
		}
	}

	protected void showMessageWithAction(String message, String action, int duration) {
		if (activity != null) {
			snackbar = Snackbar.make(activity.findViewById(com.pelvitec.adclear.R.id.coordinatorLayout), message, duration).setActionTextColor(Color.WHITE).setAction(action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The action is forwarded only when the activity implements
					// OnSnackbarActionClickListener; otherwise the click reaches no handler here.
					if (mContext instanceof OnSnackbarActionClickListener) {
						((OnSnackbarActionClickListener) mContext).onActionBtnClicked();
					}
				}
			});
			View sbView = snackbar.getView();
			sbView.setBackgroundColor(getSnackBarColor());
			textView = (TextView) sbView.findViewById(com.pelvitec.adclear.R.id.snackbar_text);
			textView.setTextColor(Color.WHITE);
			snackbar.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Ignores back presses once the activity is already finishing, so a press during finish
		// does not run the default handling again.
		if (!isFinishing()) {
			super.onBackPressed();
		}
	}

	/**
	 * Example: with force_debug_log off and a default engine level of 3, the reminder dialog comes
	 * first; with force_debug_log on, the report goes straight out. isFeedback picks sendFeedback
	 * over reportConnectionIssue.
	 */
	protected void instabugReport(final boolean isFeedback) {
		if (!isDebugInfoSufficient()) {
			showDebugInfoReminder(isFeedback);
		} else {
			if (isFeedback) {
				sendFeedback();
			} else {
				reportConnectionIssue();
			}
		}
	}

	private void showDebugInfoReminder(final boolean isFeedback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(com.pelvitec.adclear.R.string.change_debug_info_reminder_content);
		builder.setTitle(com.pelvitec.adclear.R.string.change_debug_info_reminder_title);
		// Not cancelable, so the user has to pick one of the two buttons.
		builder.setCancelable(false);

		// OK sends the user to advanced settings without making any report; only Skip goes on with
		// the report the caller asked for.
		builder.setPositiveButton(com.pelvitec.adclear.R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openAdvancedSettings();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(com.pelvitec.adclear.R.string.button_skip, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFeedback) {
					sendFeedback();
				} else {
					reportConnectionIssue();
				}
				dialog.dismiss();
			}
		});

		builder.show();
	}

	private boolean isDebugInfoSufficient() {
		boolean isSufficient = true;
		// When the user has forced debug logging, the default levels are not checked at all.
		// Otherwise both default levels must be above 3; for example, engine 4 with proxy 3 gives
		// false.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("force_debug_log", false)) {
			int enginePriority = Z7Shared.context.getResources().getInteger(R.integer.engine_default_log_level);
			int proxyPriority = Z7Shared.context.getResources().getInteger(R.integer.proxy_default_log_level);
			if (enginePriority <= 3 || proxyPriority <= 3) {
				isSufficient = false;
			}
		}

		return isSufficient;
	}

	private void openAdvancedSettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		// EXTRA_SHOW_FRAGMENT opens the advanced preferences fragment directly and
		// EXTRA_NO_HEADERS hides the header list, so the user lands on that page.
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AdvancedPrefsFragment.class.getName());
		i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		startActivity(i);
	}

	protected void sendFeedback() {
		// Attachments and extra info are added before Instabug.invoke so that they go with the
		// report. If invoke throws, the error is logged and a long toast is shown through the
		// shared application context.
		FeedbackHelper.addAttachmentFileForInstbug(this, false);
		FeedbackActivity.forceUploadDebugLogs();
		FeedbackActivity.addAdvanceProtectionInfo();
		try {
			Instabug.invoke(InstabugInvocationMode.PROMPT_OPTION);
		} catch (Exception e) {
			LOG.error("Could not invoke instabug", e);
			Toast.makeText(Z7Shared.context, Z7Shared.context.getString(com.pelvitec.adclear.R.string.instabug_error), Toast.LENGTH_LONG).show();
		}
	}

	protected void reportConnectionIssue() {
		//to be implemented by children activities
	}

	@Override
	public void onTrimMemory(int level) {
		LOG.info("onTrimMemory: " + level);
		AnalyticsLogger.logMemoryUsageEvent(mClassname, level);
		// The running levels and the background levels both trigger forceMemoryReport, with
		// critical and complete logged as the more severe case; UI_HIDDEN and any other value are
		// only logged. Case order does not matter, so the default placed before UI_HIDDEN still
		// catches only unlisted levels.
		switch (level) {
			case TRIM_MEMORY_RUNNING_MODERATE:
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_CRITICAL:
				if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
					LOG.error("Android started killing background processes");
				} else {
					LOG.info("Memory starting to get low");
				}
				forceMemoryReport();
				break;
			case TRIM_MEMORY_BACKGROUND:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_COMPLETE:
				if (level == TRIM_MEMORY_COMPLETE) {
					LOG.error("UI is the next process to be killed");
				} else {
					LOG.error("UI in danger of being killed for memory");
				}
				forceMemoryReport();
				break;
			default:
				LOG.info("Unknown level for onTrimMemory");
				break;
			case TRIM_MEMORY_UI_HIDDEN:
				LOG.info("User interface hidden");
				break;
		}
		super.onTrimMemory(level);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LOG.finetrace("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		LOG.error("onLowMemory");
		// onTrimMemory only exists from Ice Cream Sandwich on. On older releases this callback is
		// the only memory signal, so it is recorded as TRIM_MEMORY_COMPLETE.
		if (!Utils.isIceCreamSandwichAndAbove()) {
			AnalyticsLogger.logMemoryUsageEvent(mClassname, TRIM_MEMORY_COMPLETE);
		}
		super.onLowMemory();
	}

	private void forceMemoryReport() {
		Class<?> sOCEngineService;
		try {
			// The engine service class is looked up by name at run time; if it is absent, the
			// ClassNotFoundException is logged and no service is started.
			sOCEngineService = Class.forName("com.pelvitec.asimov.ocengine.OCEngineService");
			Intent i = new Intent(this, sOCEngineService);
			i.putExtra("FORCE_REPORT_MEMORY_EVENT", true);
			startService(i);
		} catch (ClassNotFoundException e) {
			LOG.error(e);
		}
	}

	public void showWebview(String title, String url) {
		AnalyticsLogger.logContentView(mClassname, mClassname,  "Viewing " + title);
		LOG.debug("Opening webview " + title);
		// The page title stays fixed to the given title because updateTitleFromHtml is off; the
		// bar and icon colors come from this activity's resources.
		new FinestWebView.Builder(this)
				.titleDefault(title)
				.updateTitleFromHtml(false)
				.statusBarColor(ContextCompat.getColor(this, com.pelvitec.adclear.R.color.colorPrimaryDark))
				.toolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
				.titleColor(ContextCompat.getColor(this, com.pelvitec.adclear.R.color.sysWhite))
				.iconDefaultColor(ContextCompat.getColor(this, com.pelvitec.adclear.R.color.sysWhite))
				.show(url);
	}

	public boolean isCertInstalled() {
		boolean result = false;
		try {
			// True only when the certificate is installed and not reported invalid; any exception
			// from the service is sent to the crash reporter and yields false.
			if (ServiceAPIManager.getInstance().isCACertInstalled()) {
				if (!ServiceAPIManager.getInstance().isCACertInvalid()) {
					result = true;
				}
			}
		} catch (Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
		}
		return result;
	}

	public void createVersionInfoDialog() {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View versionDialog = factory.inflate(com.pelvitec.adclear.R.layout.dialog_version_info, null);
		TextView version = (TextView) versionDialog.findViewById(com.pelvitec.adclear.R.id.version);
		// vCode starts as the build_version integer and is replaced by the package versionName
		// when that lookup succeeds. The shown text is then version_label, a space, and that
		// value.
		String vCode = String.valueOf(this.getResources().getInteger(com.pelvitec.adclear.R.integer.build_version));
		String vName;
		try {
			vCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			LOG.error(e.toString());
		}
		vName = this.getString(com.pelvitec.adclear.R.string.version_label) + " " + vCode;
		version.setText(vName);
		builder.setView(versionDialog);
		builder.create().show();
	}

	/**
	 * Implemented by subclass activities that want snackbar action clicks; the check uses
	 * mContext, which onCreate sets to the activity itself.
	 */
	public interface OnSnackbarActionClickListener {
		void onActionBtnClicked();
	}
}
