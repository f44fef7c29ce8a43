/*
 * A provider-wide update reaches each placed widget id of that provider. With none placed, nothing
 * changes.
 */
package com.pelvitec.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's widget host, as far as Robolectric's own lacks it: an update for
 * a whole provider (updateAppWidget(ComponentName, RemoteViews)) redraws every placed widget of
 * that provider, as the system does. Everything else is Robolectric's ShadowAppWidgetManager.
 * Listed in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
