package com.syvarix.device

import android.content.ContentValues
import android.net.Uri

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks: raw contacts and
 * their data rows (name, phone, e-mail) in SQLite, stored through raw_contacts and data (insert, applyBatch), read
 * as the app reads them: contacts (Contacts: _id, display_name, has_phone_number, sort_key), data/phones
 * (Phone: contact_id, data1) and phone_lookup/<number> (PhoneLookup: _id, number, display_name).
 * LaunchApp and tests register it with Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts").
 */
class ContactsProvider : android.content.ContentProvider() {
    private val db by lazy {
        android.database.sqlite.SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)")
            execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)")
        }
    }

    private val name = "(SELECT data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name')"
    private val phones = "(SELECT d._id AS _id, d.raw_contact_id AS contact_id, d.data1 AS data1, d.data1 AS number, d.data2 AS data2, " +
            "(SELECT data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name " +
            "FROM data d WHERE d.mimetype = 'vnd.android.cursor.item/phone_v2')"

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        when (uri.pathSegments.firstOrNull()) {
            "contacts" -> db.query("(SELECT r._id AS _id, $name AS display_name, $name AS sort_key, " +
                    "EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = 'vnd.android.cursor.item/phone_v2') " +
                    "AS has_phone_number FROM raw_contacts r)", projection, selection, args, null, null, sort)
            "data" -> db.query(phones, projection, selection, args, null, null, sort)
            "phone_lookup" -> db.query("(SELECT contact_id AS _id, number, display_name FROM $phones WHERE number = ?)",
                    projection, selection?.let { "($it)" }, arrayOf(uri.lastPathSegment.orEmpty()) + args.orEmpty(), null, null, sort)
            else -> null
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        android.content.ContentUris.withAppendedId(uri, db.insert(uri.pathSegments.first(), null, values))

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
