package com.syvarix.syvarix.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

object ErrorReporter {
    /**
     * Получает сообщение об ошибке, подготавливает его к передаче в Crashlytics,
     * передает, вместе с указанием класса, в CrashLytics
     * @param className имя класса
     * @param e ошибка, которая будет отправлена
     */

    fun logError(className: String, e: Throwable) {
        // The wrapper adds the class name to the reported message and keeps the original throwable
        // as its cause.
        val root = Throwable(className + " \t " + e.message, e)
        FirebaseCrashlytics.getInstance().recordException(root)
    }

    // Call forms used across the app: all report through logError.
    val instance get() = this
    fun report(className: String, e: Throwable) = logError(className, e)
    fun reportError(className: String, e: Throwable) = logError(className, e)
    fun log(className: String, e: Throwable) = logError(className, e)
    fun logException(className: String, e: Throwable) = logError(className, e)
    fun reportHandledException(className: String, e: Throwable) = logError(className, e)
    fun reportException(className: String, e: Throwable) = logError(className, e)
    fun onError(className: String, e: Throwable) = logError(className, e)

    object CrashReporter {
        fun report(className: String, e: Throwable) = logError(className, e)
    }
}
