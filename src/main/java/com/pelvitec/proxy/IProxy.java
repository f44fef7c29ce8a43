/*
 * Defines a cross-process Binder contract for controlling a VPN proxy: setting the session name,
 * querying status and disable reason, switching optimization on or off, toggling notification and
 * prompt flags, probing a connection and managing per-type lists of traffic-blocked apps. Stub is
 * the service side: a subclass implements the methods, and onTransact unpacks each incoming Parcel
 * by numeric code and calls them. BinderProxy is the client side: each method writes the interface
 * token and arguments, transacts with the matching code, then reads an exception marker and any
 * result. Both sides must agree on each method's code and on the order of Parcel fields, so
 * changing one side alone breaks calls.
 */
package com.pelvitec.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract interface IProxy
  extends IInterface
{
  public abstract String detectConnection(String target)
    throws RemoteException;
  
  public abstract void disableOptimization()
    throws RemoteException;
  
  public abstract void enableOptimization()
    throws RemoteException;
  
  public abstract int getLatestVPNStatus()
    throws RemoteException;
  
  public abstract boolean getShowNotificationEnable()
    throws RemoteException;
  
  /**
   * The type value selects which blocked-app list is read; the same kind of value is passed to
   * resetTrafficBlockedApps and setTrafficBlockedApp.
   */
  public abstract List<String> getTrafficBlockedApps(int type)
    throws RemoteException;
  
  public abstract int getVPNDisabledReason()
    throws RemoteException;
  
  public abstract boolean isDisabledByUser()
    throws RemoteException;
  
  /**
   * On the wire the list is written before the type int, and the stub reads them back in that
   * order.
   */
  public abstract void resetTrafficBlockedApps(List<String> appNames, int type)
    throws RemoteException;
  
  public abstract void setDisabledFromAdclearOrNotificationBarWarningShow(boolean show)
    throws RemoteException;
  
  public abstract void setShowNotificationEnable(boolean enable)
    throws RemoteException;
  
  public abstract void setTrafficBlockedApp(String appName, int type, boolean enable)
    throws RemoteException;
  
  public abstract void setVPNReactivePromptEnabled(boolean enabled)
    throws RemoteException;
  
  public abstract void setVPNSessionName(String name)
    throws RemoteException;
  
  /**
   * Abstract base that a service subclasses to receive IProxy calls; the subclass still has to
   * implement every IProxy method.
   */
  public static abstract class Stub
    extends Binder
    implements IProxy
  {
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface in asInterface
      // return it directly when caller and service share a process.
      attachInterface(this, "com.pelvitec.proxy.IProxy");
    }
    
    /**
     * Returns null for a null binder, the object itself when the binder is local and implements
     * IProxy, and otherwise a BinderProxy that marshals each call across processes.
     */
    public static IProxy asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.pelvitec.proxy.IProxy");
      if ((localInterface != null) && ((localInterface instanceof IProxy))) {
        return (IProxy)localInterface;
      }
      return new IProxy.Stub.BinderProxy(binder);
    }
    
    /**
     * Returning this makes the Stub its own binder, so the same object is what gets handed to
     * clients.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Dispatches codes 1 to 14 to the matching method. Each case first checks the caller's
     * interface token with enforceInterface, which throws SecurityException on a mismatch. It then
     * reads arguments in the order the proxy wrote them, writes the no-exception marker, and then
     * writes any result. Unknown codes go to Binder.onTransact, whose result is returned.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean handled = true;
      switch (code)
      {
      case 1: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        setVPNSessionName(data.readString());
        reply.writeNoException();
        break;
      case 2: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        int status = getLatestVPNStatus();
        reply.writeNoException();
        reply.writeInt(status);
        break;
      case 3: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        int reason = getVPNDisabledReason();
        reply.writeNoException();
        reply.writeInt(reason);
        break;
      case 4: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        enableOptimization();
        reply.writeNoException();
        break;
      case 5: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        disableOptimization();
        reply.writeNoException();
        break;
      case 6: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        boolean disabledByUser = isDisabledByUser();
        reply.writeNoException();
        // Booleans travel as ints, 1 for true and 0 for false, and every reader treats any nonzero
        // value as true.
        reply.writeInt(disabledByUser ? 1 : 0);
        break;
      }
      case 7: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        // Example: a client passing true writes 1, which readInt() != 0 turns back into true.
        setVPNReactivePromptEnabled(data.readInt() != 0);
        reply.writeNoException();
        break;
      case 8: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        setDisabledFromAdclearOrNotificationBarWarningShow(data.readInt() != 0);
        reply.writeNoException();
        break;
      case 9: 
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        setShowNotificationEnable(data.readInt() != 0);
        reply.writeNoException();
        break;
      case 10: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        boolean showNotificationEnable = getShowNotificationEnable();
        reply.writeNoException();
        reply.writeInt(showNotificationEnable ? 1 : 0);
        break;
      }
      case 11: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        String result = detectConnection(data.readString());
        reply.writeNoException();
        reply.writeString(result);
        break;
      }
      case 12: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        // createStringArrayList reads the list written by writeStringList, and the type int
        // follows it; swapping these two reads would misparse the Parcel.
        List<String> apps = data.createStringArrayList();
        int type = data.readInt();
        resetTrafficBlockedApps(apps, type);
        reply.writeNoException();
        break;
      }
      case 13: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        String appName = data.readString();
        int type = data.readInt();
        // Fields are read as name, then type, then enable flag, matching the proxy's write order
        // in setTrafficBlockedApp.
        setTrafficBlockedApp(appName, type, data.readInt() != 0);
        reply.writeNoException();
        break;
      }
      case 14: 
      {
        data.enforceInterface("com.pelvitec.proxy.IProxy");
        List<String> blockedApps = getTrafficBlockedApps(data.readInt());
        reply.writeNoException();
        // writeStringList pairs with createStringArrayList in the proxy's getTrafficBlockedApps.
        reply.writeStringList(blockedApps);
        break;
      }
      // The standard descriptor query. It replies with the descriptor and skips enforceInterface.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.pelvitec.proxy.IProxy");
        break;
      default: 
        handled = super.onTransact(code, data, reply, flags);
        break;
      }
      return handled;
    }
    
    /**
     * Client-side implementation that wraps a remote binder and holds no other state; each call
     * passes flags 0, so it blocks until the service replies.
     */
    private static class BinderProxy
      implements IProxy
    {
      private IBinder remote;
      
      BinderProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      public IBinder asBinder()
      {
        // Returns the wrapped remote binder rather than this, so passing the proxy on forwards the
        // real service object.
        return this.remote;
      }
      
      public void disableOptimization()
        throws RemoteException
      {
        // Parcels come from a shared pool, so both are recycled in finally even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // Code 5 must match the disableOptimization case in onTransact; every method here uses
          // the same code as its case there.
          this.remote.transact(5, data, reply, 0);
          // readException throws if the reply carries an exception record instead of the
          // no-exception marker written by the stub.
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void enableOptimization()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getLatestVPNStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          // The int is read only after readException, because the stub writes the marker before
          // the value.
          return reply.readInt();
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
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(10, data, reply, 0);
          reply.readException();
          // The stub writes 1 or 0, so any nonzero int is read as true.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public List<String> getTrafficBlockedApps(int type)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // type is the only argument and follows the interface token; the service replies with
          // the list for that type.
          data.writeInt(type);
          this.remote.transact(14, data, reply, 0);
          reply.readException();
          // Returns the list written by the stub, or null if the stub wrote a null list.
          return reply.createStringArrayList();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int getVPNDisabledReason()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isDisabledByUser()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          this.remote.transact(6, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String detectConnection(String target)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // target is written after the token; the reply string comes from the stub's writeString
          // and may be null.
          data.writeString(target);
          this.remote.transact(11, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void resetTrafficBlockedApps(List<String> appNames, int type)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // The list goes before the type, which is the order the stub's case 12 reads them in.
          data.writeStringList(appNames);
          data.writeInt(type);
          this.remote.transact(12, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setDisabledFromAdclearOrNotificationBarWarningShow(boolean show)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // true becomes 1 and false becomes 0, which the stub turns back with readInt() != 0.
          data.writeInt(show ? 1 : 0);
          this.remote.transact(8, data, reply, 0);
          reply.readException();
          return;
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
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          data.writeInt(enable ? 1 : 0);
          this.remote.transact(9, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setTrafficBlockedApp(String appName, int type, boolean enable)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          // Written as name, type, flag; case 13 reads the same three fields in this order.
          data.writeString(appName);
          data.writeInt(type);
          data.writeInt(enable ? 1 : 0);
          this.remote.transact(13, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setVPNReactivePromptEnabled(boolean enabled)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          data.writeInt(enabled ? 1 : 0);
          this.remote.transact(7, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public void setVPNSessionName(String name)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.pelvitec.proxy.IProxy");
          data.writeString(name);
          // Code 1 is setVPNSessionName's case in onTransact; a null name is carried through by
          // writeString.
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          return;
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
