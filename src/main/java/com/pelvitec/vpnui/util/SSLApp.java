/*
 * Extends the app record with blocking, ad-network and SSL flags, and makes it Parcelable so it
 * can travel in bundles and intents. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order: three strings, then six flags as bytes. The icon is never written, so
 * an instance rebuilt from a parcel has a null icon.
 */
package com.pelvitec.vpnui.util;

import android.os.Parcel;
import android.os.Parcelable;

public class SSLApp extends BaseApp implements Parcelable {

  private boolean
      isBlocked = false,
      isBlockForbidden = false,
      isBlockPreferred = false,
      hasAdNetworks = false,
      isSSLRequired = false;

  /**
   * Reads fields in exactly the order writeToParcel writes them, and any nonzero byte reads back
   * as true. Adding a field means changing both methods in step.
   */
  protected SSLApp(Parcel in) {
    packageName = in.readString();
    title = in.readString();
    versionName = in.readString();
    isSystemApp = in.readByte() != 0;
    isBlocked = in.readByte() != 0;
    isBlockForbidden = in.readByte() != 0;
    isBlockPreferred = in.readByte() != 0;
    hasAdNetworks = in.readByte() != 0;
    isSSLRequired = in.readByte() != 0;
  }

  /**
   * CREATOR is the static field Android looks up to rebuild instances and arrays from a parcel.
   */
  public static final Creator<SSLApp> CREATOR = new Creator<SSLApp>() {
    @Override
    public SSLApp createFromParcel(Parcel in) {
      return new SSLApp(in);
    }

    @Override
    public SSLApp[] newArray(int size) {
      return new SSLApp[size];
    }
  };

  /**
   * Without an SSL argument, isSSLRequired keeps its default of false. In both constructors
   * versionName starts null and is filled only by getVersionName or a parcel.
   */
  public SSLApp(String packageName, String title, boolean isSystemApp,
                boolean isBlocked, boolean isBlockForbidden, boolean isBlockPreferred,
                boolean isHasAdNetworks) {

    super(packageName, title, isSystemApp);
    this.isBlocked = isBlocked;
    this.isBlockForbidden = isBlockForbidden;
    this.isBlockPreferred = isBlockPreferred;
    this.hasAdNetworks = isHasAdNetworks;
  }

  public SSLApp(String packageName, String title, boolean isSystemApp,
                boolean isBlocked, boolean isBlockForbidden, boolean isBlockPreferred,
                boolean isHasAdNetworks, boolean isSSLRequired) {

    super(packageName, title, isSystemApp);
    this.isBlocked = isBlocked;
    this.isBlockForbidden = isBlockForbidden;
    this.isBlockPreferred = isBlockPreferred;
    this.hasAdNetworks = isHasAdNetworks;
    this.isSSLRequired = isSSLRequired;
  }

  public String getTitle() { return title; }

  public String getPackageName() { return packageName; }

  public boolean getIsBlocked() {
    return isBlocked;
  }

  public void setIsBlocked(boolean b){
    isBlocked = b;
  }

  public boolean isSystemApp() {
    return isSystemApp;
  }

  public void setIsSystemApp(boolean isSystemApp) { this.isSystemApp = isSystemApp; }

  public boolean getIsBlockForbidden() {return isBlockForbidden; }

  public void setIsBlockForbidden(boolean b) { isBlockForbidden = b; }

  public boolean getisBlockPreferred() {return isBlockPreferred; }

  public boolean isHasAdNetworks() {
    return hasAdNetworks;
  }

  public void setHasAdNetworks(boolean b) { hasAdNetworks = b; }
  public boolean isSSLRequired() {
    return isSSLRequired;
  }

  public void setSSLRequired(boolean sSLRequired) {
    this.isSSLRequired = sSLRequired;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeString(title);
    // versionName may still be null here; Parcel.writeString accepts null, and readString returns
    // it as null.
    dest.writeString(versionName);
    dest.writeByte((byte) (isSystemApp ? 1 : 0));
    dest.writeByte((byte) (isBlocked ? 1 : 0));
    dest.writeByte((byte) (isBlockForbidden ? 1 : 0));
    dest.writeByte((byte) (isBlockPreferred ? 1 : 0));
    dest.writeByte((byte) (hasAdNetworks ? 1 : 0));
    dest.writeByte((byte) (isSSLRequired ? 1 : 0));
  }

  /**
   * Lists the package name and flags one per line, leaving out the title, version name and icon.
   */
  public String toString() {
    String result = "packageName: " + packageName
        + "\nisBlocked: " + isBlocked
        + "\nisBlockForbidden: " + isBlockForbidden
        + "\nisBlockPreferred: " + isBlockPreferred
        + "\nisHasAdNetworks: " + hasAdNetworks
        + "\nisSSLRequired: " + isSSLRequired
        + "\nisSystemApp: " + isSystemApp;
    return result;
  }
}
