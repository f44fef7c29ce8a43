/*
 * Holds the link between Java and the native proxy library. init loads the library once through
 * ReLinker and gives it the home path. The static native methods then drive the engine, and the
 * static methods ending in ForNative forward to whichever Client was registered with setClient.
 * setClient must run before any forwarding method, since each one calls the stored client
 * directly.
 */
package com.pelvitec.proxy;

import android.content.Context;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.util.Logger;

public class ProxyEngine 
{
	static private final Logger log = Logger.getLogger(ProxyEngine.class);
	
    /**
     * Routes ReLinker's own messages about loading the library to this class's debug log.
     */
    static private final ReLinker.Logger relinkerLogger = new ReLinker.Logger() {
        @Override
        public void log(String message) {
            log.debug(message);
        }
    }; 
	
    /**
     * Set after the first init call whether or not the library loaded, so a failed load is not
     * retried.
     */
    private volatile boolean		initialized;
    private Client					client;
	
    /**
     * The holder class loads on the first getInstance call, which creates the single instance
     * lazily and thread-safely.
     */
    private static class InstanceHolder {
        private static final ProxyEngine instance = new ProxyEngine();
    }
    
    private ProxyEngine() {
    }
    
    public static final ProxyEngine getInstance() {
        return InstanceHolder.instance;
    }
    
    public void setClient(Client client) {
    	this.client = client;
    }
    
    public Client getClient() {
    	return client;
    }

    public void init(Context context) 
    {
    	if (!initialized) {
	        try {
	        	log.info("Trying to load proxy library");
	        	ReLinker.log(relinkerLogger).loadLibrary(context, "proxy"); /* Nb. lib file excludes "lib" prefix and ".so" suffix */
	        	// Native, so it runs only once the library has loaded.
	        	set_oc_home(Configuration.getOCHomePath());
	        	log.info("Succeed to load proxy library");
	        }
	        catch (UnsatisfiedLinkError | MissingLibraryException e) {
	            log.error("Failed to load proxy library", e);
	        }
    	
	        synchronized (ProxyEngine.class) {
	        	this.initialized = true;
	        }
    	}
    }
    
    /**
     * Returns null until setClient has been called.
     */
    public static Client getInstanceClient() {
    	return getInstance().getClient();
    }
    
    public static int openVPNTunForNative( ) {
    	return getInstanceClient().openVPNTun();
    }
    
    public static void closeVPNTunForNative(int handle) {
    	getInstanceClient().closeVPNTun(handle);
    }
    
    public static boolean protectSocketForNative(int handle) {
    	return getInstanceClient().protectSocket(handle);
    }
    
    public static void statusNotifyForNative(int state, int result) {
    	getInstanceClient().statusChange(state, result);
    }
    
    public static void startOCEngineForNative(boolean forceRetry) {
    	getInstanceClient().startOCEngine(forceRetry);
    }
    
    public static void triggerStatusNotifyForNative() {
    	getInstanceClient().triggerStatusNotify();
    }
    
    public static int[] getLatestPktBlockAppsForNative() {
    	return getInstanceClient().getLatestPktBlockApps();
    }
    
    //---------------------------- native interface
    
    public static final int PE_STATE_UNINTED = 0;
    public static final int PE_STATE_INITING = 1;
    public static final int PE_STATE_STOPPED = 2;
    public static final int PE_STATE_STARTING = 3;
    public static final int PE_STATE_RUNNING = 4;
    public static final int PE_STATE_STOPPING = 5;
    public static final int PE_STATE_FAILED = 6;
    public static final int PE_STATE_REWORKING = 7;
    
    public static final int PE_ERR_NONE = 0;
    public static final int PE_ERR_LWIP_INIT = 1;
    public static final int PE_ERR_DISPATER_INIT = 2;
    public static final int PE_ERR_OPEN_TUN = 3;
    public static final int PE_ERR_ADD_LWIP_IF = 4;

    /**
     * These native methods are bound to the library loaded in init, so none of them can be called
     * before that load succeeds.
     */
    public static native void init(int level);
    public static native boolean has_ipv4();
    public static native boolean has_ipv6();
    public static native void start();
    public static native void rework();
    public static native void stop();
    /**
     * PacketBlocker passes the current network's blocked UIDs here, and an empty array to clear
     * the list.
     */
    public static native int reset_pktblock_apps(int[] uids);
        
    public static native String get_system_prop(String property_name);
    public static native int save_pid();
    public static native int remove_pid(int pid);
    public static native void set_oc_home(String ochome);
    
    /**
     * Calls that the ForNative methods pass on: opening and closing the tunnel, protecting
     * sockets, status reports, engine start and the latest blocked UIDs.
     */
    public interface Client 
    {
    	public int openVPNTun();
    	public void closeVPNTun(int tunFD);
    	public int[] getLatestPktBlockApps();
    	public boolean protectSocket(int so);
    	public void statusChange(int state, int err);
    	public void startOCEngine(boolean forceRetry);
    	public void triggerStatusNotify();
    }
}
