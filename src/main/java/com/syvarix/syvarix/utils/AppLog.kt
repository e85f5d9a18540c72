/*
 * Wraps android.util.Log behind a single Logger, with many alias names that forward to its info,
 * debug or error methods. Every write is gated on DEBUG_ENABLED, which is false here, so all of
 * these calls print nothing.
 */
package com.syvarix.syvarix.utils

import android.util.Log

object AppLog {
    /**
     * Read by Logger.isDebugEnabled, so changing this one value turns output on or off for every
     * alias at once.
     */
    private val DEBUG_ENABLED = false
    val logger = Logger()
    // Call forms used across the app: all go to the logger above.
    val instance get() = logger
    fun info(tag: String, string: String) = logger.info(tag, string)
    fun log(tag: String, string: String) = logger.info(tag, string)
    fun logInfo(tag: String, string: String) = logger.info(tag, string)
    fun debug(tag: String, string: String) = logger.debug(tag, string)
    fun d(tag: String, string: String) = logger.debug(tag, string)
    fun logDebug(tag: String, string: String) = logger.debug(tag, string)
    fun e(tag: String, string: String) = logger.error(tag, string)
    fun error(tag: String, string: String) = logger.error(tag, string)
    fun logError(tag: String, string: String) = logger.error(tag, string)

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

        // Passes the exception to Log.e so its stack trace is printed too when logging is on.
        fun error(tag: String, string: String, e: Exception) = errorWithException(tag, string, e)
        // Shorter aliases that forward to the methods above and share their gate.
        fun e(tag: String, string: String) = error(tag, string)
        fun log(tag: String, string: String) = info(tag, string)
        fun logDebug(tag: String, string: String) = debug(tag, string)
        fun event(tag: String, string: String) = info(tag, string)

        fun errorWithException(tag: String, string: String, e: Exception) {
            if (isDebugEnabled) {
                Log.e(tag, string, e)
            }
        }
    }
}
