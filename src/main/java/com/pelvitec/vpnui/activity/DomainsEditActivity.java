/*
 * Edits which domains carry SSL flag 1, as one domain per line in a text box. onCreate loads the
 * domain records from ServiceAPIManager, puts the flagged domains into the text, and remembers
 * every known domain in mDomainsList. The OK button runs saveDomains and closes: each non-blank
 * line gets flag 1, and any known domain that no line names is set back to 0. Cancel closes
 * without saving anything.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.ArrayList;

public class DomainsEditActivity extends VPNBaseActivity {

    private static final Logger LOG = Logger.getLogger(DomainsEditActivity.class);

    private EditText mDomainsEditText;
    private Button mCancelButton;
    private Button mOkButton;
    private DomainSSLInfo[] mDomainsSSLInfoList;
    /**
     * Every domain the service reported, whatever its flag; saveDomains removes the names the user
     * kept, and the ones left over get flag 0.
     */
    private ArrayList<String> mDomainsList = new ArrayList<String>();

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsLogger.logContentView(mClassname, mClassname, "Exiting_DomainsEdit");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsLogger.logContentView(mClassname, mClassname, "Entering_DomainsEdit");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_domains_edit);
        getToolbar(getString(R.string.ssl_filter_domains_edit_page_title), true);

        mDomainsEditText = (EditText) findViewById(R.id.domains);

        mCancelButton = (Button) findViewById(com.pelvitec.util.R.id.cancel_button);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mOkButton = (Button) findViewById(R.id.ok_button);
        if (mOkButton != null) {
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDomains();
                    finish();
                }
            });
        }
        
        /*
         * Load the domains list
         */
        loadDomains();
        
        // Each flagged domain is followed by a newline, so the text ends with one; saveDomains
        // skips the empty piece this leaves.
        String allDomains = "";
        
        if (mDomainsSSLInfoList != null) {
        	for (int i=0; i < mDomainsSSLInfoList.length; i++) {
        		
        		if (mDomainsSSLInfoList[i].sslFlag == 1) {
        			allDomains += mDomainsSSLInfoList[i].domain;
        			allDomains += "\n";       		
        		}
        		mDomainsList.add(mDomainsSSLInfoList[i].domain);
        	}
        }
        
        /*
         * Set the text
         */
        mDomainsEditText.setText(allDomains);
    }

    
    private void loadDomains() {
    	
    	
    	LOG.debug("Enter loadDomains");
    	
    	try {
        	// If the call throws, the array stays null and the editor starts empty with no known
        	// domains.
        	mDomainsSSLInfoList = ServiceAPIManager.getInstance().getDomainSSLInfo();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	
    	int total = 0;
    	
    	if (mDomainsSSLInfoList != null)
    		total = mDomainsSSLInfoList.length;
    	
    	LOG.debug("Leaving loadDomains, length is: " + total);
    }
    
    private void saveDomains() {
    	
    	try {
    		
    		
    		String domains = mDomainsEditText.getText().toString();
    		
		    // Cuts off one line per pass, up to the next newline, trims it, and applies it. The
		    // part after the last newline is handled below.
		    while (domains != null && domains.contains("\n")) {
		    	LOG.debug("domains: " + domains);
		    	
		    	String tmp = domains.substring(0, domains.indexOf("\n"));
		    	tmp = tmp.trim();
		    	
		    	if (tmp != null && !tmp.isEmpty()) {
			    	// Removing the name marks it as kept, so the reset loop at the end will not
			    	// set its flag back to 0.
			    	if (mDomainsList.contains(tmp)) {
			    		mDomainsList.remove(tmp);
			    	}
			    	// A typed domain that the service did not list before also gets flag 1 here.
			    	ServiceAPIManager.getInstance().setDomainSSLInfo(tmp, 1);
			    	LOG.debug("Opt disabled domain: " + tmp);
		    	}
		    	
		    	domains = domains.substring(domains.indexOf("\n") + 1);
		    }
		    // Handles text after the last newline. For example, "a.com\n b.com" with known domains
		    // [a.com, c.com] sets a.com and b.com to 1, and the loop below sets c.com to 0.
		    if (domains != null) {
		    	domains = domains.trim();
		    	
		    	if (domains != null && !domains.isEmpty()) {
			    	if (mDomainsList.contains(domains)) {
			    		mDomainsList.remove(domains);
			    	}
			    	
			    	ServiceAPIManager.getInstance().setDomainSSLInfo(domains, 1);
			    	LOG.debug("Final opt disabled domain: " + domains);
		    	}
		    }
		    
		    /*
		     * Enable any domain that's left
		     */
		    for (String item : mDomainsList) {
		    	ServiceAPIManager.getInstance().setDomainSSLInfo(item, 0);
			    LOG.debug("Opt enabled domain: " + item);
		    }
    	} catch (Exception e) {
    		// A failure stops the save partway; domains already sent keep their new flags.
    		e.printStackTrace();
    	}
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
    public void onBackPressed() {
        super.onBackPressed();
    }
}
