/*
 * Inserts a phone number into the device contacts as a new local raw contact with a dated display
 * name, a mobile phone row and a made-up email row. If the chat preload preference allows, it
 * first hands an SmsMessage2 to SendMessengerUtils on the UI thread. After a successful insert it
 * may enqueue DeleteCreatedContacts 30 minutes later, passing the number, the display name and the
 * new raw contact id under keys that worker reads back. hasContact is a separate check of whether
 * any contact matches a number.
 */
package com.syvarix.syvarix.utils

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class ContactListManagerUtils(var context: Context) {

    private val TAG = "ContactListManagerUtils"

    /**
     * pause blocks the calling thread for 3 seconds after a successful insert, sMsgId becomes the
     * message uuid when non-empty, and preload can switch off the messenger step whatever the
     * preference says.
     */
    fun addToContacts(phoneNumber: String, pause : Boolean = false , sMsgId : String? = null, preload: Boolean = true) {

        // The infix `and` does not short-circuit, so the preference is read even when preload is
        // false; both must be true, and the preference counts as true when unset.
        if (preload and PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT)) {
            context.runOnUiThread {
                val sms = SmsMessage2()
                sms.category = ""
                sms.tag = phoneNumber
                sms.isRead = true
                if (!sMsgId.isNullOrEmpty()) {
                    sms.uuid = sMsgId
                }
                // applicationContext here belongs to the lambda's Context receiver, the same
                // context passed to this class.
                val sender = SendMessengerUtils(applicationContext)
                sender.sendMessenger(sms)
            }
        }

        val operations = ArrayList<ContentProviderOperation>()
        val calendar = Calendar.getInstance()
        // The pattern gives a two-digit day, the full month name in the default locale and a
        // four-digit year, so the same number added on another day or under another locale gets a
        // different name.
        val _date = SimpleDateFormat("dd MMMM yyyy",
            Locale.getDefault()).format(calendar.time)
        // DeleteCreatedContacts later compares the contact's current display name to this exact
        // string, so any change to this format changes what it treats as unrenamed.
        val displayName = "$phoneNumber $_date WhatsApp_Card"

        // This insert must stay at index 0: it creates a raw contact with no account, and every
        // later operation takes its raw contact id from this result by back reference.
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )

        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName).build()
            .also { operations.add(it) }

        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
            .build()
            .also { operations.add(it) }

        // The email is built from the number plus a fixed domain, and withYieldAllowed lets the
        // provider yield at this point in the batch.
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, "$phoneNumber@tmail.ui")
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
            .withYieldAllowed(true)
            .build()
            .also { operations.add(it) }

        try {
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // The raw contact id is the last path segment of the first result's URI; the delete
            // worker removes the contact by this id, not by number.
            val _idCopa = results[0].uri.lastPathSegment!!.toInt()
            AppLog.logger.info(TAG," try applyBatch Add number = $phoneNumber")


            val needDeleteCONTACTs = PrefHelper.getInstance().isAddContactsWithFile()
            AppLog.logger.info("TestNewFuture"," - Удалять созданный контакт? = $needDeleteCONTACTs - ")
            if (needDeleteCONTACTs) {
                AppLog.logger.info("TestNewFuture"," - Запуск на удаление ")

                // Заполняем данные
                val data = Data.Builder()
                    .putString("DATA_PHONE_NUM", phoneNumber)
                    .putString("DATA_PHONE_NAME", displayName)
                    .putInt("DATA_ID_COPA",_idCopa)
                    .build()

                // The data keys must match the ones DeleteCreatedContacts reads, and the shared
                // tag groups every such delete request in WorkManager.
                val deleteContactsForViber = OneTimeWorkRequest.Builder(DeleteCreatedContacts::class.java)
                    .setInitialDelay(30, TimeUnit.MINUTES)
                    .setInputData(data)
                    .addTag("WorkManager_DelContacts")
                    .build()

                WorkManager.getInstance(context).enqueue(deleteContactsForViber)

            }

            if (pause) {
                try {
                    context.runOnUiThread {
                        context.toast("Pause")
                    }
                    Thread.sleep(3000)
                } catch (ex: Exception) {
                    AppLogger.CrashReporter.report(TAG,ex)
                    AppLogger.CrashReporter.report("ContactListManagerUtils",ex)
                }
            }
        } catch (e: Exception) {
            // Any exception from the batch, the id parsing or the scheduling ends here, shows the
            // error toast on the UI thread and is reported.
            context.runOnUiThread {
                context.toast(R.string.error_in_add_to_contact)
            }
            AppLogger.CrashReporter.report("ContactListManagerUtils",e)
            AppLog.logger.error(TAG,"Exception encountered while inserting contact: $e")
        }
    }

    /**
     * Returns true when the phone filter lookup yields at least one row, and false for an empty
     * cursor.
     */
    fun hasContact(number: String): Boolean {
        val lookupUri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val mPhoneNumberProjection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )
        val cur = context.contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null)
        try {
            if (cur!!.moveToFirst()) {
                return true
            }
        } finally {
            // Runs on both paths, so the cursor is closed even after the early return of true.
            cur?.close()
        }
        return false
    }
}
