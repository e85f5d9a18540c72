// Stand-in for the OneSignal SDK (com.onesignal, not served; the app mixes the 3.x and 4.x API): the 3.x init
// builder (accepted, no network), tags kept in memory for this process and handed to getTags' handler at once,
// and the 4.x handler type and removeNotification used by OneSignalPushV4.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
        }
    }

    private static final Map<String, String> tags = new LinkedHashMap<>();
    private static Context appContext;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void sendTag(String key, String value) {
        synchronized (tags) {
            tags.put(key, value);
        }
    }

    /** Hands the tags sent so far (an empty object when none) to the handler on the calling thread. */
    public static void getTags(GetTagsHandler getTagsHandler) {
        JSONObject json = new JSONObject();
        synchronized (tags) {
            try {
                for (Map.Entry<String, String> tag : tags.entrySet()) {
                    json.put(tag.getKey(), tag.getValue());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        getTagsHandler.tagsAvailable(json);
    }

    /** Cancels the notification with this Android id, once init() has run. */
    public static void removeNotification(int id) {
        if (appContext != null) {
            ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
    }
}
