package com.syvarix.syvarix.utils

/**
 * Crash reporting under the name some callers use; everything goes to ErrorReporter.logError.
 */
object CrashReporter {
    fun report(tag: String, e: Throwable) = ErrorReporter.logError(tag, e)
    fun log(tag: String, e: Throwable) = ErrorReporter.logError(tag, e)

    object CrashReporter {
        fun logException(tag: String, e: Throwable) = ErrorReporter.logError(tag, e)
    }
}
