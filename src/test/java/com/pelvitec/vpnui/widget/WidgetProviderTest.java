/*
 * Robolectric tests of WidgetProvider. The first places a widget, clicks its button, follows the
 * WidgetActivity intent the click starts, and waits until the VPN status is reported and the
 * button image changes from widget_off to widget_on. The second places two widgets, removes them
 * one at a time, and checks the widget-enabled preference and the number of registered
 * VPNStatusReceivers after each removal. The helpers read state only through Robolectric shadows:
 * image gives the button's drawable resource id, and statusReceivers counts receivers registered
 * with the application.
 */
package com.pelvitec.vpnui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.WidgetActivity;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	@Test
	public void aClickTurnsTheVpnOnAndTheWidgetShowsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.connect();
		// Makes VpnService.prepare return null in this test, which Android reads as the user
		// having already given consent.
		ShadowVpnService.setPrepareResult(null);
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The shadow inflates widgetlayout and runs the provider's onUpdate for the new id, so the
		// first image read shows what the provider set initially.
		final int id = widgets.createWidget(WidgetProvider.class, R.layout.widgetlayout);
		assertEquals(R.drawable.widget_off, image(widgets, id));

		widgets.getViewFor(id).findViewById(R.id.button).performClick();
		// Runs the work queued on the main looper, so whatever the click posted has run before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// If the click started no activity this is null, and the next line fails the test with a
		// NullPointerException.
		Intent toggle = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), toggle.getComponent().getClassName());
		// Only onCreate runs, because the controller is not started or resumed, so the test relies
		// on that step alone to get the VPN going.
		Robolectric.buildActivity(WidgetActivity.class, toggle).create();

		AppHost.awaitVpnStatus(1, 0);
		AppHost.await("the widget shows the VPN on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image(widgets, id) == R.drawable.widget_on;
			}
		});
	}

	@Test
	public void removingOneOfTwoWidgetsKeepsTheOtherUpdatedAndRemovingTheLastStopsTheUpdates() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Places both widgets in one call; ids holds them in the order they were created.
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widgetlayout, 2);
		remove(app, widgets, ids[0]);
		// While one widget is left, the preference stays true and exactly one VPNStatusReceiver
		// stays registered.
		assertTrue(Z7Prefs.getWidgetEnabled(app));
		assertEquals(1, statusReceivers(app));
		remove(app, widgets, ids[1]);
		assertFalse(Z7Prefs.getWidgetEnabled(app));
		assertEquals(0, statusReceivers(app));
	}

	/** The host's part when the user removes a widget: it is no longer placed, and a new provider gets the broadcast. */
	private static void remove(Application app, ShadowAppWidgetManager widgets, int id) {
		// Reflection reaches the shadow's private map widgetInfos, which is keyed by widget id.
		// The id is removed before the broadcast, so the manager no longer reports that widget as
		// placed while the provider handles it.
		ReflectionHelpers.<Map<Integer, ?>>getField(widgets, "widgetInfos").remove(id);
		// AppWidgetProvider.onReceive turns this action and extra into a call to onDeleted with a
		// one-element array holding id.
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	private static int statusReceivers(Application app) {
		int count = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			// Only VPNStatusReceiver instances count; any other receivers the app registers are
			// ignored.
			count += receiver.broadcastReceiver instanceof VPNStatusReceiver ? 1 : 0;
		}
		return count;
	}

	private static int image(ShadowAppWidgetManager widgets, int id) {
		ImageView button = (ImageView) widgets.getViewFor(id).findViewById(R.id.button);
		// getCreatedFromResId is Robolectric's record of the resource id the drawable was loaded
		// from; that id is what gets compared with R.drawable values.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
}
