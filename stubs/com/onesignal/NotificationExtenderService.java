// Stand-in for the OneSignal SDK 3.x (com.onesignal, not served): the service a push is delivered to. Start it
// with the push as the String extra "json_payload" in OneSignal's wire form ({"title", "alert", "custom":
// "{\"i\": id, \"a\": {additional data}}"}, custom may also be an object); the payload reaches the subclass's
// onNotificationProcessing on the main thread, then the service stops.
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
    public static final String EXTRA_JSON_PAYLOAD = "json_payload";

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON_PAYLOAD);
        if (json != null) {
            try {
                onNotificationProcessing(parse(new JSONObject(json)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static OSNotificationReceivedResult parse(JSONObject push) throws JSONException {
        Object customValue = push.opt("custom");
        JSONObject custom = customValue instanceof JSONObject ? (JSONObject) customValue
                : new JSONObject(customValue == null ? "{}" : customValue.toString());
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.notificationID = custom.optString("i", null);
        payload.title = push.optString("title", null);
        payload.body = push.optString("alert", null);
        payload.additionalData = custom.optJSONObject("a");
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = payload;
        return result;
    }
}
