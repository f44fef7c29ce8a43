/*
 * Carries calls from a client process into the engine over Binder and brings each result back. A
 * caller turns an IBinder into an IOCEngine with Stub.asInterface. Inside the engine's own process
 * that returns the implementing Stub, which is then called directly; anywhere else it returns a
 * BinderProxy. The proxy writes the interface token and the arguments into a parcel and calls
 * transact with the method's code. Stub.onTransact checks the token, reads the arguments back in
 * the same order, runs the abstract method, and writes an exception header followed by the result.
 * The only state both sides share is DESCRIPTOR and the table of codes.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.asimov.ocengine.common.LocationConnectionResult;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;

import java.util.List;
import java.util.Map;

/**
 * Binder contract between OCEngineServiceAPIManager (client, in the UI and proxy processes) and
 * OCEngineAdapter (in the engine's own process). Stub.onTransact and BinderProxy must agree, per
 * method, on the transaction code and on the order and type of each argument. Each method has
 * the code TRANSACTION_&lt;name&gt;, numbered from 1 in the order they are declared here.
 * Booleans travel as ints: 1 or 0 is written, and any nonzero value is read as true. A single
 * Parcelable travels as 1 followed by its fields, or as 0 for null; lists, arrays, maps and
 * bundles use Parcel's own encodings, which keep null.
 */
