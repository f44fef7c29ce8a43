package com.pelvitec.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder contract shared by client and service. Stub.onTransact and BinderProxy must agree, per
 * method, on the transaction code and on the order and type of each argument. The codes are: 1
 * setVPNSessionName, 2 getLatestVPNStatus, 3 getVPNDisabledReason, 4 enableOptimization, 5
 * disableOptimization, 6 isDisabledByUser, 7 setVPNReactivePromptEnabled, 8
 * setDisabledFromAdclearOrNotificationBarWarningShow, 9 setShowNotificationEnable, 10
 * getShowNotificationEnable, 11 detectConnection, 12 resetTrafficBlockedApps, 13
 * setTrafficBlockedApp, 14 getTrafficBlockedApps. Booleans travel as ints: 1 or 0 is written, and
 * any nonzero value is read as true.
 */
public abstract interface IProxy
  extends IInterface
{
  public abstract String detectConnection(String paramString)
    throws RemoteException;
  
  public abstract void disableOptimization()
    throws RemoteException;
  
  public abstract void enableOptimization()
    throws RemoteException;
  
  public abstract int getLatestVPNStatus()
    throws RemoteException;
  
  public abstract boolean getShowNotificationEnable()
    throws RemoteException;
  
  public abstract List<String> getTrafficBlockedApps(int paramInt)
    throws RemoteException;
  
  public abstract int getVPNDisabledReason()
    throws RemoteException;
  
  public abstract boolean isDisabledByUser()
    throws RemoteException;
  
  public abstract void resetTrafficBlockedApps(List<String> paramList, int paramInt)
    throws RemoteException;
  
  public abstract void setDisabledFromAdclearOrNotificationBarWarningShow(boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setShowNotificationEnable(boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setTrafficBlockedApp(String paramString, int paramInt, boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setVPNReactivePromptEnabled(boolean paramBoolean)
    throws RemoteException;
  
  public abstract void setVPNSessionName(String paramString)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IProxy
  {
    /**
     * Registering under the descriptor lets queryLocalInterface hand this object back directly to
     * callers in the same process.
     */
    public Stub()
    {
      attachInterface(this, "com.pelvitec.proxy.IProxy");
    }
    
    /**
     * A null binder returns null. A binder from the same process returns the local implementation,
     * with no parceling. Any other binder is wrapped in a BinderProxy that marshals each call.
     */
    public static IProxy asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.pelvitec.proxy.IProxy");
      if ((localIInterface != null) && ((localIInterface instanceof IProxy))) {
        return (IProxy)localIInterface;
      }
      return new IProxy.Stub.BinderProxy(paramIBinder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Service side of the contract. Every case calls enforceInterface before reading anything, so
     * a parcel with a different descriptor token is rejected. Arguments are read in exactly the
     * order BinderProxy writes them. writeNoException always comes before any result, because the
     * proxy calls readException first.
     */
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      boolean bool = true;
      switch (paramInt1)
      {
      case 1: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        setVPNSessionName(paramParcel1.readString());
        paramParcel2.writeNoException();
        break;
      case 2: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        // paramInt1 has already been used to pick the case, so it is reused to hold the result.
        paramInt1 = getLatestVPNStatus();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(paramInt1);
        break;
      case 3: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        paramInt1 = getVPNDisabledReason();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(paramInt1);
        break;
      case 4: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        enableOptimization();
        paramParcel2.writeNoException();
        break;
      case 5: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        disableOptimization();
        paramParcel2.writeNoException();
        break;
      case 6: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        boolean disabledByUser = isDisabledByUser();
        paramParcel2.writeNoException();
        // This must match the proxy, which reads the value with readInt() != 0.
        paramParcel2.writeInt(disabledByUser ? 1 : 0);
        break;
      }
      case 7: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        setVPNReactivePromptEnabled(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        break;
      case 8: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        setDisabledFromAdclearOrNotificationBarWarningShow(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        break;
      case 9: 
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        setShowNotificationEnable(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        break;
      case 10: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        boolean showNotificationEnable = getShowNotificationEnable();
        paramParcel2.writeNoException();
        paramParcel2.writeInt(showNotificationEnable ? 1 : 0);
        break;
      }
      case 11: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        String result = detectConnection(paramParcel1.readString());
        paramParcel2.writeNoException();
        paramParcel2.writeString(result);
        break;
      }
      case 12: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        // The list is read first, then the int. The proxy writes them in that same order.
        List<String> apps = paramParcel1.createStringArrayList();
        paramInt1 = paramParcel1.readInt();
        resetTrafficBlockedApps(apps, paramInt1);
        paramParcel2.writeNoException();
        break;
      }
      case 13: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        // Read order is string, int, then boolean-as-int, matching setTrafficBlockedApp in the
        // proxy.
        String str = paramParcel1.readString();
        paramInt1 = paramParcel1.readInt();
        setTrafficBlockedApp(str, paramInt1, paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        break;
      }
      case 14: 
      {
        paramParcel1.enforceInterface("com.pelvitec.proxy.IProxy");
        List<String> blockedApps = getTrafficBlockedApps(paramParcel1.readInt());
        paramParcel2.writeNoException();
        paramParcel2.writeStringList(blockedApps);
        break;
      }
      // This is IBinder.INTERFACE_TRANSACTION, the standard descriptor query. It replies with the
      // descriptor and skips enforceInterface.
      case 1598968902: 
        paramParcel2.writeString("com.pelvitec.proxy.IProxy");
        break;
      default: 
        // Unknown codes fall through to Binder's default handling, which decides the return value.
        bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        break;
      }
      return bool;
    }
    
    /**
     * Client side of the contract. Each call obtains a request parcel and a reply parcel and
     * recycles both in finally, even when transact or readException throws.
     */
    private static class BinderProxy
      implements IProxy
    {
      private IBinder remote;
      
      BinderProxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public void disableOptimization()
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // Flag 0 makes this a synchronous call that blocks until the service replies.
          this.remote.transact(5, localParcel2, localParcel1, 0);
          // Rethrows on this side any exception the service wrote into the reply.
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void enableOptimization()
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(4, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public int getLatestVPNStatus()
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(2, localParcel2, localParcel1, 0);
          localParcel1.readException();
          int i = localParcel1.readInt();
          return i;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public boolean getShowNotificationEnable()
        throws RemoteException
      {
        boolean bool1 = false;
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(10, localParcel2, localParcel1, 0);
          localParcel1.readException();
          // Any nonzero int counts as true, matching the 1 or 0 written by onTransact.
          int i = localParcel1.readInt();
          if (i != 0) {
            bool1 = true;
          }
          return bool1;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public List<String> getTrafficBlockedApps(int paramInt)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          localParcel2.writeInt(paramInt);
          this.remote.transact(14, localParcel2, localParcel1, 0);
          localParcel1.readException();
          // A null list written by the service arrives here as null, not as an empty list.
          ArrayList<String> localArrayList = localParcel1.createStringArrayList();
          return localArrayList;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public int getVPNDisabledReason()
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(3, localParcel2, localParcel1, 0);
          localParcel1.readException();
          int i = localParcel1.readInt();
          return i;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public boolean isDisabledByUser()
        throws RemoteException
      {
        boolean bool1 = false;
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(6, localParcel2, localParcel1, 0);
          localParcel1.readException();
          int i = localParcel1.readInt();
          if (i != 0) {
            bool1 = true;
          }
          return bool1;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public String detectConnection(String paramString)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          localParcel2.writeString(paramString);
          this.remote.transact(11, localParcel2, localParcel1, 0);
          localParcel1.readException();
          paramString = localParcel1.readString();
          return paramString;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void resetTrafficBlockedApps(List<String> paramList, int paramInt)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          localParcel2.writeStringList(paramList);
          localParcel2.writeInt(paramInt);
          this.remote.transact(12, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void setDisabledFromAdclearOrNotificationBarWarningShow(boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // Encoded as 1 or 0. Case 8 decodes it with readInt() != 0.
          if (paramBoolean) {
            i = 1;
          }
          localParcel2.writeInt(i);
          this.remote.transact(8, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void setShowNotificationEnable(boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          if (paramBoolean) {
            i = 1;
          }
          localParcel2.writeInt(i);
          this.remote.transact(9, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void setTrafficBlockedApp(String paramString, int paramInt, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // Write order string, int, flag must stay in step with the reads in case 13.
          localParcel2.writeString(paramString);
          localParcel2.writeInt(paramInt);
          if (paramBoolean) {
            i = 1;
          }
          localParcel2.writeInt(i);
          this.remote.transact(13, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void setVPNReactivePromptEnabled(boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          if (paramBoolean) {
            i = 1;
          }
          localParcel2.writeInt(i);
          this.remote.transact(7, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
      
      public void setVPNSessionName(String paramString)
        throws RemoteException
      {
        Parcel localParcel2 = Parcel.obtain();
        Parcel localParcel1 = Parcel.obtain();
        try
        {
          localParcel2.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          localParcel2.writeString(paramString);
          this.remote.transact(1, localParcel2, localParcel1, 0);
          localParcel1.readException();
          return;
        }
        finally
        {
          localParcel1.recycle();
          localParcel2.recycle();
        }
      }
    }
  }
}
