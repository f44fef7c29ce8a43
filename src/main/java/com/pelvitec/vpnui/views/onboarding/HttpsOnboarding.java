/*
 * Inflates the onboarding_https layout and sets layoutContainer to its main_layout for the
 * background colour transitions. All policy and colour defaults come from BaseOnboarding.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvitec.adclear.R;

/**
 * Information slide (onboarding_https).
 */
public class HttpsOnboarding extends BaseOnboarding {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_https, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        return view;
    }
}
