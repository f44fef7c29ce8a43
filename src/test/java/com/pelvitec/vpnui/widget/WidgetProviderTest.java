package com.pelvitec.vpnui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.activity.WidgetActivity;
import com.pelvitec.vpnui.app.AppHost;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

	@Test
	public void aClickTurnsTheVpnOnAndTheWidgetShowsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.connect();
		ShadowVpnService.setPrepareResult(null);
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		final int id = widgets.createWidget(WidgetProvider.class, R.layout.widgetlayout);
		assertEquals(R.drawable.widget_off, image(widgets, id));

		widgets.getViewFor(id).findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toggle = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetActivity.class.getName(), toggle.getComponent().getClassName());
		Robolectric.buildActivity(WidgetActivity.class, toggle).create();

		AppHost.awaitVpnStatus(1, 0);
		AppHost.await("the widget shows the VPN on", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image(widgets, id) == R.drawable.widget_on;
			}
		});
	}

	private static int image(ShadowAppWidgetManager widgets, int id) {
		ImageView button = (ImageView) widgets.getViewFor(id).findViewById(R.id.button);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}
}
