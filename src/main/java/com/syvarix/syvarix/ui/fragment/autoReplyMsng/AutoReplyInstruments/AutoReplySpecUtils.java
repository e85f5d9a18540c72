/*
 * Finds a reply action in a posted notification and hands it to the shared auto-reply sender.
 * notifyPost calls getNotificationWear, which walks the notification's extras to the wearable
 * extensions bundle. There it picks the first action that carries remote inputs and copies that
 * action's intent, inputs and extras into a NotificationWearData. When all three are present,
 * notifyPost builds a fresh Intent and passes everything, with context and the notification, to
 * AutoReplyMsgUtils.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoReplySpecUtils {
    private String tag = "AutoReplySpecUtils";
    /**
     * Public and null until a caller assigns it. It is passed unchanged to the send call in
     * notifyPost, so set it before that runs.
     */
    public Context context = null;

    /**
     * Returns null when the extras hold no wearable extensions bundle, no actions list, or no
     * action with remote inputs.
     */
    public NotificationWearData getNotificationWear(StatusBarNotification sbn) {
        NotificationWearData notificationWear = new NotificationWearData();
        Bundle data = sbn.getNotification().extras;
        String pack = sbn.getPackageName();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            // Logs every extras key, one line per key, for each notification scanned.
            Log.i(this.tag, " - spec getNotificationWear -  package name = " + sbn.getPackageName() + " - key = " + key);
            if ("android.wearable.EXTENSIONS".equals(key)) {
                Bundle bundle = (Bundle) value;
                for (String keyABC : bundle.keySet()) {
                    Object value2 = bundle.get(keyABC);
                    if (keyABC != null && value2 != null) {
                        // Only an ArrayList under the key actions is scanned, and it is copied
                        // into a typed list before iterating.
                        if ("actions".equals(keyABC) && (value2 instanceof ArrayList)) {
                            List<Notification.Action> actions = new ArrayList<>();
                            actions.addAll((ArrayList) value2);
                            for (Notification.Action action : actions) {
                                Log.i(this.tag, " - spec getNotificationWear -  package name = " + sbn.getPackageName() + " - action.title = " + action.title);
                                // The first action with remote inputs wins and ends the whole
                                // search, so later actions and keys are never looked at.
                                if (action.getRemoteInputs() != null) {
                                    notificationWear.actionIntent = action.actionIntent;
                                    RemoteInput[] remoteInputs = action.getRemoteInputs();
                                    notificationWear.remoteInputs = remoteInputs;
                                    Bundle extras = action.getExtras();
                                    notificationWear.extras = extras;
                                    return notificationWear;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;

    }

    public void notifyPost (StatusBarNotification sbn) {
        NotificationWearData notificationWear = getNotificationWear (sbn);

        if (notificationWear != null) {
            Log.i("AutoReplyTestDuble", " - AutoReplySpecUtils - notificationWear!=null - ");
            Log.i(this.tag, " - spec notifyPost - notificationWear NOT null - package name = " + sbn.getPackageName());
            RemoteInput[] remoteInputs = notificationWear.remoteInputs;
            Bundle additionalExtras = notificationWear.extras;
            PendingIntent resultPendingIntent = notificationWear.actionIntent;
            // Sends only when inputs, extras and intent are all non-null. Otherwise nothing is
            // sent and nothing further is logged.
            if (remoteInputs != null && additionalExtras != null && resultPendingIntent != null) {
                Intent localIntent = new Intent();
                localIntent.addFlags(268435456);
                AutoReplyMsgUtils.Companion.getInstance().fsendAutoReplyIfNeed2(remoteInputs, additionalExtras, localIntent, resultPendingIntent, this.context, sbn);
            }
        } else {
            Log.i(this.tag, " - spec notifyPost - notificationWear IS null - package name = " + sbn.getPackageName());
        }
    }

}
