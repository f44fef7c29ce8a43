/*
 * Fills a card with up to three apps ranked by blocked-ad counts, showing each one's total, weekly
 * and daily counts, icon and label. Stats come from ServiceAPIManager: the preferred, forbidden
 * and blocked package lists are loaded once in field initializers and again on every updateStats
 * call. setupInnerViewElements binds the row views and then calls updateStats, which sorts the top
 * list and hands each of the first three entries to bindRow. Tapping a row opens AppDetails with
 * an SSLApp built from that package and the three lists.
 */
package com.pelvitec.vpnui.views.cards;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.vpnui.activity.AppDetails;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <code>Card</code>  that display  the top applications blocked ads.
 */
public class TopBlockAppsCard extends BaseActivityCard {

  /**
   * Views for the first-ranked row; the second and third rows repeat the pattern. All are null
   * until setupInnerViewElements runs, so updateStats needs that call first.
   */
  private TableRow app1Row;
  private ImageView app1Icon;
  private TextView app1Name;
  private TextView app1BlockedDaily;
  private TextView app1BlockedWeekly;
  private TextView app1BlockedTotal;

  private TableRow app2Row;
  private ImageView app2Icon;
  private TextView app2Name;
  private TextView app2BlockedDaily;
  private TextView app2BlockedWeekly;
  private TextView app2BlockedTotal;

  private TableRow app3Row;
  private ImageView app3Icon;
  private TextView app3Name;
  private TextView app3BlockedDaily;
  private TextView app3BlockedWeekly;
  private TextView app3BlockedTotal;

  /**
   * These initializers run after the base constructor has set LOG, which each loader uses on
   * failure; updateStats replaces all three lists later.
   */
  private List<String> preferredApps = loadPreferredApps();
  private List<String> forbiddenApps = loadForbiddenApps();
  private List<String> blockedApps = loadBlockedApps();

  public TopBlockAppsCard(Context context) {
    // The card_top_apps layout must contain every app1_/app2_/app3_ id looked up in
    // setupInnerViewElements.
    super(context, R.layout.card_top_apps);

  }

  @Override
  public Drawable getBackgroundResource(){
    return ContextCompat.getDrawable(context, R.drawable.card_edge);
  }


  @Override
  public void setupInnerViewElements(ViewGroup parent, View view) {

    // Cards may be rebound to a fresh view, so every reference is looked up again and then
    // refreshed from current data.
    app1Row = (TableRow) view.findViewById(R.id.app1_row);
    app1Name = (TextView) view.findViewById(R.id.app1_name);
    app1Icon = (ImageView) view.findViewById(R.id.app1_icon);
    app1BlockedDaily = (TextView) view.findViewById(R.id.app1_blocked_daily);
    app1BlockedWeekly = (TextView) view.findViewById(R.id.app1_blocked_weekly);
    app1BlockedTotal = (TextView) view.findViewById(R.id.app1_blocked_total);

    app2Row = (TableRow) view.findViewById(R.id.app2_row);
    app2Name = (TextView) view.findViewById(R.id.app2_name);
    app2Icon = (ImageView) view.findViewById(R.id.app2_icon);
    app2BlockedDaily = (TextView) view.findViewById(R.id.app2_blocked_daily);
    app2BlockedWeekly = (TextView) view.findViewById(R.id.app2_blocked_weekly);
    app2BlockedTotal = (TextView) view.findViewById(R.id.app2_blocked_total);

    app3Row = (TableRow) view.findViewById(R.id.app3_row);
    app3Name = (TextView) view.findViewById(R.id.app3_name);
    app3Icon = (ImageView) view.findViewById(R.id.app3_icon);
    app3BlockedDaily = (TextView) view.findViewById(R.id.app3_blocked_daily);
    app3BlockedWeekly = (TextView) view.findViewById(R.id.app3_blocked_weekly);
    app3BlockedTotal = (TextView) view.findViewById(R.id.app3_blocked_total);

    updateStats();
  }

  /**
   * A failed service call is logged and an empty list is returned, so contains() checks during a
   * click report false rather than throwing.
   */
  private List<String> loadBlockedApps() {
    List<String> apps = new ArrayList<>();
    try {
      apps = ServiceAPIManager.getInstance().getAdBlockedApps();
    } catch (Exception e) {
      LOG.error("Could not get ad block data list", e);
    }
    return apps;
  }

  private List<String> loadForbiddenApps() {
    List<String> apps = new ArrayList<>();
    try {
      apps = ServiceAPIManager.getInstance().getAdBlockForbiddenApps();
    } catch (Exception e) {
      LOG.error("Could not get bypassed apps", e);
    }
    return apps;
  }

  private List<String> loadPreferredApps() {
    List<String> apps = new ArrayList<>();
    try {
      apps = ServiceAPIManager.getInstance().getAdBlockPreferredApps();
    } catch (Exception e) {
      LOG.error("Could not get preferred apps", e);
    }
    return apps;
  }

