package com.syvarix.syvarix.utils;

/**
 * Only onStateChanged carries the connection flag; the other two take no arguments.
 */
public interface ConnectionCallbacks {

    void onStateChanged(boolean isConnected);

    void onConnected();

    void onDisconnected();
}
