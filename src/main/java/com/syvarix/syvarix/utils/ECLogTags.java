package com.syvarix.syvarix.utils;

/**
 * Inserting constants before existing ones shifts their ordinals.
 */
public enum ECLogTags {
    TAG_CHAT_BOT, TAG_FaceBookIntegration
}
