/*
 * Shows an onboarding page inflated from a layout on a white background, and shows a toast asking
 * the user to enable the VPN when onUserIllegallyRequestedNextPage is called.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvitec.adclear.R;
import com.pelvitec.util.Logger;

public class ProtectionOnboarding extends BaseOnboarding {
    public Logger LOG = Logger.getLogger(ProtectionOnboarding.class);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_protection, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getContext(), R.color.sysWhite);
    }

    @Override
    public boolean isPolicyRespected() {
        // Always true, so this class never reports the page as incomplete.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getActivity(), "Please enable the VPN before using the application...", Toast.LENGTH_LONG).show();
    }

}
