/*
 * Holds one installed app's package name, title, optional icon and system-app flag, and looks up
 * its version name only when first asked, then keeps it in a field for later calls.
 */
package com.pelvitec.vpnui.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.pelvitec.client.core.Z7Shared;

public class BaseApp {

  boolean isSystemApp;

  String packageName;

  String title = "";

  /**
   * Marked transient so Java serialization skips it; it stays null unless given to the
   * four-argument constructor or to setIcon.
   */
  transient Drawable icon = null;

  String versionName;

  public BaseApp() {
    
  }

  public BaseApp(String packageName, String title, Drawable icon, boolean isSystemApp) {
    this.packageName = packageName;
    this.title = title;
    this.icon = icon;
    this.isSystemApp = isSystemApp;
  }

  public BaseApp(String packageName, String title, boolean isSystemApp) {
    this.packageName = packageName;
    this.title = title;
    this.isSystemApp = isSystemApp;
  }

  public String getTitle() { return title; }

  public String getPackageName() { return packageName; }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) { this.icon = icon; }
  
  public String getVersionName(PackageManager pm) throws PackageManager.NameNotFoundException {
    // The lookup goes through Z7Shared's shared context only while versionName is null. If the
    // package is not installed, NameNotFoundException propagates and the field stays null.
    if (versionName == null) {
      PackageInfo info = Z7Shared.context.getPackageManager().getPackageInfo(getPackageName(), 0);
      versionName = info.versionName;
    }
    
    return versionName;    
  }

  public boolean getIsSystemApp(){
    return isSystemApp;
  }
}
