/*
 * Settings screen for HTTPS filtering: the activity sets up the toolbar and hosts
 * HTTPSFilteringFragment, which loads its preferences from XML. The fragment hides the Firefox
 * certificate entry when Firefox is not installed. It sends the install-certificate entry to
 * SSLRequiredAppList and the Firefox entry to the activity's openFirefoxFAQ. On every resume it
 * relabels the certificate entry as install or remove according to isCertInstalled, so the text
 * follows changes made in the screen it opened.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.util.Utils;

public class HTTPSFiltering extends SettingsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity_layout);
        getToolbar(getString(R.string.https_filtering),true);
        getFragmentManager().beginTransaction().replace(R.id.preference_content, new HTTPSFilteringFragment()).commit();
    }
    public void openFirefoxFAQ() {
        Intent intent = new Intent(this, FAQItem.class);
        // FAQItem receives the layout to display as the RESOURCE_ID extra.
        intent.putExtra("RESOURCE_ID", R.layout.faq_firefox_cert);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                finish();
                break;
            default:
                ret =super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public static class HTTPSFilteringFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_advanced_protection);
            hideFirefoxCertPreference();
        }
        private void hideFirefoxCertPreference() {
            // The removal happens once, right after the preferences are inflated.
            if (!Utils.isFirefoxInstalled(getActivity())) {
                Preference firefoxPreference = findPreference("pref_firefox_cert");
                getPreferenceScreen().removePreference(firefoxPreference);
            }
        }
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Every key, handled or not, reports the click as consumed by returning true.
            switch (preference.getKey()) {
                case "pref_install_cert":
                    startActivity(new Intent(getActivity(), SSLRequiredAppList.class));
                    return true;
                case "pref_firefox_cert":
                    ((HTTPSFiltering)getActivity()).openFirefoxFAQ();
                // The Firefox case falls through to here, whose break leads to the same return
                // true.
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on each resume, including when returning from SSLRequiredAppList.
            final Preference certPref = findPreference("pref_install_cert");
            if (((HTTPSFiltering) getActivity()).isCertInstalled()) {
                certPref.setTitle(R.string.pref_remove_cert);
                certPref.setSummary(R.string.pref_remove_cert_hint);
            } else {
                certPref.setTitle(getString(R.string.pref_install_cert));
                certPref.setSummary(getString(R.string.pref_install_cert_hint));
            }
        }
    }
}
