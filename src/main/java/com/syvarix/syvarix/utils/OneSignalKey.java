package com.syvarix.syvarix.utils;

/**
 * Two groups of four keys, each with id, number, text and messenger type.
 */
public enum OneSignalKey {
    KEY_AMOSMS_ID,
    KEY_AMOSMS_NUMBER,
    KEY_AMOSMS_TEXT,
    KEY_AMOSMS_MESSENGER_TYPE,
    KEY_PUSHDATA_PUSH_ID,
    KEY_PUSHDATA_NUMBER,
    KEY_PUSHDATA_TEXT,
    KEY_PUSHDATA_MESSENGER_TYPE
}