  /**
   * Entries are ordered by BlockDataCountInfo's own compareTo; the first three after sorting fill
   * rows one to three in that order.
   */
  private List<BlockDataCountInfo> loadTopBlockedApps() {
    List<BlockDataCountInfo> topApps = new ArrayList<>();

    try {
      topApps = ServiceAPIManager.getInstance().getBlockedAdsTop();

    } catch (Exception e) {
      LOG.error("Could not get top block data", e);
    }

    Collections.sort(topApps);

    return topApps;
  }

  public void updateStats() {
    preferredApps = loadPreferredApps();
    forbiddenApps = loadForbiddenApps();
    blockedApps = loadBlockedApps();


    // Looked up per refresh and passed to bindRow, where it resolves icons and the system-app
    // flag.
    final PackageManager packageManager = getContext().getPackageManager();
    List<BlockDataCountInfo> topApps = loadTopBlockedApps();
    BlockDataCountInfo topItem1 = null;
    BlockDataCountInfo topItem2 = null;
    BlockDataCountInfo topItem3 = null;

    // Missing ranks stay null, e.g. a list of two entries leaves topItem3 null, so bindRow hides
    // the third row.
    if (topApps != null) {
        topItem1 = (topApps.size() >= 1) ? topApps.get(0) : null;
        topItem2 = (topApps.size() >= 2) ? topApps.get(1) : null;
        topItem3 = (topApps.size() >= 3) ? topApps.get(2) : null;
    }

    bindRow(packageManager, topItem1, app1Row, app1BlockedTotal, app1BlockedWeekly, app1BlockedDaily, app1Icon, app1Name);
    bindRow(packageManager, topItem2, app2Row, app2BlockedTotal, app2BlockedWeekly, app2BlockedDaily, app2Icon, app2Name);
    bindRow(packageManager, topItem3, app3Row, app3BlockedTotal, app3BlockedWeekly, app3BlockedDaily, app3Icon, app3Name);
  }

  /**
   * A null info hides the row; otherwise the row is made visible again, because an earlier refresh
   * may have hidden it.
   */
  private void bindRow(final PackageManager packageManager, final BlockDataCountInfo info, TableRow row,
                       TextView totalCounter, TextView weeklyCounter, TextView dailyCounter,
                       ImageView appIcon, TextView appName) {
    if (info == null) {
      row.setVisibility(View.GONE);
      return;
    }
    row.setVisibility(View.VISIBLE);

    // The listener reads blockedApps, forbiddenApps and preferredApps when it is tapped, so it
    // sees the lists from the latest updateStats. Any failure, for example NameNotFoundException
    // for an uninstalled package, is logged and no screen opens.
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        try {
          Intent intent = new Intent(Z7Shared.context, AppDetails.class);

          // Pass an SSL app
          SSLApp sslApp = new SSLApp(info.getAppName(),
                  ServiceAPIManager.getInstance().getAppLabel(info.getAppName()),
                  0 != (packageManager.getApplicationInfo(info.getAppName(), 0).flags & ApplicationInfo.FLAG_SYSTEM),
                  blockedApps.contains(info.getAppName()),
                  forbiddenApps.contains(info.getAppName()),
                  preferredApps.contains(info.getAppName()),
                  ServiceAPIManager.getInstance().getAdNetworks(info.getAppName()) != null && ServiceAPIManager.getInstance().getAdNetworks(info.getAppName()).size() > 0);
          intent.putExtra("app", sslApp);
          getContext().startActivity(intent);

        } catch(Exception ex) {
          LOG.error(ex);
        }
      }

    });

    // Each counter is set in its own try block, so a failed weekly query still lets the daily
    // count, icon and label be set; a failed field keeps its earlier text.
    totalCounter.setText(Utils.formatBlockCount(info.getCount()));
    try {
      // The weekly count is measured from Utils.getTimeLastWeek() and the daily count from
      // Utils.getTimeMidnight(), both for the same package.
      weeklyCounter.setText(Utils.formatBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(info.getAppName(), Utils.getTimeLastWeek())));
    } catch(Exception ex) {
      LOG.error(ex);
    }

    try {
      dailyCounter.setText(Utils.formatBlockCount(ServiceAPIManager.getInstance().getTotalAdsBlocked(info.getAppName(), Utils.getTimeMidnight())));
    } catch(Exception ex) {
      LOG.error(ex);
    }

    try {
      // Only NameNotFoundException is caught here, so an uninstalled package leaves the previous
      // icon in place.
      appIcon.setImageDrawable(packageManager.getApplicationIcon(packageManager.getApplicationInfo(info.getAppName(), 0)));
    }  catch(PackageManager.NameNotFoundException ex) {
      LOG.error(ex);
    }

    try {
      appName.setText(ServiceAPIManager.getInstance().getAppLabel(info.getAppName()));
    } catch(Exception ex) {
      LOG.error(ex);
    }

  }

}
