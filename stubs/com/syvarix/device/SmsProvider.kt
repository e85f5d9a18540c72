package com.syvarix.device

import android.content.ContentValues
import android.net.Uri

/**
 * Stand-in for the phone's SMS store (Telephony.Sms, authorities "sms" and "mms-sms"), which Robolectric lacks: one
 * SQLite table of the Telephony.Sms columns the app reads and writes (content://sms, content://sms/inbox: query,
 * insert, update, delete) and the thread ids of "mms-sms/threadID?recipient=..." (Telephony.Threads.getOrCreateThreadId).
 * As on a phone, a message stored without a thread_id joins its address's thread. LaunchApp and tests register it with
 * Robolectric.setupContentProvider(SmsProvider::class.java, "sms;mms-sms").
 */
class SmsProvider : android.content.ContentProvider() {
    private val db by lazy {
        android.database.sqlite.SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT, date INTEGER, " +
                    "date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, " +
                    "type INTEGER, body TEXT, sub_id INTEGER DEFAULT -1, creator TEXT)")
            execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipients TEXT UNIQUE)")
        }
    }

    override fun onCreate() = true

    /** content://sms/inbox holds type 1 (inbox) only; content://sms all. */
    private fun where(uri: Uri, selection: String?): String? =
        if (uri.pathSegments.firstOrNull() == "inbox") "type = 1" + (selection?.let { " AND ($it)" } ?: "") else selection

    private fun threadId(recipients: List<String>): Long {
        val key = recipients.sorted().joinToString(" ")
        db.rawQuery("SELECT _id FROM threads WHERE recipients = ?", arrayOf(key)).use { if (it.moveToFirst()) return it.getLong(0) }
        return db.insert("threads", null, ContentValues().apply { put("recipients", key) })
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        if (uri.authority == "mms-sms") {
            android.database.MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadId(uri.getQueryParameters("recipient")))) }
        } else db.query("sms", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        if (uri.pathSegments.firstOrNull() == "inbox") row.put("type", 1)
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis())
        if (row.getAsLong("thread_id") == null) row.put("thread_id", threadId(listOf(row.getAsString("address").orEmpty())))
        return android.content.ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, row))
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("sms", values, where(uri, selection), args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("sms", where(uri, selection), args)
}
