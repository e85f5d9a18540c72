package com.syvarix.syvarix.utils

/**
 * Crash reporting under the name some callers use; goes to ErrorReporter.logError.
 */
object ErrorLogger {
    fun log(tag: String, e: Throwable) = ErrorReporter.logError(tag, e)
}
