/*
 * Shows the advanced-protection settings screen as an expandable list with three groups: the SSL
 * filter switch, app exceptions and domain exceptions. onCreate builds the group headers and
 * starts LoadAppsTask, which fetches the enabled and known SSL apps from ServiceAPIManager on a
 * background executor. The task also marks apps named in a bundled asset file as exceptions and
 * fills mApps. Its onPostExecute then calls setAppList again, which sorts the apps and hands them
 * to the adapter. The adapter reports switch changes back through onSwitchChanged, which drives
 * the certificate install or reinstall flow. onStop asks the adapter to save the app choices.
 */
package com.pelvitec.vpnui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.adapters.AdvancedProtectionListAdapter;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.AdvancedProtectionChangedListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

public class AdvancedProtection extends VPNBaseActivity implements
        AdvancedProtectionChangedListener {

    private static final Logger LOG = Logger.getLogger(AdvancedProtection.class);

    /**
     * Request code for the trip to the system security settings; onActivityResult matches it to
     * re-check the CA certificate when the user comes back.
     */
    private static final int REQUEST_CODE_CLEAR_CA = 1001;

    private AdvancedProtectionListAdapter mListAdapter;

    /**
     * Suffix for the analytics event names logged in onStart and onStop, giving
     * "Entering_AdvancedProtection" and "Exiting_AdvancedProtection".
     */
    private static final String FB_LOGGER_TYPE = "AdvancedProtection";

    /**
     * Maps each group position (0 switch, 1 apps, 2 domains) to its header lines: a title first,
     * then a hint.
     */
    private HashMap<Integer, List<String>> mGroupHeaderList;
    /**
     * Written by LoadAppsTask on its worker thread and read by setAppList on the UI thread once
     * the task has finished.
     */
    private List<SSLApp> mApps;
    private LoadAppsTask mLoadAppsTask;
    private ExpandableListView mExpListView;
    private View mProgressView;
    private PackageManager packageManager;
    private static final String SSL_EXCEPTIONS_APPS_FILE_NAME = "ssl_exception_app.cfg";
    /**
     * Package names read from the asset file; filled once and reused when the task retries.
     */
    private List<String> mSSLExceptionAppList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		packageManager = getApplicationContext().getPackageManager();

        setContentView(R.layout.activity_ad_block_advanced_protection);
        getToolbar(getString(R.string.menu_item_cert_option), true);

        mExpListView = (ExpandableListView) findViewById(R.id.items_list);
        mExpListView.setDivider(null);
        mExpListView.setGroupIndicator(null);
        mProgressView = findViewById(R.id.progressView);
    	
        // loadData only starts the app loading; the task finishes later. The setAppList call below
        // therefore builds the adapter with whatever mApps holds at that moment.
        loadData();
        setAppList();

        mExpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {           
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPos, long id) {
            	// Group 2 is the domain-exceptions header; its editor opens on a separate screen.
            	if (groupPos == 2) { // domains
            		// While the progress view is visible the app list is still loading, so clicks
            		// on the domains group do nothing then.
            		if (!mProgressView.isShown()) {
	                	Intent intent = new Intent(getApplicationContext(), DomainsEditActivity.class);
	                    AdvancedProtection.this.startActivity(intent);
            		}
                }
                // Returning false lets ExpandableListView do its normal expand and collapse
                // handling for every group.
                return false;
            }
        });

        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {           
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPos, int childPos, long id) {
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.logContentView(mClassname, mClassname, "Entering_" + FB_LOGGER_TYPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsLogger.logContentView(mClassname, mClassname, "OnResume");
        // Redraws the rows on each return to this screen, because the adapter may exist already
        // from an earlier pass.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mListAdapter != null) {
            // Saves the app states through the adapter each time the screen leaves view, so
            // changes persist even if the activity is later destroyed.
            mListAdapter.saveSSLApps();
        }
        AnalyticsLogger.logContentView(mClassname, mClassname, "Exiting_" + FB_LOGGER_TYPE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    private void loadData() {
        LOG.debug("Enter loadData.");
        // The header map is rebuilt from string resources on every call; each group gets exactly
        // two lines.
        mGroupHeaderList = new HashMap<Integer, List<String>>();
        
        // SSL filter switch
        List<String> itemList0 = new ArrayList<String>();
        itemList0.add(getString(R.string.ssl_filter_switch));
        itemList0.add(getString(R.string.ssl_filter_switch_hint));
        mGroupHeaderList.put(0, itemList0);

        // SSL Exceptions - Apps
        List<String> itemList1 = new ArrayList<String>();
        itemList1.add(getString(R.string.ssl_filter_whitelist_apps));
        itemList1.add(getString(R.string.ssl_filter_whitelist_apps_hint));
        mGroupHeaderList.put(1, itemList1);

        // SSL Exceptions - Domains
        List<String> itemList2 = new ArrayList<String>();
        itemList2.add(getString(R.string.ssl_filter_whitelist_domains));
        itemList2.add(getString(R.string.ssl_filter_whitelist_domains_hint));
        mGroupHeaderList.put(2, itemList2);

        /*
         * Load the list of apps
         */
		mLoadAppsTask = new LoadAppsTask();
		// The task runs on a new cached thread pool, not the shared AsyncTask executor, so its
		// retry loop cannot hold up other tasks.
		mLoadAppsTask.executeOnExecutor(Executors.newCachedThreadPool());
        LOG.debug("Leaving loadData.");
    }
    
    /**
     * Handles three cases: the certificate is installed and valid, so only a confirmation shows;
     * it is installed but invalid, so the reinstall dialog opens; or it is absent, so the install
     * screen starts. A failing service call is only logged.
     */
    private void installCertificate() {
        try {
            if (ServiceAPIManager.getInstance().isCACertInstalled()) {
                if (!ServiceAPIManager.getInstance().isCACertInvalid()) {
                    showMessage(getString(R.string.advanced_protection_enabled_prompt), Snackbar.LENGTH_SHORT);
                } else {
                    showCAInvalidDialog();
                }
            } else {
                startActivity(new Intent(this, AdBlockInstallCertificate.class));
            }
        } catch (Exception e) {
            LOG.error("Found exception when checking CA", e);
        }
    }

    private void showCAInvalidDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.ca_reinstall_dialog_msg);
        alert.setTitle(R.string.ca_reinstall_dialog_title);
        alert.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the user to the system security settings so the invalid
                        // certificate can be cleared; the result comes back under
                        // REQUEST_CODE_CLEAR_CA.
                        startActivityForResult(new Intent("android.settings.SECURITY_SETTINGS"), REQUEST_CODE_CLEAR_CA);
                    }
                }
        );
        alert.create().show();
    }

    @Override
    protected void onDestroy() {
        if (mLoadAppsTask != null) {
            // Cancelling with interrupt ends the retry loop in doInBackground. It can also cut
            // short its 500 ms sleep, and the exception that throws is caught there.
            mLoadAppsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.debug("requestCode is " + requestCode + ", result is " + resultCode + " data is " + data);
        if (REQUEST_CODE_CLEAR_CA == requestCode) {
            try {
                // Only if the user actually removed the certificate does the install flow start
                // again. If it is still present, nothing further happens.
                if (!ServiceAPIManager.getInstance().isCACertInstalled()) {
                    installCertificate();
                }
            } catch (Exception e) {
                if (Logger.isError())
                    LOG.error("Found exception when checking CA", e);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSwitchChanged(boolean switchOn) {
        // Turning the switch off triggers nothing here; only turning it on starts the certificate
        // check.
        if (switchOn) {
            installCertificate();
        }
    }

    /**
     * The first call creates the adapter with the lists as they stand. Later calls, such as the
     * one from onPostExecute, sort mApps and pass the new list to the existing adapter. Both paths
     * reattach the adapter to the list view.
     */
    private void setAppList() {
        if (mListAdapter == null) {
            mListAdapter = new AdvancedProtectionListAdapter(this, mGroupHeaderList, mApps, this);
        } else {
            sortApps();
            mListAdapter.setSSLApp(mApps);
        }
        mExpListView.setAdapter(mListAdapter);
    }

    private void sortApps() {
        // Sorts by title, ignoring case, so "alpha" comes before "Zoom". A null title sorts ahead
        // of every non-null one, and two nulls count as equal.
        Collections.sort(mApps, new Comparator<SSLApp>() {
            @Override
            public int compare(SSLApp lhs, SSLApp rhs) {
                String title1 = lhs.getTitle();
                String title2 = rhs.getTitle();
                if (title1 == null && title2 == null) {
                    return 0;
                } else if (title1 == null) {
                    return -1;
                } else if (title2 == null) {
                    return 1;
                } else {
                    return title1.toLowerCase().compareTo(title2.toLowerCase());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
	private void loadSSLExceptionApps() {
		
		/*
		 * This operation should take place once
		 */
		if (mSSLExceptionAppList != null && mSSLExceptionAppList.size() > 0) {
				return;
		}
		
		if (mSSLExceptionAppList == null) {
			mSSLExceptionAppList = new ArrayList<String>();
		}

	    AssetManager manager = getAssets();
	    InputStream inputStream = null;
	    
        try {
            // If the asset cannot be opened, the method returns and leaves an empty list, so no
            // app is marked as an exception.
            inputStream = manager.open(SSL_EXCEPTIONS_APPS_FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));

        try {
            String appName;
            while ((appName = bufReader.readLine()) != null) {
                // Each line is trimmed, and blank lines are skipped, so stray spaces or empty
                // lines in the file add no entries.
                appName = appName.trim();
                if (!appName.isEmpty()) {
                	mSSLExceptionAppList.add(appName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		
	}

    /**
     * Shows the progress view, then loads the app list in the background, and on completion fills
     * the list and hides the progress view.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            LOG.debug("LoadAppsTask onPreExecute.");
            super.onPreExecute();
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
            LOG.debug("LoadAppsTask doInBackground.");
            
            // Keeps retrying until one full load succeeds or the task is cancelled; each failed
            // try waits 500 ms before the next.
            while (!isCancelled()) {
                LOG.debug("LoadAppsTask doInBackground getting.");
                boolean success = false;
                try {

                	List<String> apps_enabled =  ServiceAPIManager.getInstance().getSslEnabledApps();
                	List<SSLAppInfo> all_apps = ServiceAPIManager.getInstance().getAllSslApps();
                    
                    LOG.debug("LoadAppsTask doInBackground gotten.");
                    
                    // A fresh list on every attempt, so a try that failed halfway leaves no
                    // partial entries behind.
                    mApps = new ArrayList<SSLApp>();
                    loadSSLExceptionApps();
                    
                    // Every enabled app is added first with enabled set. Each app is flagged as an
                    // exception when its name is in the asset list.
                    for(String appName : apps_enabled) {
                    	SSLApp app = new SSLApp(appName);
                    	app.setEnabled(true);
                    	
                    	if (mSSLExceptionAppList.contains(appName))
                    		app.setAsException(true);
                    	else
                    		app.setAsException(false);
                    	
                    	mApps.add(app);
                    }
                    
                    for(SSLAppInfo appInfo : all_apps) {
                    	String appName = appInfo.appName;
                    	// Apps from the full list that are not already enabled are added as
                    	// disabled, so each name appears once. For example, enabled [a] and all
                    	// [a, b] give a enabled and b disabled.
                    	if (!apps_enabled.contains(appName)) {
	                    	SSLApp app = new SSLApp(appName);
	                    	app.setEnabled(false);
	                    	
	                    	if (mSSLExceptionAppList.contains(appName))
	                    		app.setAsException(true);
	                    	else
	                    		app.setAsException(false);
	                    	
	                    	mApps.add(app);
                    	}
                    }
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (success) {
                    break;
                }
            }
            LOG.debug("LoadAppsTask doInBackground return.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            LOG.debug("LoadAppsTask onPostExecute.");
            
            super.onPostExecute(result);

            // Skips the UI update when the activity is finishing, because its views are about to
            // go away.
            if (!isFinishing()) {
                setAppList();
                mProgressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One row of the app list: the package name, a display title, and the enabled and exception
     * flags set by LoadAppsTask.
     */
    public class SSLApp {

        String mAppName;
        String appTitle = "";
        boolean mIsEnabled = false;
        boolean mIsException = false;
        
        public SSLApp(String appName) {
            mAppName = appName;
            try {
                // Looks up the installed app's label for the title. If the package is not
                // installed, the title stays the empty string.
                appTitle = packageManager.getApplicationInfo(mAppName, PackageManager.GET_META_DATA)
                        .loadLabel(packageManager).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                LOG.debug(e.toString());
            }
        }

        public String getTitle() {
            return appTitle;
        }

        public String getName() {
            return mAppName;
        }

        public void setEnabled(boolean enabled) {
            mIsEnabled = enabled;
        }

        public boolean isEnabled() {
            return mIsEnabled;
        }
        
        public void setAsException(boolean isSet) {
        	mIsException = isSet;
        }
        
        public boolean isException() {
        	return mIsException;
        }
    }

}
