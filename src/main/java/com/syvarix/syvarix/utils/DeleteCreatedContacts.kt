/*
 * Runs as a WorkManager job that ContactListManagerUtils.addToContacts enqueues after inserting a
 * contact. It reads back the number, display name and raw contact id, looks the number up through
 * PhoneLookup, and deletes the stored raw contact only when the first match's display name still
 * equals the one it was created with. Every outcome returns success, so WorkManager never retries;
 * errors are only logged and reported.
 */
package com.syvarix.syvarix.utils

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.work.Worker
import androidx.work.WorkerParameters

class DeleteCreatedContacts(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    //  Ключи для передачи данных
    private val phoneNumKey = "DATA_PHONE_NUM"
    private val phoneNameKey = "DATA_PHONE_NAME"
    /**
     * These keys must match the ones addToContacts puts into the input Data.
     */
    private val idKey = "DATA_ID_COPA"

    private val tag = "DeleteContact"

    /**
     * Strips one leading "+" before the lookup and returns the first row's display name; when
     * nothing matches, the second value is the text "null" and only the Boolean is meaningful.
     */
    private fun findContactByNumber(number: String): Pair<Boolean,String> {
        var phone = number
        phone = phone.removePrefix("+")
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phone))
        val projection = arrayOf(ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.DISPLAY_NAME)

        val contentResolver = applicationContext.contentResolver
        val cursor = contentResolver.query(uri, projection, null, null, null)
        // use closes the cursor even when the block returns early from the function.
        cursor.use { c ->
            if (c!!.moveToFirst() ){
                return Pair(true,c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)))
            }
        }
        return Pair(false,"null")
    }

    override fun doWork(): Result {
        try {
            AppLog.logger.info(tag," do work ")

            // Читаем данные
            val phoneNumber = inputData.getString(phoneNumKey) ?: ""
            val phoneName = inputData.getString(phoneNameKey) ?: ""
            // A missing id reads as 0, and the delete below then selects the raw contact whose _ID
            // is 0.
            val idCopa = inputData.getInt(idKey,0)

            AppLog.logger.info(LogTag.addContactForViberTag," - процесс удаления - phoneName = $phoneName - phoneNumber = $phoneNumber - ")

            // Поиск в контактах
            val isHasContact = findContactByNumber(phoneNumber)
            val phoneNameNew = if (isHasContact.first) isHasContact.second else ""
            AppLog.logger.info(LogTag.addContactForViberTag," - контакт для удаления найден = ${isHasContact.first} ${isHasContact.second} - phoneName = $phoneName - phoneNumber = $phoneNumber - ")

            if (isHasContact.first) {
                // A contact renamed during the delay is kept; only the first lookup row is
                // compared, so another contact with the same number listed first also prevents
                // deletion.
                if(phoneNameNew == phoneName) {
                    val _phoneName = "WhatsApp_Card $phoneNumber"

                    val operations = ArrayList<ContentProviderOperation>()
                    // Deletes by the stored raw contact id, so a different contact that shares the
                    // number is not touched by this operation.
                    operations.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                        .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf(idCopa.toString()))
                        .build())
                    try {
                        AppLog.logger.info(tag," try applyBatch Delete number = $phoneNumber")
                        applicationContext.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
                    } catch (ex: Exception) {
                        AppLogger.CrashReporter.report("ContactListManagerUtils", ex)
                        AppLog.logger.info(tag,ex.toString())
                    }
                } else {
                    AppLog.logger.info(tag, " NO deleteContact Contact Is Rename  number = $phoneNumber")
                }
            } else {
                AppLog.logger.info(tag, " NO deleteContact No find contact num number = $phoneNumber")
            }

        } catch (e: Exception) {
            AppLog.logger.info(tag, " error start number = $e")
            AppLogger.CrashReporter.report("ContactListManagerUtils", e)
        }

        // Returned after every branch, including caught exceptions, so the work is never
        // rescheduled.
        return Result.success()
    }
}
