package com.syvarix.syvarix.utils

import android.util.Log

object AppLog {
    /**
     * This is false, so every Logger method is a no-op. Setting it true turns on all four levels
     * together.
     */
    private val DEBUG_ENABLED = false
    val logger = Logger()

    class Logger {
        val isDebugEnabled: Boolean
            get() = DEBUG_ENABLED

        fun info(tag: String, string: String) {
            if (isDebugEnabled) {
                Log.i(tag, string)
            }
        }

        fun debug(tag: String, string: String) {
            if (isDebugEnabled) {
                Log.d(tag, string)
            }
        }

        fun error(tag: String, string: String) {
            if (isDebugEnabled) {
                Log.e(tag, string)
            }
        }

        fun errorWithException(tag: String, string: String, e: Exception) {
            if (isDebugEnabled) {
                Log.e(tag, string, e)
            }
        }
    }
}
