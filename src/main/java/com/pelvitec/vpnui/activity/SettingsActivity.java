/*
 * Builds the header-based settings screen: onCreate adds a toolbar above the preference list,
 * onBuildHeaders loads the headers from XML, and isValidFragment lets the framework open only the
 * fragments those headers name. Two of the nested fragments start another activity as soon as they
 * are created and then finish the settings activity, so their headers act as links. The other
 * three load a preference XML and set the toolbar title. They attach listeners that push each
 * checkbox change to Z7Prefs, to the ServiceAPIManager singleton, or both, and log the change to
 * analytics.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
public class SettingsActivity extends BasePreference {

    /**
     * Static, so the nested static fragments log through it as well.
     */
    public final static Logger LOG = Logger.getLogger(SettingsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Climbs three parents from the list view to reach a LinearLayout. This relies on the view
        // tree of the platform PreferenceActivity layout, and the cast throws ClassCastException
        // if that tree differs.
        LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with root as parent but attachToRoot false, so the layout params fit the
        // LinearLayout while the explicit add below controls the position.
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
        root.addView(bar, 0); // insert at top

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar navigation icon acts like the system back button.
                onBackPressed();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Also called by isValidFragment with a fresh list each time, so loading headers must stay
        // free of side effects.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * Accepts any fragment named by the headers.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A null name is rejected before any header list is built.
        if (fragmentName == null) {
            return false;
        }
        // Rebuilds the header list on every call instead of caching it and compares class names
        // exactly. A fragment class not named in pref_headers is refused even if it is nested in
        // this class.
        List<Header> headers = new ArrayList<Header>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the FAQ page on adding the widget and closes the settings screen.
     */
    public static class AddWidget extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
              /* create intent object */
            Intent intent = new Intent(Z7Shared.context, FAQItem.class);


            // FAQItem reads the layout to show from the RESOURCE_ID extra; here that is the
            // add-widget page.
            intent.putExtra("RESOURCE_ID", R.layout.faq_add_widget);
            startActivity(intent);
            // Finishing the host at once means this fragment never shows its own screen, and
            // settings must be reopened to return.
            getActivity().finish();

      }
    }

    /**
     * Same pattern as AddWidget: choosing this header starts EasyListActivity and finishes the
     * settings activity.
     */
    public static class LaunchAdditionalLists extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            startActivity(new Intent(Z7Shared.context, EasyListActivity.class));
            getActivity().finish();
        }
    }
    /**
     * This fragment shows ad blocking preferences only.
     */
    public static class AdBlockingPrefsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i("args", "Arguments: " + getArguments());
            // Each key looked up below must exist in pref_adblocking. findPreference returns null
            // for an unknown key, and the next call on it would throw.
            addPreferencesFromResource(R.xml.pref_adblocking);
            setToolbar(getString(R.string.pref_header_adblocking));


            Preference onPreference = findPreference("pref_https_filtering");
            // Each of these listeners returns true to mark the click as handled, so the framework
            // does nothing more with it.
            onPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), HTTPSFiltering.class);
                    startActivity(intent);
                    return true;
                }
            });

            onPreference = findPreference("pref_apps_blocking");
            onPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), AppManagement.class);
                    startActivity(intent);
                    return true;
                }
            });

            onPreference = findPreference("white_list_filter");
            onPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), AdBlockAdditionalWhiteList.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * This fragment shows advanced preferences only.
     */
    public static class AdvancedPrefsFragment extends BasePreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i("args", "Arguments: " + getArguments());
            addPreferencesFromResource(R.xml.pref_advanced);
            setToolbar(getString(R.string.pref_header_advanced));

            CheckBoxPreference sp_pref_vpn_privacy_protection = (CheckBoxPreference)findPreference("vpn_privacy_protection_enabled");
            // Starts as true, so a service query that throws leaves the checkbox ticked.
            boolean enabled = true;
            try {
                enabled = ServiceAPIManager.getInstance().isNewSafeBrowserEnable();


            } catch (Exception e1) {
                if (Logger.isError())
                    LOG.error("Failed to get privacy protection enabled flag.");
            }
            LOG.debug("privacy protection enabled: " + enabled);
            sp_pref_vpn_privacy_protection.setChecked(enabled);
            sp_pref_vpn_privacy_protection.setSummary(R.string.privacy_protection_descr);
            sp_pref_vpn_privacy_protection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Acts only when the new value differs from the shown one. enable is then the
                    // negation of the current state, which equals newValue; for example, checked
                    // true and newValue false gives enable false.
                    if (((CheckBoxPreference)preference).isChecked() != ((Boolean)newValue).booleanValue()) {
                        boolean enable = !((CheckBoxPreference)preference).isChecked();
                        LOG.debug("preference vpn_privacy_protection_enabled: " + enable);
                        AnalyticsLogger.logContentView(className, className,
                                "preference vpn_privacy_protection_enabled: " + enable);
                        try {
                            // On a failure the listener returns false, so the checkbox keeps the
                            // state the service still has.
                            ServiceAPIManager.getInstance().setNewSafeBrowserOn(enable);


                        } catch (Exception e) {
                            if (Logger.isError())
                                LOG.error("Failed to get privacy protection enabled flag.");
                            return false;
                        }
                    }

                    // Returning true lets the framework store newValue and update the checkbox.
                    return true;
                }
            });

            // Unlike the privacy checkbox, this one is not set from the service here, so it shows
            // whatever state the preference framework loads.
            CheckBoxPreference sp_pref_vpn_forced_logged = (CheckBoxPreference)findPreference("force_debug_log");

            sp_pref_vpn_forced_logged.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (((CheckBoxPreference)preference).isChecked() != ((Boolean)newValue).booleanValue()) {
                        boolean enable = !((CheckBoxPreference)preference).isChecked();
                        LOG.debug("force debug log: " + enable);
                        AnalyticsLogger.logContentView(className, className,
                                "force debug log: " + enable);
                        try {

                            ServiceAPIManager.getInstance().forceDebugLog(enable);


                        } catch (Exception e) {
                            if (Logger.isError())
                                LOG.error("Failed to set show notification enabled flag.");
                        }
                    }

                    // Returned even when forceDebugLog throws, so the checkbox changes although
                    // the service call may have failed.
                    return true;
                }
            });

        }
    }

     /**
     * This fragment shows notification preferences only.
     */
     public static class NotificationPrefsFragment extends BasePreferenceFragment {

          @Override
          public void onCreate(Bundle savedInstanceState) {
               super.onCreate(savedInstanceState);
               Log.i("args", "Arguments: " + getArguments());
               addPreferencesFromResource(R.xml.pref_notification);
               setToolbar(getString(R.string.pref_header_notifications));

               // Each checkbox in this fragment starts from its Z7Prefs value rather than the
               // value the preference framework holds.
               CheckBoxPreference autoRestart = (CheckBoxPreference)findPreference("vpn_autorestart_enabled");
                               autoRestart.setChecked(Z7Prefs.isVPNAutoStart(Z7Shared.context));

               autoRestart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                   @Override
                   public boolean onPreferenceChange(Preference preference, Object newValue) {
                       if (((CheckBoxPreference)preference).isChecked() != ((Boolean)newValue).booleanValue()) {

                           LOG.debug("preference vpn_autorestart_enabled: " + !((CheckBoxPreference)preference).isChecked());
                           AnalyticsLogger.logContentView(className, className,
                                   "preference vpn_autorestart_enabled" + !((CheckBoxPreference)preference).isChecked());

                           // Stores the opposite of the current state: checked true stores false,
                           // and checked false stores true.
                           if (((CheckBoxPreference) preference).isChecked()) {
                               Z7Prefs.setVPNAutoStart(Z7Shared.context, false);
                           } else {
                               Z7Prefs.setVPNAutoStart(Z7Shared.context, true);
                           }
                       }
                       ((CheckBoxPreference)preference).setChecked(!((CheckBoxPreference)preference).isChecked() ? true : false);
                       return true;
                   }
               });
               CheckBoxPreference vpnReactive = (CheckBoxPreference)findPreference("vpn_reenable_prompt_enabled");
               vpnReactive.setChecked(Z7Prefs.isVPNReactivePromptEnabled(Z7Shared.context));

               vpnReactive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


                   @Override
                   public boolean onPreferenceChange(Preference preference, Object newValue) {
                       if (((CheckBoxPreference)preference).isChecked() != ((Boolean)newValue).booleanValue()) {

                           AnalyticsLogger.logContentView(className, className,
                                   "preference vpn_reenable_prompt_enabled: " + !((CheckBoxPreference)preference).isChecked());
                           LOG.debug("preference vpn_reenable_prompt_enabled: " + !((CheckBoxPreference)preference).isChecked());


                           // The local flag is written before the service call. If the service
                           // throws, Z7Prefs keeps the new value and the error is only logged.
                           Z7Prefs.setVPNReactivePromptEnabled(Z7Shared.context, !((CheckBoxPreference)preference).isChecked());

                           try {
                               ServiceAPIManager.getInstance()
                                       .setVPNReactivePromptEnabled(!((CheckBoxPreference)preference).isChecked() ? true : false);
                           } catch (Exception e) {
                               if (Logger.isError())
                                   LOG.error("Failed to set vpn reactive prompt enabled flag.");
                           }
                       }
                       return true;
                   }
               });
               CheckBoxPreference notification = (CheckBoxPreference)findPreference("notification_enabled");
               notification.setChecked(Z7Prefs.isNotificationViewable(Z7Shared.context));
               notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                   @Override
                   public boolean onPreferenceChange(Preference preference, Object newValue) {
                       if (((CheckBoxPreference)preference).isChecked() != ((Boolean)newValue).booleanValue()) {
                           boolean enable = !((CheckBoxPreference)preference).isChecked();
                           AnalyticsLogger.logContentView(className, className,
                                   "preference notification: " + enable);
                           LOG.debug("preference notification: " + enable);
                           // Same order as above: Z7Prefs first, then the service, whose exception
                           // is logged while the change still stands.
                           Z7Prefs.setNotificationViewable(Z7Shared.context, enable);


                           try {
                               ServiceAPIManager.getInstance().setShowNotificationEnable(enable);


                           } catch (Exception e) {
                               if (Logger.isError())
                                   LOG.error("Failed to set show notification enabled flag.");
                           }
                       }

                       return true;
                   }
               });



          }
     }
}
