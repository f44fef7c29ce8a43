package com.pelvitec.vpnui.views.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelvitec.adclear.R;

/**
 * Information slide (onboarding_https); the user may always move on.
 */
public class HttpsOnboarding extends BaseOnboarding {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_https, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);
        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getContext(), R.color.sysWhite);
    }

    @Override
    public boolean isPolicyRespected() {
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
    }
}
