/*
 * Legal information screen hosting a preference fragment built from pref_legal_info. The
 * open-source entry starts Licenses, and the patents entry passes a title and a URL from string
 * resources to the activity's showWebview. The activity's simple class name, stored in className,
 * serves as both labels of the analytics content-view events logged on opening the screen and on
 * opening the patents entry.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

public class LegalInformation extends BaseActivity {

    public String className;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity_layout);
        getToolbar("Legal Information",true);
        // Assigned before the fragment transaction is committed, so the fragment's onCreate finds
        // it already set.
        className = this.getClass().getSimpleName();
        getFragmentManager().beginTransaction().replace(R.id.preference_content, new LegalInformationFragment()).commit();

        AnalyticsLogger.logContentView(className, className, "Opened LegalInformation");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow acts like the back button.
                super.onBackPressed();
                break;
            default:
                ret =super.onOptionsItemSelected(item);
        }
        return ret;
    }

    public static class LegalInformationFragment extends PreferenceFragment{

        private String className;

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_legal_info);
            // Copies the host activity's label; the cast requires this fragment to be hosted only
            // by LegalInformation.
            className = ((LegalInformation)getActivity()).className;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Keys not listed do nothing yet still report the click as handled.
            switch (preference.getKey()) {
                case "pref_open_source_licenses":
                    startActivity(new Intent(getActivity().getApplicationContext(), Licenses.class));
                    break;
                case "pref_patents":
                    ((LegalInformation)getActivity()).showWebview("Patents", getString(R.string.url_patents));
                    AnalyticsLogger.logContentView(className, className, "Opened Patents Information");
                    break;
            }
            return true;
        }
    }
}
