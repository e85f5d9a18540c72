/*
 * Keeps one shared Logger that start(context) creates and getInstance() returns; getInstance()
 * throws IllegalAccessException if start has not run. The instance holds an in-memory list of
 * LogEntry objects that addLog appends to and clearLogs empties. Calling start again replaces the
 * instance, so earlier entries are dropped.
 */
package com.syvarix.syvarix.utils

import android.content.Context

class Logger {

    var logs: MutableList<LogEntry> = ArrayList()
        private set
    private var tags: MutableList<String>
    fun addLog(mdLog: LogEntry) {
        logs.add(mdLog)
        AppLog.logger.e(tag, " - добавили лог - ")
    }

    fun clearTags() {
        tags.clear()
    }

    fun clearLogs() {
        logs.clear()
    }

    init {
        tags = ArrayList()
    }

    private object LoggerFactory {
        /**
         * The context is accepted but not used to build the Logger.
         */
        fun create(context: Context): Logger {
            return Logger()
        }
    }

    companion object {
        private var instance: Logger? = null
        val tag = "LoggerUtils"
        fun getInstance(): Logger {
            return instance
                ?: throw IllegalAccessException("Need onCreate()")
        }

        fun start(context: Context) {
            AppLog.logger.e(tag, " - Запуск логирования - ")
            instance =
                LoggerFactory.create(context)
            instance?.clearTags()
        }
    }
}
