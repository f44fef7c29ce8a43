/*
 * Binds a toggle inside a preference row to the SSL intercept setting held by ServiceAPIManager.
 * Each time the row's view is bound, the cert state is read into caCertValid, and the toggle is
 * checked only if that cert is valid and intercept is on. Switching on with a valid cached cert
 * enables intercept at once. Otherwise the cert is queried again, and either intercept is enabled
 * with a toast or ManageCertificate is started for a result. Switching off asks the service to
 * turn intercept off, and service errors are caught and logged rather than thrown.
 */
package com.pelvitec.vpnui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.HTTPSFiltering;
import com.pelvitec.vpnui.activity.ManageCertificate;
import com.pelvitec.vpnui.app.ServiceAPIManager;

/**
 * Switch preference is used to toggle on and off the ssl intercept.
 * If the user toggles it on when the CA cert is not installed or is invalid, user will be
 * prompted to install the cert.
 */
public class SwitchPreference extends Preference {
  private static final Logger logger = Logger.getLogger(HTTPSFiltering.class);

  private ToggleButton toggleButton;
  /**
   * Refreshed by loadCertState at every bind. It stays false if no read has succeeded yet, and
   * keeps its last value if a later read throws.
   */
  private boolean caCertValid;

  public SwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onBindView(final View view) {
    super.onBindView(view);
    loadCertState();

    toggleButton = (ToggleButton) view.findViewById(R.id.advanced_protection_switch);
    try {
      // The initial state is set before this bind's listener is attached, so it does not call the
      // service. If the service throws, setChecked is skipped and the toggle keeps its prior
      // state.
      toggleButton.setChecked(caCertValid && ServiceAPIManager.getInstance().sslInterceptEnabled());
    } catch (Exception e) {
      AnalyticsLogger.logCrashlyticsException(e);
    }

    // Precondition: the row must be inflated with an Activity context, or this cast throws.
    final Activity activity = (Activity) view.getContext();
    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked) {
          // caCertValid is cached at bind time, so an invalid cert is checked again before
          // intercept is enabled.
          if (!caCertValid) {
            checkCertAndPrompt(activity);
          } else {
            applySslIntercept(isChecked);
          }
        } else {
          applySslIntercept(isChecked);
        }
      }
    });
  }

  /**
   * A change made here fires the same listener as a tap, so checking it can enable intercept or
   * open the cert screen. Before the first bind the toggle is null and the call does nothing.
   */
  public void setToggleButton(Boolean isChecked) {
    if (toggleButton != null) {
      toggleButton.setChecked(isChecked);
    }
  }

  private void loadCertState() {
    try {
      caCertValid = ServiceAPIManager.getInstance().isCACertInstalled() && !ServiceAPIManager.getInstance().isCACertInvalid();
    } catch (Exception e) {
      AnalyticsLogger.logCrashlyticsException(e);
    }
  }

  private void applySslIntercept(boolean isChecked) {
    try {
      ServiceAPIManager.getInstance().setSslIntercept(isChecked);
    } catch (Exception e) {
      AnalyticsLogger.logCrashlyticsException(e);
    }
  }

  /**
   * Queries the service again instead of using caCertValid, so a cert installed since the bind is
   * accepted without a rebind. caCertValid itself is not updated, so each on-switch queries again
   * until the next bind. With no valid cert, ManageCertificate is started with request code 1002,
   * and its result goes to the hosting activity.
   */
  private void checkCertAndPrompt(Activity activity) {
    try {
      if (ServiceAPIManager.getInstance().isCACertInstalled() && !ServiceAPIManager.getInstance().isCACertInvalid()) {
        applySslIntercept(true);
        showMessage(activity.getString(R.string.advanced_protection_enabled_prompt), Toast.LENGTH_SHORT, activity);
      } else {
        Intent instCert = new Intent(activity, ManageCertificate.class);
        activity.startActivityForResult(instCert, 1002);
      }
    } catch (Exception e) {
      logger.error("Found exception when checking CA", e);
    }
  }

  /**
   * The toast uses the application context, and a null activity shows nothing.
   */
  protected void showMessage(String message, int duration, Activity activity) {
    if (null != activity) {
      Toast.makeText(activity.getApplicationContext(), message, duration).show();
    }
  }
}
