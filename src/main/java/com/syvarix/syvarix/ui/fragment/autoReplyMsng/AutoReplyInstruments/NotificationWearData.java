/*
 * Plain holder for the reply action found in a notification: its pending intent, its extras and
 * the remote inputs it accepts.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments;

import android.app.PendingIntent;
import android.app.RemoteInput;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class NotificationWearData {
    public PendingIntent actionIntent;
    public Bundle extras;
    public RemoteInput[] remoteInputs;

    public NotificationWearData() {
        UUID.randomUUID().toString();
        new ArrayList<>();
    }
}
