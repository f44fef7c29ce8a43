/*
 * Shows or removes one status-bar notice about the VPN. Every notice uses one fixed id, so a new
 * one replaces the old. onVPNDisabled builds the title and reason text from resources and a reason
 * code, unless a shared preference hides these notices. It then passes them to
 * showDisableNotification, which adds a broadcast button to re-enable the VPN and a tap action
 * that opens the home screen. onVPNEnabled and destroy both cancel that same id.
 */
package com.pelvitec.proxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.pelvitec.util.Constants;
import com.pelvitec.util.Logger;

public class VPNStatusNotification{

    Logger logger = Logger.getLogger(VPNStatusNotification.class);
    Context context;

    public VPNStatusNotification(Context context){
        this.context = context;
    }

    /**
     * Shared, public id under which every notice here is posted and cancelled, so at most one of
     * these notices is visible at a time.
     */
    public static int Global_Notificatoin_Id = 123;

    public void onVPNEnabled(){
        logger.debug("onVPNEnabled.");
        cancelNotification(context, Global_Notificatoin_Id);
    }

    public void onVPNDisabled(int code){
        logger.debug("onVPNDisabled, reason: " + code);
        // The preference is checked before any resource lookup; when it is off nothing is posted,
        // and an existing notice is left as it is.
        if (!ProxySharedPrefs.isNotificationViewable()){
            logger.debug("vpn notification is disabled");
            return;
        }

        String title = context.getResources().getString(R.string.vpn_disabled_title);
        // The numeric reason code is turned into readable text by Constants, so the message
        // depends only on the code passed in.
        String message = Constants.getVpnDisabledReasonString(context, code);
        String submessage = context.getResources().getString(R.string.vpn_disconnection_submessage);
        showDisableNotification(context, title, message, submessage);
    }

    public void destroy(){
        cancelNotification(context, Global_Notificatoin_Id);
    }

    private void showDisableNotification(Context context, String title, String text, String subText){
        logger.debug("CreateDisableNotification, title: " + title + ", text: " + text + ", subText: " + subText);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(text);

        Intent enableVpnIntent = new Intent();
        enableVpnIntent.setAction("com.pelvitec.asimov.OPEN_VPN_FROM_NOTIFICATION_ACTION");
        // With request code 0 and FLAG_CANCEL_CURRENT, a matching earlier pending broadcast is
        // cancelled and replaced, so only the newest notice's button is live.
        PendingIntent btn_action = PendingIntent.getBroadcast(context, 0, enableVpnIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo));
        builder.setSmallIcon(R.drawable.logo_simple);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.notification_bar_enable_vpn_button, context.getResources().getString(R.string.enable_vpn_button_text), btn_action).build());

        Intent main_action = new Intent();
        main_action.setAction("com.pelvitec.asimov.adclear.START_HOME");
        // These flags start the home activity in a new, cleared task, so tapping the notice never
        // lands on a stale back stack.
        main_action.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, main_action, PendingIntent.FLAG_CANCEL_CURRENT));

        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes any earlier notice under the same id, so the new one is posted
        // fresh rather than updated in place.
        nm.cancel(Global_Notificatoin_Id);
        nm.notify(Global_Notificatoin_Id, notification);
    }

    /**
     * Takes its own context argument instead of the field, so it can cancel any id, not only the
     * shared one.
     */
    public void cancelNotification(Context context, int notify_id) {
        logger.debug("CancelNotification, notify id: " + notify_id);
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notify_id);
    }


}
