/*
 * Creates device contacts through batched ContactsContract inserts, and checks whether a number
 * already belongs to a contact. Both add methods build the same four-row batch: a raw contact with
 * no account, then name, mobile phone and email rows that point back to it. The name can carry the
 * current date as a suffix. The tagged variant can also queue a WorkManager job that deletes the
 * new contact later, gated by a stored preference. Failures during the insert are reported, logged
 * and shown as a toast instead of being thrown to the caller.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.DeleteCreatedContacts
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.TestTags
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class ContactExistsUtils {

    private val logTag = "ContactExistsUtils"

    /**
     * Inserts one contact for phoneNumber and returns nothing, so the caller learns of a failure
     * only through the toast.
     */
    fun addNewContact(context: Context, sName: String, phoneNumber: String, addDate: Boolean = true) {
        var name = sName
        // With addDate, the name gets a space plus the current day, full month name and four-digit
        // year in the device locale.
        if (addDate) {
            val currentTime = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val formattedTime = dateFormat.format(currentTime.time)
            name = "$sName $formattedTime"
        }
        val operations = arrayListOf<ContentProviderOperation>()

        // A null account type and name store this as a local contact. It must stay at index 0,
        // because every later row back-references result 0 for its RAW_CONTACT_ID.
        operations +=
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build()

        operations +=
            ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build()

        operations += ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()

        // The email is built from the phone number plus a fixed domain, so it differs per number.
        // withYieldAllowed marks this last operation as a point where the provider may yield its
        // transaction.
        operations += ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, "$phoneNumber@tmail.ui")
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
                .withYieldAllowed(true)
                .build()

        try {
            val r = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // Reads the raw contact id from result 0's URI. A missing or non-numeric last segment
            // throws into the catch below.
            r[0].uri.lastPathSegment!!.toInt()
            AppLog.logger.info(logTag, " try applyBatch Add number = $phoneNumber")
        } catch (e: Exception) {
            // The toast is posted to the main thread, so this path works when called off it. The
            // exception is not rethrown.
            context.runOnUiThread {
                context.toast(R.string.error_in_add_to_contact)
            }
            ErrorReporter.logException(logTag, e)
            AppLog.logger.error(logTag,"Exception encountered while inserting contact: $e")
        }
    }

    /**
     * Performs the same insert as addNewContact, but keeps the new raw contact id and can schedule
     * the contact's deletion.
     */
    fun addNewContactWhithTag(context: Context,
                              sName: String,
                              phoneNumber: String,
                              tag: String? = null,
                              addDate: Boolean = true,
                              scheduleDelete: Boolean = true)
    {
        var name = sName

        if (addDate) {
            val currentTime = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            val formattedTime = dateFormat.format(currentTime.time)
            name = "$sName $formattedTime"
        }

        val operations = arrayListOf<ContentProviderOperation>()

        operations +=
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()

        operations +=
            ContentProviderOperation.
                newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build()

        operations += ContentProviderOperation.
            newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()

        operations += ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.Email.DATA, "$phoneNumber@tmail.ui")
            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
            .withYieldAllowed(true)
                .build()

        try {
            val r = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // This raw contact id is the value later handed to the deletion worker.
            val id = r[0].uri.lastPathSegment!!.toInt()
            AppLog.logger.info(logTag, " try applyBatch Add number = $phoneNumber")

            // Deletion is queued only when both scheduleDelete and the stored
            // isAddContactsWithFile preference are true. Otherwise the contact stays.
            if (scheduleDelete) {
                val fileOn = PrefHelper.getInstance().isAddContactsWithFile()

                AppLog.logger.info(TestTags.addContactForViberTag, " - Удалять созданный контакт? = $fileOn - ")
                AppLog.logger.info("TestNewFuture", " - Удалять созданный контакт? = $fileOn - ")

                if (fileOn) {

                    AppLog.logger.info("TestNewFuture", " - Запуск на удаление ")
                    AppLog.logger.info(TestTags.addContactForViberTag, " - Запуск на удаление - ")

                    // The worker receives the number, the final name (with the date suffix when
                    // addDate was set) and the raw contact id under these keys.
                    val data = Data.Builder()
                            .putString("DATA_PHONE_NUM", phoneNumber)
                            .putString("DATA_PHONE_NAME", name)
                            .putInt("DATA_ID_COPA", id)
                            .build()

                    // Removes the created contact again after 30 minutes
                    val myWorkRequest = OneTimeWorkRequest.Builder(DeleteCreatedContacts::class.java)
                            .setInitialDelay(30, TimeUnit.MINUTES)
                            .setInputData(data)
                            .addTag("WorkManager_DelContacts")
                            .build()

                    // Enqueuing sits inside the same try after the insert, so a failed insert
                    // schedules nothing. The tag lets all these deletion jobs be queried or
                    // cancelled together through WorkManager.
                    WorkManager.getInstance(context).enqueue(myWorkRequest)

                }
            }

        } catch (e: Exception) {
            // Handles errors the same way as addNewContact: a main-thread toast, a report and a
            // log entry, with no rethrow.
            context.runOnUiThread {
                context.toast(R.string.error_in_add_to_contact)
            }
            ErrorReporter.logException(logTag, e)
            AppLog.logger.error(logTag,"Exception encountered while inserting contact: $e")
        }

    }

    /**
     * Returns true with the display name when a contact matches. Otherwise it returns false with
     * the literal text "null", not a null reference, so callers must test the Boolean.
     */
    fun checkContactExists(number: String, context: Context): Pair<Boolean, String> {
        // Only a leading plus is removed; for example, "+12345" becomes "12345".
        val contactSimpleNumber = number.removePrefix("+")

        val contactNumberNormalise = PrefixUtil.getInstanceLazy().normalizeNumber(number)
        val contactNumberWithoutFormatting = PrefixUtil.getInstanceLazy().removeFormatting(number)

        // PhoneLookup filters on the encoded number in the URI path. The selection below
        // additionally compares NUMBER with four spellings: as given, without the plus,
        // normalized, and with formatting removed.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
        // A null resolver or a null cursor throws NullPointerException to the caller instead of
        // returning false.
        val cursor = context.contentResolver?.query(uri, projection, "${ContactsContract.PhoneLookup.NUMBER} = ? OR ${ContactsContract.PhoneLookup.NUMBER} = ? OR ${ContactsContract.PhoneLookup.NUMBER} = ? OR ${ContactsContract.PhoneLookup.NUMBER} = ?", arrayOf(number, contactSimpleNumber, contactNumberNormalise, contactNumberWithoutFormatting), null) ?: throw NullPointerException()

        // use closes the cursor on both branches, and also if reading throws.
        return cursor.use {
            if (it.moveToFirst()) {
                val contactNamePos = it.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                // Only the first matching row is read, so with several matches its name is
                // returned.
                true to it.getString(contactNamePos) //If contact exists
            } else {
                false to "null" //If contact doesn't exists
            }
        }
    }
}
