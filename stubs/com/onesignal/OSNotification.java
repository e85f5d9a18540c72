// Stand-in for the OneSignal SDK 4.x (com.onesignal, not served): a received notification as OneSignalPushV4
// reads it.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String rawPayload;
    private final String title;
    private final String body;
    private final JSONObject additionalData;
    private final int androidNotificationId;

    public OSNotification(String rawPayload, String title, String body, JSONObject additionalData, int androidNotificationId) {
        this.rawPayload = rawPayload;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
        this.androidNotificationId = androidNotificationId;
    }

    public String getRawPayload() {
        return rawPayload;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public int getAndroidNotificationId() {
        return androidNotificationId;
    }
}
