/*
 * Shared setup for preference screens. It records the subclass's simple name when the fragment is
 * created and lets a subclass set the title of the host activity's toolbar.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;

import com.pelvitec.adclear.R;

/**
 * Base of the settings fragments: className names the fragment in analytics, and setToolbar
 * titles the toolbar that SettingsActivity puts above the preferences.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {
    protected String className;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so className is null until the fragment has been created.
        className = this.getClass().getSimpleName();
    }

    /**
     * Works only while the fragment is attached to an activity whose layout holds a Toolbar with
     * id toolbar.
     */
    protected void setToolbar(String title) {
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setTitle(title);
    }
}