public abstract interface IOCEngine
  extends IInterface
{
  /**
   * Code 1. It takes no arguments, so the request parcel holds only the interface token, and the
   * reply holds the exception header and one int.
   */
  public abstract boolean isOCEngineStarted()
    throws RemoteException;
  
  /**
   * The id travels through writeString and readString, which both keep null, so a null from the
   * implementation reaches a remote caller as null.
   */
  public abstract String getDeviceId()
    throws RemoteException;
  
  /**
   * Sent as a single 8-byte long with no conversion in either direction, so the caller gets
   * exactly the value the implementation returned, in whatever unit it uses.
   */
  public abstract long getAdModeStartTime()
    throws RemoteException;
  
  /**
   * The only method here that returns an Intent. A null result is sent as the marker 0 alone and
   * read back as null. Otherwise the marker 1 comes before the Intent's fields, and Intent.CREATOR
   * rebuilds it on the client.
   */
  public abstract Intent installCA()
    throws RemoteException;
  
  /**
   * Getter that pairs with setNewSafeBrowserFlag. The two share no code path in this file, so only
   * the implementation links what one stores to what the other returns.
   */
  public abstract boolean getNewSafeBrowserFlag()
    throws RemoteException;
  
  /**
   * Sent as the int 1 or 0, and Stub.onTransact turns it back into a boolean before it calls the
   * implementation.
   */
  public abstract void setNewSafeBrowserFlag(boolean flag)
    throws RemoteException;
  
  /**
   * The mode is passed as a plain int with no range check on either side, so any value, negative
   * ones included, reaches the implementation unchanged.
   */
  public abstract void changeADBlockMode(int adMode)
    throws RemoteException;
  
  /**
   * Returns the int exactly as the implementation produced it; nothing in this file maps it to
   * named modes.
   */
  public abstract int getADMode()
    throws RemoteException;
  
  /**
   * The list is written with writeStringList and read with createStringArrayList. A remote caller
   * therefore always gets a new ArrayList, or null if the implementation returned null, and never
   * the engine's own list object.
   */
  public abstract List<String> getAdBlockedApps()
    throws RemoteException;
  
  /**
   * Encoded the same way as getAdBlockedApps: a count followed by each string, or -1 for a null
   * list.
   */
  public abstract List<String> getAdBlockForbiddenApps()
    throws RemoteException;
  
  /**
   * Uses the same list encoding as the other package-list queries, so an empty list and a null
   * list stay distinct across the call.
   */
  public abstract List<String> getAdBlockPreferredApps()
    throws RemoteException;
  
  /**
   * The package name is the only argument. A null name is carried as null and handed to the
   * implementation, which has to cope with it.
   */
  public abstract int getAdBlockForbiddenReason(String packageName)
    throws RemoteException;
  
  /**
   * The list reaches the implementation as createStringArrayList builds it: null if the caller
   * passed null, and an empty list if the caller passed an empty one. Both cases have to be
   * handled there.
   */
  public abstract void resetAdBlockApps(List<String> packageList)
    throws RemoteException;
  
  /**
   * Worked example: setAppAdBlocked("p", true) sends the token, the string "p" and the int 1. The
   * service reads the string, then the int, gets block == true, and replies with header 0 followed
   * by the returned int.
   */
  public abstract int setAppAdBlocked(String packageName, boolean block)
    throws RemoteException;
  
  /**
   * The only query that returns an array. Each element is written with
   * PARCELABLE_WRITE_RETURN_VALUE and rebuilt on the client with DomainSSLInfo.CREATOR. A null
   * array comes back null, and a zero-length array comes back empty.
   */
  public abstract DomainSSLInfo[] getDomainSSLInfo()
    throws RemoteException;
  
  /**
   * The domain goes first and the flag second; the proxy writes them and the stub reads them in
   * that order.
   */
  public abstract void setDomainSSLInfo(String domain, int sslFlag)
    throws RemoteException;
  
  /**
   * An untyped Map sent with writeMap, which writes every key and value through Parcel.writeValue.
   * If an entry has a type writeValue does not support, the write throws on the service side. The
   * client reads the map back as a HashMap.
   */
  public abstract Map getProfile()
    throws RemoteException;
  
  /**
   * The Bundle is length-prefixed in the reply, so a null Bundle comes back null. Its contents are
   * unparcelled lazily on the client, using the proxy's class loader.
   */
  public abstract Bundle getNetworkMetric()
    throws RemoteException;
  
  /**
   * A nullable single Parcelable, carried with the same 1/0 marker as installCA and rebuilt by
   * LocationConnectionResult.CREATOR.
   */
  public abstract LocationConnectionResult getLocationConnectionResult()
    throws RemoteException;
  
  /**
   * Returns nothing, yet the proxy still blocks until the reply arrives, so an exception raised by
   * the implementation still reaches the caller.
   */
  public abstract void connectLocationService()
    throws RemoteException;
  
  /**
   * maxRecordNum is sent as a long and secondGap as an int, in that order. Changing either type on
   * one side only would shift every read that follows it.
   */
  public abstract List<BlockDataInfo> getBlockedDataInfoByNum(long maxRecordNum, int secondGap)
    throws RemoteException;
  
  /**
   * Boolean argument, sent as 1 or 0 and read back with a nonzero test.
   */
  public abstract void setOCRootCAStatus(boolean installed)
    throws RemoteException;
  
  /**
   * Elements are rebuilt on the client by EasyListInfo.CREATOR, which has to read fields in the
   * same order that EasyListInfo.writeToParcel writes them.
   */
  public abstract List<EasyListInfo> getEasyListInfo()
    throws RemoteException;
  
  /**
   * Two independent string lists, with the active names first. Each has its own length prefix, so
   * either may be null or empty without affecting the other.
   */
  public abstract void setEasyListActive(List<String> activeListName, List<String> deactiveListName)
    throws RemoteException;
  
  /**
   * Each element is preceded by a 1 or 0 marker, so null entries inside the list survive the trip
   * as null.
   */
  public abstract void updateEasyListActive(List<EasyListInfo> easyListInfoList)
    throws RemoteException;
  
  /**
   * Setter that pairs with sslInterceptEnabled; both carry the flag as an int.
   */
  public abstract void setSslIntercept(boolean enabled)
    throws RemoteException;
  
  public abstract boolean sslInterceptEnabled()
    throws RemoteException;
  
  /**
   * Carries only the interface token, and nothing comes back but the exception header.
   */
  public abstract void notifyAdditionalEasylistUpdate()
    throws RemoteException;
  
  /**
   * Both filter queries return the same element type, and the client rebuilds each element with
   * AdditionalFilter.CREATOR.
   */
  public abstract List<AdditionalFilter> loadAdditionalFilters()
    throws RemoteException;
  
  public abstract List<AdditionalFilter> loadWhiteListFilters()
    throws RemoteException;
  
  /**
   * The filters go out with writeTypedList and arrive as a new list built by createTypedArrayList.
   * When the call crosses processes, the implementation never sees the caller's own list object.
   */
  public abstract void saveAdditionalFilters(List<AdditionalFilter> filters)
    throws RemoteException;
  
  /**
   * Encoded exactly like saveAdditionalFilters. Only the transaction code, 32 instead of 31,
   * decides which implementation method runs.
   */
  public abstract void saveWhiteListFilters(List<AdditionalFilter> filters)
    throws RemoteException;
  
  /**
   * Handles null and empty lists the same way resetAdBlockApps does.
   */
  public abstract void resetSslEnabledApps(List<String> packageList)
    throws RemoteException;
  
  /**
   * Package name then boolean, the same layout as setAppAdBlocked but under code 34. The
   * transaction code is therefore the only thing that tells the two calls apart.
   */
  public abstract int setSslEnabledApp(String packageName, boolean isSslEnabled)
    throws RemoteException;
  
  public abstract boolean isAdvancedProtectionRequired()
    throws RemoteException;
  
  public abstract List<String> getSslEnabledApps()
    throws RemoteException;
  
  /**
   * The client rebuilds each element with SSLAppInfo.CREATOR, which has to match
   * SSLAppInfo.writeToParcel field for field.
   */
  public abstract List<SSLAppInfo> getAllSslApps()
    throws RemoteException;
  
  /**
   * fromTime is written before toTime. Nothing checks that fromTime is not after toTime, so
   * swapped arguments reach the implementation as given.
   */
  public abstract List<BlockDataCountInfo> getAppBlockDataCount(long fromTime, long toTime)
    throws RemoteException;
  
  /**
   * Returned as an 8-byte long, so counts above Integer.MAX_VALUE survive the trip intact.
   */
  public abstract long getTotalAdsBlocked()
    throws RemoteException;
  
  public abstract long getTotalAdsBlockedTime(long fromTime)
    throws RemoteException;
  
  /**
   * The string goes first, then the long. For example, ("p", 1000L) becomes the string "p"
   * followed by the long 1000 in the request.
   */
  public abstract long getTotalAdsBlockedPackage(String packageName, long fromTime)
    throws RemoteException;
  
  public abstract long getDailyAdsBlocked()
    throws RemoteException;
  
  public abstract boolean isCACertInstalled()
    throws RemoteException;
  
  public abstract boolean isCACertInvalid()
    throws RemoteException;
  
  /**
   * Plain int result, passed through untouched.
   */
  public abstract int getOldVersionCode()
    throws RemoteException;
  
  /**
   * The property name and the returned value both travel as strings that may be null; a null
   * either way is delivered as null.
   */
  public abstract String getSystemProp(String propName)
    throws RemoteException;
  
  public abstract void reportAppUninstallPredicting(String appName)
    throws RemoteException;
  
  public abstract void reloadAcceptedIssuers()
    throws RemoteException;
  
  /**
   * The String result is carried like the one from getDeviceId, null included.
   */
  public abstract String startCAInstallerServer()
    throws RemoteException;
  
  /**
   * If the engine process dies before it replies, transact throws DeadObjectException, a subclass
   * of RemoteException, out of this call.
   */
  public abstract void restartService()
    throws RemoteException;
  
  public abstract void forceDebugLog(boolean debugOrDefault)
    throws RemoteException;
  
  public abstract String getAppLabel(String packageName)
    throws RemoteException;
  
  /**
   * needCrcs is written before needLogcat and read in that order. Swapping the writes on one side
   * only would swap their meanings without raising any error.
   */
  public abstract void forceUploadDebugLog(boolean needCrcs, boolean needLogcat)
    throws RemoteException;
  
  /**
   * A nullable single BlockDataCountInfo sent with the 1/0 marker. Unlike the report queries, it
   * returns one object rather than a list.
   */
  public abstract BlockDataCountInfo getAppTotalAdsBlocked(String packageName)
    throws RemoteException;
  
  public abstract int getAppFeatureSupported(String packageName)
    throws RemoteException;
  
  /**
   * Two longs and then an int; timeMode is passed through without interpretation.
   */
  public abstract List<BlockDataCountInfo> getBlockedAdsReport(long fromTime, long toTime, int timeMode)
    throws RemoteException;
  
  /**
   * The package list goes first, before the three numeric arguments. A null list is still a valid
   * first argument and is carried as -1.
   */
  public abstract List<BlockDataCountInfo> getBlockedAdsReportForApps(List<String> packageList, long fromTime, long toTime, int timeMode)
    throws RemoteException;
  
  public abstract List<BlockDataCountInfo> getBlockedAdsTop()
    throws RemoteException;
  
  public abstract List<BlockDataCountInfo> getRecentBlockedAds()
    throws RemoteException;
  
  /**
   * Takes a package name and returns a String, with null allowed in both directions.
   */
  public abstract String getAdNetworks(String packageName)
    throws RemoteException;
  
  public abstract boolean getLegacyUser()
    throws RemoteException;
  
  public abstract boolean getShowNotificationEnable()
    throws RemoteException;
  
  /**
   * Last method in the contract, under code 63. The flag is its only argument, and the reply
   * carries just the exception header.
   */
  public abstract void setShowNotificationEnable(boolean enable)
    throws RemoteException;
  
  /**
   * Abstract: the engine supplies all 63 methods by extending it. Because it is a Binder, an
   * instance can itself be handed out as a service's IBinder, and the same object answers
   * in-process calls directly.
   */
  public static abstract class Stub
    extends Binder
    implements IOCEngine
  {
    /**
     * Must be identical on both sides. writeInterfaceToken puts it at the start of every request
     * and enforceInterface checks it there; attachInterface and queryLocalInterface use it to find
     * the local object.
     */
    private static final String DESCRIPTOR = "com.pelvitec.asimov.ocengine.IOCEngine";

    /**
     * Codes begin at 1, the value of IBinder.FIRST_CALL_TRANSACTION. The proxy and the stub use
     * these same constants, so the numbers matter only when a client and a service are built
     * separately and must still agree.
     */
    static final int TRANSACTION_isOCEngineStarted = 1;
    static final int TRANSACTION_getDeviceId = 2;
    static final int TRANSACTION_getAdModeStartTime = 3;
    static final int TRANSACTION_installCA = 4;
    static final int TRANSACTION_getNewSafeBrowserFlag = 5;
    static final int TRANSACTION_setNewSafeBrowserFlag = 6;
    static final int TRANSACTION_changeADBlockMode = 7;
    static final int TRANSACTION_getADMode = 8;
    static final int TRANSACTION_getAdBlockedApps = 9;
    static final int TRANSACTION_getAdBlockForbiddenApps = 10;
    static final int TRANSACTION_getAdBlockPreferredApps = 11;
    static final int TRANSACTION_getAdBlockForbiddenReason = 12;
    static final int TRANSACTION_resetAdBlockApps = 13;
    static final int TRANSACTION_setAppAdBlocked = 14;
    static final int TRANSACTION_getDomainSSLInfo = 15;
    static final int TRANSACTION_setDomainSSLInfo = 16;
    static final int TRANSACTION_getProfile = 17;
    static final int TRANSACTION_getNetworkMetric = 18;
    static final int TRANSACTION_getLocationConnectionResult = 19;
    static final int TRANSACTION_connectLocationService = 20;
    static final int TRANSACTION_getBlockedDataInfoByNum = 21;
    static final int TRANSACTION_setOCRootCAStatus = 22;
    static final int TRANSACTION_getEasyListInfo = 23;
    static final int TRANSACTION_setEasyListActive = 24;
    static final int TRANSACTION_updateEasyListActive = 25;
    static final int TRANSACTION_setSslIntercept = 26;
    static final int TRANSACTION_sslInterceptEnabled = 27;
    static final int TRANSACTION_notifyAdditionalEasylistUpdate = 28;
    static final int TRANSACTION_loadAdditionalFilters = 29;
    static final int TRANSACTION_loadWhiteListFilters = 30;
    static final int TRANSACTION_saveAdditionalFilters = 31;
    static final int TRANSACTION_saveWhiteListFilters = 32;
    static final int TRANSACTION_resetSslEnabledApps = 33;
    static final int TRANSACTION_setSslEnabledApp = 34;
    static final int TRANSACTION_isAdvancedProtectionRequired = 35;
    static final int TRANSACTION_getSslEnabledApps = 36;
    static final int TRANSACTION_getAllSslApps = 37;
    static final int TRANSACTION_getAppBlockDataCount = 38;
    static final int TRANSACTION_getTotalAdsBlocked = 39;
    static final int TRANSACTION_getTotalAdsBlockedTime = 40;
    static final int TRANSACTION_getTotalAdsBlockedPackage = 41;
    static final int TRANSACTION_getDailyAdsBlocked = 42;
    static final int TRANSACTION_isCACertInstalled = 43;
    static final int TRANSACTION_isCACertInvalid = 44;
    static final int TRANSACTION_getOldVersionCode = 45;
    static final int TRANSACTION_getSystemProp = 46;
    static final int TRANSACTION_reportAppUninstallPredicting = 47;
    static final int TRANSACTION_reloadAcceptedIssuers = 48;
    static final int TRANSACTION_startCAInstallerServer = 49;
    static final int TRANSACTION_restartService = 50;
    static final int TRANSACTION_forceDebugLog = 51;
    static final int TRANSACTION_getAppLabel = 52;
    static final int TRANSACTION_forceUploadDebugLog = 53;
    static final int TRANSACTION_getAppTotalAdsBlocked = 54;
    static final int TRANSACTION_getAppFeatureSupported = 55;
    static final int TRANSACTION_getBlockedAdsReport = 56;
    static final int TRANSACTION_getBlockedAdsReportForApps = 57;
    static final int TRANSACTION_getBlockedAdsTop = 58;
    static final int TRANSACTION_getRecentBlockedAds = 59;
    static final int TRANSACTION_getAdNetworks = 60;
    static final int TRANSACTION_getLegacyUser = 61;
    static final int TRANSACTION_getShowNotificationEnable = 62;
    /**
     * Highest code in use. Adding a method as 64 leaves every earlier code, and so every existing
     * caller, unchanged; inserting one in the middle would shift all later codes.
     */
    static final int TRANSACTION_setShowNotificationEnable = 63;

    /**
     * Registering under the descriptor lets queryLocalInterface hand this object back directly to
     * callers in the same process.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * A null binder returns null. A binder from the same process returns the local implementation,
     * with no parceling. Any other binder is wrapped in a BinderProxy that marshals each call.
     */
    public static IOCEngine asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // Returns the object given to attachInterface only when the binder lives in this process and
      // was registered under this descriptor. For a binder from another process it returns null.
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      // The instanceof check sends an object that is registered under the same descriptor but does
      // not implement IOCEngine to the proxy path, rather than failing with a ClassCastException.
      if ((localInterface != null) && ((localInterface instanceof IOCEngine))) {
        // Local path: calls go straight to the implementation with no parceling. Arguments and
        // results are the very same objects both sides hold, not copies, and the null and -1
        // encodings never apply.
        return (IOCEngine)localInterface;
      }
      // A new proxy is built on every call, so two proxies for the same binder are different
      // objects. Compare their asBinder() results to tell whether they reach the same service.
      return new IOCEngine.Stub.BinderProxy(binder);
    }
    
    public IBinder asBinder()
    {
      // On the local side the Stub is its own binder, so asBinder on the object and on its proxies
      // can be compared.
      return this;
    }
    
    /**
     * Service side of the contract. Every case calls enforceInterface before reading anything, so
     * a parcel with a different descriptor token is rejected. Arguments are read in exactly the
     * order BinderProxy writes them. writeNoException always comes before any result, because the
     * proxy calls readException first.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Every listed case returns true once its reply is written; only codes that are not listed
      // reach the super call.
      switch (code)
      {
      case TRANSACTION_isOCEngineStarted: 
      {
        // Besides checking the token, enforceInterface reads past it, so the next read starts at
        // the first argument.
        data.enforceInterface(DESCRIPTOR);
        boolean result = isOCEngineStarted();
        // Written only after the implementation has returned. An exception thrown by the
        // implementation leaves this case before either the header or a result is written.
        reply.writeNoException();
        // Worked example: true goes out as 1, and the proxy reads 1 != 0 and returns true.
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getDeviceId: 
      {
        data.enforceInterface(DESCRIPTOR);
        String result = getDeviceId();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_getAdModeStartTime: 
      {
        data.enforceInterface(DESCRIPTOR);
        long result = getAdModeStartTime();
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_installCA: 
      {
        data.enforceInterface(DESCRIPTOR);
        Intent result = installCA();
        reply.writeNoException();
        // The null check picks the marker: 0 alone for null, otherwise 1 followed by the Intent's
        // own fields.
        if (result != null) {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being written as
          // a return value.
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_getNewSafeBrowserFlag: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = getNewSafeBrowserFlag();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_setNewSafeBrowserFlag: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Any nonzero int counts as true here, while the proxy only ever sends 1 or 0.
        boolean flag = data.readInt() != 0;
        setNewSafeBrowserFlag(flag);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_changeADBlockMode: 
      {
        data.enforceInterface(DESCRIPTOR);
        // There is no validation before dispatch; the int goes to the implementation exactly as
        // sent.
        int adMode = data.readInt();
        changeADBlockMode(adMode);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getADMode: 
      {
        data.enforceInterface(DESCRIPTOR);
        int result = getADMode();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getAdBlockedApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> result = getAdBlockedApps();
        reply.writeNoException();
        // writeStringList writes -1 for a null list, and otherwise the size followed by each
        // string.
        reply.writeStringList(result);
        return true;
      }
      case TRANSACTION_getAdBlockForbiddenApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> result = getAdBlockForbiddenApps();
        reply.writeNoException();
        reply.writeStringList(result);
        return true;
      }
      case TRANSACTION_getAdBlockPreferredApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> result = getAdBlockPreferredApps();
        reply.writeNoException();
        reply.writeStringList(result);
        return true;
      }
      case TRANSACTION_getAdBlockForbiddenReason: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        int result = getAdBlockForbiddenReason(packageName);
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_resetAdBlockApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        // createStringArrayList returns null when it reads -1, and otherwise a new ArrayList of
        // the size that was sent.
        List<String> packageList = data.createStringArrayList();
        resetAdBlockApps(packageList);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_setAppAdBlocked: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        // Read after the package name because the proxy writes it after the package name.
        boolean block = data.readInt() != 0;
        int result = setAppAdBlocked(packageName, block);
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getDomainSSLInfo: 
      {
        data.enforceInterface(DESCRIPTOR);
        DomainSSLInfo[] result = getDomainSSLInfo();
        reply.writeNoException();
        // writeTypedArray writes the length, then for each element a 1/0 presence marker and its
        // fields. It passes the return-value flag down to each element.
        reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_setDomainSSLInfo: 
      {
        data.enforceInterface(DESCRIPTOR);
        String domain = data.readString();
        int sslFlag = data.readInt();
        setDomainSSLInfo(domain, sslFlag);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getProfile: 
      {
        data.enforceInterface(DESCRIPTOR);
        // A raw Map with no type parameters, so nothing checks the entry types at compile time;
        // only writeValue rejects unsupported ones, at run time.
        Map result = getProfile();
        reply.writeNoException();
        reply.writeMap(result);
        return true;
      }
      case TRANSACTION_getNetworkMetric: 
      {
        data.enforceInterface(DESCRIPTOR);
        Bundle result = getNetworkMetric();
        reply.writeNoException();
        reply.writeBundle(result);
        return true;
      }
      case TRANSACTION_getLocationConnectionResult: 
      {
        data.enforceInterface(DESCRIPTOR);
        LocationConnectionResult result = getLocationConnectionResult();
        reply.writeNoException();
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_connectLocationService: 
      {
        data.enforceInterface(DESCRIPTOR);
        connectLocationService();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getBlockedDataInfoByNum: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Order matters: the 8-byte long is read first and the 4-byte int after it, matching the
        // proxy's writeLong before writeInt.
        long maxRecordNum = data.readLong();
        int secondGap = data.readInt();
        List<BlockDataInfo> result = getBlockedDataInfoByNum(maxRecordNum, secondGap);
        reply.writeNoException();
        // writeTypedList writes the size, or -1 for a null list, and then each element behind a
        // 1/0 marker.
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_setOCRootCAStatus: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean installed = data.readInt() != 0;
        setOCRootCAStatus(installed);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getEasyListInfo: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<EasyListInfo> result = getEasyListInfo();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_setEasyListActive: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Two reads in a row. The first list read is always the one the proxy wrote first, the
        // active names.
        List<String> activeListName = data.createStringArrayList();
        List<String> deactiveListName = data.createStringArrayList();
        setEasyListActive(activeListName, deactiveListName);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_updateEasyListActive: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The CREATOR builds each element from the parcel, and an element sent with marker 0
        // becomes null in the list.
        List<EasyListInfo> easyListInfoList = data.createTypedArrayList(EasyListInfo.CREATOR);
        updateEasyListActive(easyListInfoList);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_setSslIntercept: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean enabled = data.readInt() != 0;
        setSslIntercept(enabled);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_sslInterceptEnabled: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = sslInterceptEnabled();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_notifyAdditionalEasylistUpdate: 
      {
        data.enforceInterface(DESCRIPTOR);
        notifyAdditionalEasylistUpdate();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_loadAdditionalFilters: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<AdditionalFilter> result = loadAdditionalFilters();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_loadWhiteListFilters: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<AdditionalFilter> result = loadWhiteListFilters();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_saveAdditionalFilters: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Both save cases parse with the same CREATOR, and only the code chooses which method
        // runs.
        List<AdditionalFilter> filters = data.createTypedArrayList(AdditionalFilter.CREATOR);
        saveAdditionalFilters(filters);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_saveWhiteListFilters: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<AdditionalFilter> filters = data.createTypedArrayList(AdditionalFilter.CREATOR);
        saveWhiteListFilters(filters);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_resetSslEnabledApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> packageList = data.createStringArrayList();
        resetSslEnabledApps(packageList);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_setSslEnabledApp: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        boolean isSslEnabled = data.readInt() != 0;
        int result = setSslEnabledApp(packageName, isSslEnabled);
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_isAdvancedProtectionRequired: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isAdvancedProtectionRequired();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getSslEnabledApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> result = getSslEnabledApps();
        reply.writeNoException();
        reply.writeStringList(result);
        return true;
      }
      case TRANSACTION_getAllSslApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<SSLAppInfo> result = getAllSslApps();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getAppBlockDataCount: 
      {
        data.enforceInterface(DESCRIPTOR);
        // fromTime is read before toTime, mirroring the proxy, and there is no ordering check
        // between them.
        long fromTime = data.readLong();
        long toTime = data.readLong();
        List<BlockDataCountInfo> result = getAppBlockDataCount(fromTime, toTime);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getTotalAdsBlocked: 
      {
        data.enforceInterface(DESCRIPTOR);
        long result = getTotalAdsBlocked();
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getTotalAdsBlockedTime: 
      {
        data.enforceInterface(DESCRIPTOR);
        long fromTime = data.readLong();
        long result = getTotalAdsBlockedTime(fromTime);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getTotalAdsBlockedPackage: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The string is read before the long, matching the proxy's writeString and then writeLong.
        // Reading the long first would misread the string's length and characters as a number.
        String packageName = data.readString();
        long fromTime = data.readLong();
        long result = getTotalAdsBlockedPackage(packageName, fromTime);
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_getDailyAdsBlocked: 
      {
        data.enforceInterface(DESCRIPTOR);
        long result = getDailyAdsBlocked();
        reply.writeNoException();
        reply.writeLong(result);
        return true;
      }
      case TRANSACTION_isCACertInstalled: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isCACertInstalled();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_isCACertInvalid: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = isCACertInvalid();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getOldVersionCode: 
      {
        data.enforceInterface(DESCRIPTOR);
        int result = getOldVersionCode();
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getSystemProp: 
      {
        data.enforceInterface(DESCRIPTOR);
        String propName = data.readString();
        String result = getSystemProp(propName);
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_reportAppUninstallPredicting: 
      {
        data.enforceInterface(DESCRIPTOR);
        String appName = data.readString();
        reportAppUninstallPredicting(appName);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_reloadAcceptedIssuers: 
      {
        data.enforceInterface(DESCRIPTOR);
        reloadAcceptedIssuers();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_startCAInstallerServer: 
      {
        data.enforceInterface(DESCRIPTOR);
        String result = startCAInstallerServer();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_restartService: 
      {
        data.enforceInterface(DESCRIPTOR);
        restartService();
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_forceDebugLog: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean debugOrDefault = data.readInt() != 0;
        forceDebugLog(debugOrDefault);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getAppLabel: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        String result = getAppLabel(packageName);
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_forceUploadDebugLog: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Two booleans read in proxy order: needCrcs first, then needLogcat.
        boolean needCrcs = data.readInt() != 0;
        boolean needLogcat = data.readInt() != 0;
        forceUploadDebugLog(needCrcs, needLogcat);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getAppTotalAdsBlocked: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        BlockDataCountInfo result = getAppTotalAdsBlocked(packageName);
        reply.writeNoException();
        if (result != null) {
          reply.writeInt(1);
          result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        return true;
      }
      case TRANSACTION_getAppFeatureSupported: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        int result = getAppFeatureSupported(packageName);
        reply.writeNoException();
        reply.writeInt(result);
        return true;
      }
      case TRANSACTION_getBlockedAdsReport: 
      {
        data.enforceInterface(DESCRIPTOR);
        // Same layout as getAppBlockDataCount, plus a trailing int timeMode.
        long fromTime = data.readLong();
        long toTime = data.readLong();
        int timeMode = data.readInt();
        List<BlockDataCountInfo> result = getBlockedAdsReport(fromTime, toTime, timeMode);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getBlockedAdsReportForApps: 
      {
        data.enforceInterface(DESCRIPTOR);
        // The list is read first, and its length prefix tells Parcel how far to read before the
        // longs begin.
        List<String> packageList = data.createStringArrayList();
        long fromTime = data.readLong();
        long toTime = data.readLong();
        int timeMode = data.readInt();
        List<BlockDataCountInfo> result = getBlockedAdsReportForApps(packageList, fromTime, toTime, timeMode);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getBlockedAdsTop: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<BlockDataCountInfo> result = getBlockedAdsTop();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getRecentBlockedAds: 
      {
        data.enforceInterface(DESCRIPTOR);
        List<BlockDataCountInfo> result = getRecentBlockedAds();
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case TRANSACTION_getAdNetworks: 
      {
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        String result = getAdNetworks(packageName);
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      case TRANSACTION_getLegacyUser: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = getLegacyUser();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getShowNotificationEnable: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean result = getShowNotificationEnable();
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_setShowNotificationEnable: 
      {
        data.enforceInterface(DESCRIPTOR);
        boolean enable = data.readInt() != 0;
        setShowNotificationEnable(enable);
        reply.writeNoException();
        return true;
      }
      // IBinder.INTERFACE_TRANSACTION, the standard descriptor query. It replies with the
      // descriptor and skips enforceInterface.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Unknown codes fall through to Binder's default handling, which decides the return value.
      return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Client side of the contract. Each call obtains a request parcel and a reply parcel and
     * recycles both in finally, even when transact or readException throws. Calls are
     * synchronous (flag 0): they block until the service replies, and readException rethrows on
     * this side any exception the service wrote into the reply.
     */
    private static class BinderProxy
      implements IOCEngine
    {
      /**
       * The binder of the remote Stub, through whose transact every call passes. It is set once in
       * the constructor and never reassigned.
       */
      private IBinder remote;
      
      /**
       * In this file only asInterface creates proxies, and only for a binder that has no local
       * IOCEngine.
       */
      BinderProxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      public IBinder asBinder()
      {
        // Returns the wrapped binder rather than the proxy itself, so proxies and the Stub they
        // reach can be matched by binder.
        return this.remote;
      }
      
      public boolean isOCEngineStarted()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token goes first because the stub's enforceInterface reads it before any argument.
          data.writeInterfaceToken(DESCRIPTOR);
          // By the time transact returns, the service has filled the reply parcel.
          this.remote.transact(TRANSACTION_isOCEngineStarted, data, reply, 0);
          // Reads the header that writeNoException wrote. A nonzero header makes it throw instead,
          // so the result is only read after a successful call.
          reply.readException();
          // The return expression is evaluated before the finally block runs, so the value is read
          // out of reply before the parcel is recycled.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getDeviceId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getDeviceId, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long getAdModeStartTime()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getAdModeStartTime, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public Intent installCA()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_installCA, data, reply, 0);
          reply.readException();
          // The marker decides: nonzero means an Intent follows and Intent.CREATOR rebuilds it,
          // while 0 means null with nothing after it.
          return reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean getNewSafeBrowserFlag()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getNewSafeBrowserFlag, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setNewSafeBrowserFlag(boolean flag)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // true is sent as 1 and false as 0.
          data.writeInt(flag ? 1 : 0);
          this.remote.transact(TRANSACTION_setNewSafeBrowserFlag, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void changeADBlockMode(int adMode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(adMode);
          this.remote.transact(TRANSACTION_changeADBlockMode, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getADMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getADMode, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<String> getAdBlockedApps()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getAdBlockedApps, data, reply, 0);
          reply.readException();
          // A fresh ArrayList on each call, so changing it on the client has no effect on the
          // engine.
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<String> getAdBlockForbiddenApps()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getAdBlockForbiddenApps, data, reply, 0);
          reply.readException();
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<String> getAdBlockPreferredApps()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getAdBlockPreferredApps, data, reply, 0);
          reply.readException();
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getAdBlockForbiddenReason(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.remote.transact(TRANSACTION_getAdBlockForbiddenReason, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void resetAdBlockApps(List<String> packageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null list is written as -1 and arrives as null, not as an empty list.
          data.writeStringList(packageList);
          this.remote.transact(TRANSACTION_resetAdBlockApps, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int setAppAdBlocked(String packageName, boolean block)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Package name first, then the flag, matching the order of the stub's reads.
          data.writeString(packageName);
          data.writeInt(block ? 1 : 0);
          this.remote.transact(TRANSACTION_setAppAdBlocked, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public DomainSSLInfo[] getDomainSSLInfo()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getDomainSSLInfo, data, reply, 0);
          reply.readException();
          // createTypedArray returns null for a length of -1 and an empty array for a length of 0.
          return reply.createTypedArray(DomainSSLInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setDomainSSLInfo(String domain, int sslFlag)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(domain);
          data.writeInt(sslFlag);
          this.remote.transact(TRANSACTION_setDomainSSLInfo, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public Map getProfile()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getProfile, data, reply, 0);
          reply.readException();
          // The proxy's own class loader resolves any Parcelable or Serializable value in the map.
          // readHashMap returns null when the stored length is negative, as a null map is sent.
          return reply.readHashMap(getClass().getClassLoader());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public Bundle getNetworkMetric()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getNetworkMetric, data, reply, 0);
          reply.readException();
          // Passing the class loader lets the Bundle resolve custom Parcelable values later, when
          // its contents are unparcelled.
          return reply.readBundle(getClass().getClassLoader());
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public LocationConnectionResult getLocationConnectionResult()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getLocationConnectionResult, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0 ? LocationConnectionResult.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void connectLocationService()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_connectLocationService, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataInfo> getBlockedDataInfoByNum(long maxRecordNum, int secondGap)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Types and order have to mirror the stub: writeLong comes before writeInt.
          data.writeLong(maxRecordNum);
          data.writeInt(secondGap);
          this.remote.transact(TRANSACTION_getBlockedDataInfoByNum, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setOCRootCAStatus(boolean installed)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(installed ? 1 : 0);
          this.remote.transact(TRANSACTION_setOCRootCAStatus, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<EasyListInfo> getEasyListInfo()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getEasyListInfo, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(EasyListInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setEasyListActive(List<String> activeListName, List<String> deactiveListName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Active list first and deactive list second, each with its own length or -1.
          data.writeStringList(activeListName);
          data.writeStringList(deactiveListName);
          this.remote.transact(TRANSACTION_setEasyListActive, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void updateEasyListActive(List<EasyListInfo> easyListInfoList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Each element is written by its own writeToParcel, behind a 1/0 marker.
          data.writeTypedList(easyListInfoList);
          this.remote.transact(TRANSACTION_updateEasyListActive, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setSslIntercept(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(enabled ? 1 : 0);
          this.remote.transact(TRANSACTION_setSslIntercept, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean sslInterceptEnabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_sslInterceptEnabled, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void notifyAdditionalEasylistUpdate()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_notifyAdditionalEasylistUpdate, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<AdditionalFilter> loadAdditionalFilters()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_loadAdditionalFilters, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(AdditionalFilter.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<AdditionalFilter> loadWhiteListFilters()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_loadWhiteListFilters, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(AdditionalFilter.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void saveAdditionalFilters(List<AdditionalFilter> filters)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeTypedList(filters);
          this.remote.transact(TRANSACTION_saveAdditionalFilters, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void saveWhiteListFilters(List<AdditionalFilter> filters)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeTypedList(filters);
          this.remote.transact(TRANSACTION_saveWhiteListFilters, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void resetSslEnabledApps(List<String> packageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStringList(packageList);
          this.remote.transact(TRANSACTION_resetSslEnabledApps, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int setSslEnabledApp(String packageName, boolean isSslEnabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeInt(isSslEnabled ? 1 : 0);
          this.remote.transact(TRANSACTION_setSslEnabledApp, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isAdvancedProtectionRequired()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_isAdvancedProtectionRequired, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<String> getSslEnabledApps()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getSslEnabledApps, data, reply, 0);
          reply.readException();
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<SSLAppInfo> getAllSslApps()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getAllSslApps, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(SSLAppInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataCountInfo> getAppBlockDataCount(long fromTime, long toTime)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // fromTime is written before toTime, which is the order the stub reads them in.
          data.writeLong(fromTime);
          data.writeLong(toTime);
          this.remote.transact(TRANSACTION_getAppBlockDataCount, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataCountInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long getTotalAdsBlocked()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getTotalAdsBlocked, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long getTotalAdsBlockedTime(long fromTime)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(fromTime);
          this.remote.transact(TRANSACTION_getTotalAdsBlockedTime, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long getTotalAdsBlockedPackage(String packageName, long fromTime)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Worked example: ("p", 1000L) puts the token, then "p", then the long 1000 into data.
          data.writeString(packageName);
          data.writeLong(fromTime);
          this.remote.transact(TRANSACTION_getTotalAdsBlockedPackage, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public long getDailyAdsBlocked()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getDailyAdsBlocked, data, reply, 0);
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isCACertInstalled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_isCACertInstalled, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isCACertInvalid()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_isCACertInvalid, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getOldVersionCode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getOldVersionCode, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getSystemProp(String propName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(propName);
          this.remote.transact(TRANSACTION_getSystemProp, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void reportAppUninstallPredicting(String appName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(appName);
          this.remote.transact(TRANSACTION_reportAppUninstallPredicting, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void reloadAcceptedIssuers()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_reloadAcceptedIssuers, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String startCAInstallerServer()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_startCAInstallerServer, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void restartService()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_restartService, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void forceDebugLog(boolean debugOrDefault)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(debugOrDefault ? 1 : 0);
          this.remote.transact(TRANSACTION_forceDebugLog, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getAppLabel(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.remote.transact(TRANSACTION_getAppLabel, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void forceUploadDebugLog(boolean needCrcs, boolean needLogcat)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // needCrcs is written first, and the stub reads the two flags in the same order.
          data.writeInt(needCrcs ? 1 : 0);
          data.writeInt(needLogcat ? 1 : 0);
          this.remote.transact(TRANSACTION_forceUploadDebugLog, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public BlockDataCountInfo getAppTotalAdsBlocked(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.remote.transact(TRANSACTION_getAppTotalAdsBlocked, data, reply, 0);
          reply.readException();
          // Uses the same marker scheme as installCA, with BlockDataCountInfo.CREATOR doing the
          // rebuild.
          return reply.readInt() != 0 ? BlockDataCountInfo.CREATOR.createFromParcel(reply) : null;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getAppFeatureSupported(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.remote.transact(TRANSACTION_getAppFeatureSupported, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataCountInfo> getBlockedAdsReport(long fromTime, long toTime, int timeMode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Two longs and then the int, exactly as the getBlockedAdsReport case reads them.
          data.writeLong(fromTime);
          data.writeLong(toTime);
          data.writeInt(timeMode);
          this.remote.transact(TRANSACTION_getBlockedAdsReport, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataCountInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataCountInfo> getBlockedAdsReportForApps(List<String> packageList, long fromTime, long toTime, int timeMode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The list comes before the numbers; moving it would break the stub's read order.
          data.writeStringList(packageList);
          data.writeLong(fromTime);
          data.writeLong(toTime);
          data.writeInt(timeMode);
          this.remote.transact(TRANSACTION_getBlockedAdsReportForApps, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataCountInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataCountInfo> getBlockedAdsTop()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getBlockedAdsTop, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataCountInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<BlockDataCountInfo> getRecentBlockedAds()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getRecentBlockedAds, data, reply, 0);
          reply.readException();
          return reply.createTypedArrayList(BlockDataCountInfo.CREATOR);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getAdNetworks(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.remote.transact(TRANSACTION_getAdNetworks, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean getLegacyUser()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getLegacyUser, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean getShowNotificationEnable()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.remote.transact(TRANSACTION_getShowNotificationEnable, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setShowNotificationEnable(boolean enable)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(enable ? 1 : 0);
          this.remote.transact(TRANSACTION_setShowNotificationEnable, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
    }
  }
}
