/*
 * Lets tests run the app with its real engine and VPN services inside one Robolectric process.
 * connect must run first: it builds both services, registers their binders for the app's binds,
 * marks the engine service as running and pumps the main looper until ServiceAPIManager answers.
 * The other helpers poll: awaitVpnStatus and await idle the looper until a condition holds, and
 * run keeps starting the activities the app requests until five quiet seconds pass. proxyService
 * is static and is replaced on every connect.
 */
package com.pelvitec.vpnui.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.IBinder;
import android.os.Looper;

import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.proxy.VPNProxyService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for a test of the running app. The app's own Application has started and asks
 * for its two services; the host creates them and hands each one's binder to the binds the app
 * makes, as crossing processes (no local interface, so calls go through Parcels), and says the
 * engine service runs. Then it runs the main thread while the app's own threads work.
 */
public final class AppHost {

    /** The VPN service the host runs, for what the system does to it (a revoke). */
    public static VPNProxyService proxyService;

    private AppHost() {
    }

    /** Creates the services and waits until both are bound to ServiceAPIManager and the engine runs. */
    public static ServiceAPIManager connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the device's networks have their link properties, as on a device
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(network, new LinkProperties());
        }
        // Both services are only created, never started here; all the app receives of them are
        // their binders.
        serve(app, Robolectric.buildService(OCEngineService.class).create().get(), OCEngineService.ACTION_SERVICE_BIND);
        proxyService = Robolectric.buildService(VPNProxyService.class).create().get();
        serve(app, proxyService, VPNProxyService.ACTION_SERVICE_BIND);
        // A RunningServiceInfo list naming only OCEngineService makes the activity manager report
        // the engine, and nothing else, as running.
        ActivityManager.RunningServiceInfo engine = new ActivityManager.RunningServiceInfo();
        engine.service = new ComponentName(app, OCEngineService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(engine));
        ServiceAPIManager api = ServiceAPIManager.getInstance();
        // 300 rounds, each advancing 100 ms of looper time and sleeping 10 ms of real time, give
        // about thirty seconds of looper time before giving up.
        for (int i = 0; i < 300; i++) {
            // the app binds a second after its start, and the engine starts on its own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Being connected is not enough: getAdBlockedApps must also return non-null, and
                // it may throw until the engine is up.
                if (api.isConnected() && api.getAdBlockedApps() != null) {
                    return api;
                }
            } catch (Exception notYet) {
                // bound, and the engine not started yet
            }
            Thread.sleep(10);
        }
        fail("the services did not bind and start");
        // fail throws, so this line is never reached; it is there only because the method must
        // return a value.
        return null;
    }

    /**
     * Hands the service's binder to the binds the app makes for the action, as crossing processes:
     * with no local interface, every call is marshalled through Parcels.
     */
    public static void serve(Application app, Service service, String action) {
        // onBind is called directly, with an intent that carries just the action.
        final IBinder binder = service.onBind(new Intent(action));
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] { IBinder.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Answering null to queryLocalInterface makes the app wrap the binder and
                        // marshal every call through Parcels; every other method goes to the real
                        // binder, with its exceptions wrapped by reflection.
                        return method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args);
                    }
                });
        // The entry is keyed by an intent that carries the action and the service class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), remote);
    }

    /** Waits until the last VPN status broadcast carries the given status and reason. */
    public static void awaitVpnStatus(final int status, final int reason) throws Exception {
        await("VPN status " + status + " reason " + reason, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent last = null;
                // the proxy's thread may broadcast meanwhile: read a copy
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
                    // The last matching broadcast wins, so an earlier status still in the log
                    // cannot satisfy the wait.
                    if (intent != null && "com.pelvitec.proxy.NOTIFY_VPN_STATUS".equals(intent.getAction())) {
                        last = intent;
                    }
                }
                // A missing status extra reads as 0 and a missing reason extra as -1.
                return last != null && last.getIntExtra("com.pelvitec.proxy.VPN_STATUS_EXTRA", 0) == status
                        && last.getIntExtra("com.pelvitec.proxy.VPN_REASON_EXTRA", -1) == reason;
            }
        });
    }

    /**
     * Starts the activity an intent names (looked up in the manifest when the intent is implicit),
     * as Android does, and brings it to the front.
     */
    public static Activity start(Intent intent) throws Exception {
        // An explicit component is used as given; otherwise the package manager resolves the
        // intent, and an intent that resolves to nothing throws NullPointerException here.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup takes the activity through create, start and resume, so the activity returned is
        // the one in front.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** Installs an app, with the INTERNET permission granted, as a user would. */
    public static void install(String pkg, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
        // The two arrays pair by index: INTERNET is both requested and granted.
        info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the app as the launcher does and runs it to the screen it opens. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity of the app's own package, then lets run follow whatever
        // that activity starts.
        return run(start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())));
    }

    /**
     * Runs the main thread, starting each of the app's own activities that the app asks for, until
     * for five seconds it asks for none; returns the activity then in front.
     */
    public static Activity run(Activity front) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // quiet counts looper time since the last start and each start resets it; for example, a
        // start at 3 s makes the loop end at about 8 s.
        for (int quiet = 0; quiet < 5000; quiet += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only intents that resolve to an activity are started; the others are consumed and
            // dropped.
            if (next != null && app.getPackageManager().resolveActivity(next, 0) != null) {
                front = start(next);
                quiet = 0;
            }
        }
        return front;
    }

    /** Runs the main thread until the condition holds, for at most thirty seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // 3000 rounds with at least 10 ms of real sleep give the thirty seconds; the looper runs
        // only the tasks already due and is never advanced in time.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                // a broadcast is recorded before its delivery is queued: let that land too
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting until " + what);
    }
}
