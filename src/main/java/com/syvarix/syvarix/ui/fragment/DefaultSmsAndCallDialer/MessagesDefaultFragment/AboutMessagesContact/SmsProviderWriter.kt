/*
 * Writes SMS rows into the system Telephony SMS provider and sets the read flag on a matching
 * inbox row. The two save methods build ContentValues from a platform SmsMessage or an app
 * SmsMessage2, log them, then insert them through the caller's ContentResolver. markMessageRead
 * uses the Context's resolver instead: it queries the inbox and updates only the first unread row
 * whose address equals the number and whose body starts with the given text. No state is kept
 * between calls.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.utils.AppLog

class SmsProviderWriter(context: Context) {
    /**
     * Inserts one received message as unread and unseen. type is written as given to the TYPE
     * column, so the caller chooses the folder; the status comes from the SmsMessage.
     */
    fun saveIncomingSms(
        contentResolver: ContentResolver,
        sms: SmsMessage,
        subId: Int?,
        type: Int
    ) {

        //Добавление СМС в системную базу, если версия андроид 4.4 и выше
        if (Build.VERSION.SDK_INT >= 19) {
            val values = ContentValues().apply {

                put(Telephony.Sms.ADDRESS, sms.originatingAddress)
                put(Telephony.Sms.DATE, sms.timestampMillis)
                put(Telephony.Sms.READ, false)
                put(Telephony.Sms.STATUS, sms.status)
                put(Telephony.Sms.TYPE, type)
                put(Telephony.Sms.SEEN, false)
                put(Telephony.Sms.BODY, sms.messageBody)
                // The subscription id column is only written from API 22; a null subId is put as a
                // null value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    put(Telephony.Sms.SUBSCRIPTION_ID, subId)
                }
            }

            AppLog.logger.info(
                "IncomingSmsReceiver",
                " - Сохранение СМС  - originatingAddress = ${sms.originatingAddress} - body = ${sms.messageBody} - sms.status = ${sms.status} - sms type = $type-"
            )

            // The returned row Uri is discarded, so the caller cannot tell whether a row was
            // created.
            contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
        }
    }

    /**
     * Records an outgoing message with the outbox type. READ, SEEN and STATUS are not set, so
     * whatever the provider does for absent columns applies.
     */
    fun saveSentSms(contentResolver: ContentResolver, sms: SmsMessage2, subId: Int?) {

        //Добавление СМС в системную базу, если версия андроид 4.4 и выше
        if (Build.VERSION.SDK_INT >= 19) {

            val values = ContentValues().apply {

                // The recipient comes from sms.tag and the text from sms.category.
                put(Telephony.Sms.ADDRESS, sms.tag)
                put(Telephony.Sms.DATE, sms.timestamp)
                put(Telephony.Sms.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX)
                put(Telephony.Sms.BODY, sms.category)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    put(Telephony.Sms.SUBSCRIPTION_ID, subId)
                }
            }

            AppLog.logger.info(
                "IncomingSmsReceiver",
                " - Сохранение ОтправленногО СМС  - originatingAddress = ${sms.tag} - body = ${sms.category} -"
            )

            contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
        }
    }

    //Пометка прочитанным непрочитанного входящего смс с данного номера, текст которого начинается с body
    fun markMessageRead(context: Context, number: String, body: String) {

        if (Build.VERSION.SDK_INT >= 19) {
            var cursor: Cursor? = null
            try {
                val uri = Uri.parse("content://sms/inbox")
                // The OR selection only narrows the scan. Each returned row is still checked below
                // for an exact address match, so a row whose body equals body but whose address
                // differs is skipped.
                cursor = context.contentResolver.query(
                    uri,
                    null,
                    "address = ? OR body = ?",
                    arrayOf(number, body),
                    null
                )
                // A null cursor throws here and lands in the catch, which logs the error instead
                // of marking anything.
                while (cursor?.moveToNext() ?: throw NullPointerException()) {

                    val isSameNumber = cursor.getString(cursor.getColumnIndex("address")).equals(number)
                    val isUnread = cursor.getInt(cursor.getColumnIndex("read")) == 0
                    // The body match is a prefix test: body "Hi" matches a stored "Hi there".
                    if (isSameNumber && isUnread &&
                        cursor.getString(cursor.getColumnIndex("body")).startsWith(body)
                    ) {
                        val id = cursor.getString(cursor.getColumnIndex("_id"))
                        val values = ContentValues()
                        values.put("read", true)
                        // The row id is placed directly in the where clause, so only that single
                        // inbox row is updated.
                        context.contentResolver.update(
                            Uri.parse("content://sms/inbox"),
                            values,
                            "_id=$id",
                            null
                        )
                        Log.i("AlarmReceiver_SMS", "Установка просмотрено sNumber =$number - body = $body -")
                        // Stops after the first match; rows come in the provider's default order
                        // because no sort order is passed.
                        break
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i(
                    "AlarmReceiver_SMS",
                    "Установка просмотрено  ERRORS - 1 -sNumber =$number - body = $body - exp = ${e.message} -"
                )
            } finally {
                // Runs on both the normal and the exception path, so the cursor is released even
                // if the loop throws.
                cursor?.close()
            }
        } else {
            // Same search without a selection: every inbox row is read and filtered in memory.
            val uri = Uri.parse("content://sms/inbox")
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            try {

                while (cursor?.moveToNext() ?: throw NullPointerException()) {

                    if (cursor.getString(cursor.getColumnIndex("address")).equals(number) &&
                        cursor.getInt(cursor.getColumnIndex("read")) == 0 &&
                        cursor.getString(cursor.getColumnIndex("body")).startsWith(body)
                    ) {
                        val id = cursor.getString(cursor.getColumnIndex("_id"))
                        val values = ContentValues()
                        values.put("read", true)
                        context.contentResolver.update(
                            Uri.parse("content://sms/inbox"),
                            values,
                            "_id=$id",
                            null
                        )
                        AppLog.logger.info(
                            "AlarmReceiver_SMS",
                            "Установка просмотрено - 2 - sNumber =$number - body = $body -"
                        )
                        break
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i(
                    "AlarmReceiver_SMS",
                    "Установка просмотрено  ERRORS - 2 -sNumber =$number - body = $body - exp = ${e.message} -"
                )
            }
        }
    }
}
