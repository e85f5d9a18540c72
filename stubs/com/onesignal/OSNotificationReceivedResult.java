// Stand-in for the OneSignal SDK 3.x (com.onesignal, not served): what NotificationExtenderService hands its
// subclass.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
    public boolean restoring;
    public boolean isAppInFocus;
}
