/*
 * Supplies defaults for the AppIntro slide interfaces. Subclasses inflate their layout and assign
 * layoutContainer in onCreateView. The library then calls setBackgroundColor as it blends colours
 * between slides.
 */
package com.pelvitec.vpnui.views.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.github.paolorotolo.appintro.ISlidePolicy;
import com.pelvitec.adclear.R;
import com.pelvitec.util.Logger;

/**
 * Base of the onboarding slides. Each slide sets layoutContainer to its main_layout, whose
 * background follows the colour transitions between slides. By default a slide is white and the
 * user may always move on.
 */
public abstract class BaseOnboarding extends Fragment implements ISlidePolicy, ISlideBackgroundColorHolder {

    protected RelativeLayout layoutContainer;
    /**
     * Instance logger named after the concrete subclass through getClass().
     */
    protected Logger LOG = Logger.getLogger(getClass());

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

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Calls that arrive while layoutContainer is still null, before onCreateView has run, are
        // ignored.
        if (layoutContainer != null) {
            layoutContainer.setBackgroundColor(backgroundColor);
        }
    }
}
