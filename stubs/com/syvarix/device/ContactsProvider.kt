package com.syvarix.device

import android.content.ContentValues

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks: one SQLite table
 * of the PhoneLookup columns the app reads (_id, number, display_name); a PhoneLookup query takes the app's selection.
 * Tests register it with Robolectric.setupContentProvider.
 */
class ContactsProvider : android.content.ContentProvider() {
    private val db by lazy {
        android.database.sqlite.SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT)")
        }
    }
    override fun onCreate() = true
    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("contacts", projection, selection, args, null, null, sort)
    override fun insert(uri: android.net.Uri, values: ContentValues?) =
        android.content.ContentUris.withAppendedId(uri, db.insert("contacts", null, values))
    override fun getType(uri: android.net.Uri): String? = null
    override fun update(uri: android.net.Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
}
