package com.syvarix.device

import android.content.ContentValues

/**
 * Stand-in for the phone's call log provider (CallLog.AUTHORITY), which Robolectric lacks: one SQLite table of the
 * CallLog.Calls columns the app reads. LaunchApp and tests register it with Robolectric.setupContentProvider.
 */
class CallLogProvider : android.content.ContentProvider() {
    private val db by lazy {
        android.database.sqlite.SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)")
        }
    }
    override fun onCreate() = true
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("calls", projection, selection, args, null, null, sort, uri.getQueryParameter("limit"))
    override fun insert(uri: android.net.Uri, values: ContentValues?) =
        android.content.ContentUris.withAppendedId(uri, db.insert("calls", null, values))
    override fun getType(uri: android.net.Uri): String? = null
    override fun update(uri: android.net.Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
}
