// Stand-in for the OneSignal SDK 4.x (com.onesignal, not served): the event handed to
// OneSignal.OSRemoteNotificationReceivedHandler; complete() is accepted (nothing is displayed here).
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notification) {
    }
}
