/*
 * Shows the first onboarding page, whose text carries two tappable links that open the terms of
 * service and the privacy policy in an in-app web view. Each link is a PolicyLinkSpan laid over a
 * fixed character range of one sentence.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.thefinestartist.finestwebview.FinestWebView;

public class InitialOnboarding extends BaseOnboarding {

    TextView termsText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_inital, container, false);
        layoutContainer = (RelativeLayout) view.findViewById(R.id.main_layout);

        // The span offsets depend on this exact sentence. Terms starts at 33 and Service ends at
        // 48, so 33 to 49 (end exclusive) covers Terms of Service, and Privacy Policy runs from 54
        // to 68, the sentence length. Changing the wording means recounting both ranges.
        SpannableString str = new SpannableString("By continuing you agree with our Terms of Service and Privacy Policy");
        str.setSpan(new PolicyLinkSpan(PolicyLinkSpan.TYPE_TERMS), 33, 49, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        str.setSpan(new PolicyLinkSpan(PolicyLinkSpan.TYPE_PRIVACY), 54, 68, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText = (TextView) view.findViewById(com.pelvitec.util.R.id.text);
        termsText.setHighlightColor(ContextCompat.getColor(getContext(), R.color.actionButton));
        termsText.setText(str);
        // LinkMovementMethod makes the TextView send taps to the ClickableSpans; without it the
        // links would not respond.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public int getDefaultBackgroundColor() {
        return ContextCompat.getColor(getContext(), R.color.sysWhite);
    }

    @Override
    public boolean isPolicyRespected() {
        // Always true, so this class never reports the policy as unmet.
        return true;
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        Toast.makeText(getActivity(), "Please agree to our terms and privacy to use the app.", Toast.LENGTH_LONG).show();
    }

    static class PolicyLinkSpan extends ClickableSpan {

        /**
         * These are the type codes given to the constructor; any other value makes onClick do
         * nothing.
         */
        static int TYPE_TERMS = 0;
        static int TYPE_PRIVACY = 1;

        private int type;

        PolicyLinkSpan(int type) {
            this.type = type;
        }

        @Override
        public void onClick(View widget) {
            if(type == TYPE_TERMS) {
                // The URL string is resolved and the web view built from the application context
                // in Z7Shared, not from the context of the clicked view.
                openUrl(Z7Shared.context.getString(R.string.url_terms));
            } else if(type == TYPE_PRIVACY) {
                openUrl(Z7Shared.context.getString(R.string.url_privacy));
            }

        }

        private void openUrl(String url) {
            new FinestWebView.Builder(Z7Shared.context)
                    .showIconMenu(false)
                    .titleDefault("")
                    .updateTitleFromHtml(false)
                    .show(url);
        }

    }
}
