/*
 * Reads every SMS of one conversation thread from the Telephony provider, newest first, and
 * returns them nested under a single head SmsMessageItem. Before reading, on API 22 and up, it
 * rebuilds three parallel lists of active SIM subscriptions. These let each message's subscription
 * id be turned into a short slot label such as "#1". getThreadMessages is the only entry point,
 * and the slot lists are instance state refilled on each of its calls.
 */
package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact

import android.content.Context
import android.os.Build
import android.provider.Telephony
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.contacts.NewMessageFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SimUtils
import org.jetbrains.anko.toast

class SmsThreadLoader(private val context: Context) {

    /**
     * The three lists are index-aligned: position i in each describes the same subscription, with
     * the default-SIM entry appended last.
     */
    private val slotDisplayNames = ArrayList<CharSequence>()
    private val slotSubscriptionIds = ArrayList<CharSequence>()
    private val slotNames = ArrayList<CharSequence>()

    private fun loadSimSlots() {

        slotDisplayNames.clear()
        slotSubscriptionIds.clear()
        slotNames.clear()
        context?.let {
            if (SimUtils.defaultSim.getActiveSubscriptions(it) != null) {
                val subscriptions = SimUtils.defaultSim.getActiveSubscriptions(it) ?: return
                subscriptions.let {
                    it.forEach { subInfo ->
                        slotNames.add("#${subInfo.simSlotIndex + 1}")
                        slotDisplayNames.add("#${subInfo.simSlotIndex + 1} ${subInfo.carrierName}")
                        slotSubscriptionIds.add(subInfo.subscriptionId.toString())
                    }
                    // The last entry maps the default SIM id to "#99". indexOf returns the first
                    // hit, so a subscription already listed above keeps its own slot label.
                    slotNames.add("#99")
                    slotDisplayNames.add(context.resources.getString(R.string.default_sim))
                    slotSubscriptionIds.add(SimUtils.defaultSim.getDefaultSimId())
                }
            } else {
                // When no subscriptions come back, the lists stay empty and only a toast is shown,
                // so no message gets a slot label.
                context.toast(" NUUUL ")
            }
        }
    }

    fun getThreadMessages(sThreadId: String): List<SmsMessageItem> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            loadSimSlots()
        }

        val sChatResult = arrayListOf<SmsMessageItem>()
        val cr = context?.contentResolver ?: throw NullPointerException()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val c = cr.query(
                Telephony.Sms.CONTENT_URI,
                null,     // Все столбцы
                "thread_id = ?",
                arrayOf(sThreadId),
                "date DESC"
            )
            // c!! throws if the provider returns no cursor. count fixes the loop length, and the
            // moveToNext at the end of each pass keeps the cursor in step with j.
            val totalSMS = c!!.count

            if (c.moveToFirst()) {
                for (j in 0 until totalSMS) {
                    val sms = SmsMessageItem()
                    sms.messageId = c.getString(c.getColumnIndexOrThrow("_id"))
                    sms.address = c.getString(c.getColumnIndexOrThrow("address"))
                    sms.setBodyRaw(c.getString(c.getColumnIndexOrThrow("body")))
                    sms.body = c.getString(c.getColumnIndexOrThrow("body"))
                    sms.setReadText(c.getString(c.getColumnIndex("read")))
                    sms.date =
                        c.getString(c.getColumnIndexOrThrow("date")).toLong()
                    sms.read = (c.getInt(c.getColumnIndex("read")) == 1)
                    sms.type = c.getInt(c.getColumnIndex("type"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        try {
                            sms.subId = c.getInt(c.getColumnIndex("sub_id"))
                            // Subscription ids are compared as strings. A sub id missing from the
                            // list leaves simSlotName at its default "99".
                            val av2 = slotSubscriptionIds.indexOf(sms.subId.toString())

                            AppLog.logger.info(NewMessageFragment.TAG, " - av2 = $av2 - ")
                            if (av2 >= 0) {
                                val av3 = slotNames[av2]

                                AppLog.logger.info(NewMessageFragment.TAG, " - av3 = $av3 - ")
                                sms.simSlotName = av3.toString()
                            }

                        } catch (e: Exception) {
                            // Failures while resolving the slot are reported and do not stop the
                            // loop.
                            e.printStackTrace()
                            ErrorReporter.logException(NewMessageFragment.TAG + ".getSubId", e)
                        }
                    }

                    val folder = c.getString(c.getColumnIndexOrThrow("type"))
                    // The type column is tested as text containing "1": type 1 goes to folder 1,
                    // while other values such as 2 or 5 go to folder 2.
                    if (folder.contains("1")) {
                        sms.setBoxName("inbox")
                        sms.folderType = 1
                    } else {
                        sms.setBoxName("sent")
                        sms.folderType = 2
                        when (sms.type) {
                            2 -> sms.setStatusText("отправлено")
                            3 -> sms.setStatusText("черновик")
                            4 -> sms.setStatusText("исходящее")
                            5 -> sms.setStatusText("сбой")
                            6 -> sms.setStatusText("в очереди")
                            else -> {
                                sms.setStatusText("")
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sms.setCreator(c.getString(c.getColumnIndex("creator")))
                    }
                    sms.setPersonName(c.getString(c.getColumnIndex("person")))
                    sms.threadId = c.getString(c.getColumnIndex("thread_id"))

                    // Первое сообщение добавляется в результат, все сообщения - в его дочерний список
                    if (c.isFirst) {
                        // The result therefore holds at most one item: the newest message, given
                        // the DESC sort. That item also appears in its own children list.
                        sChatResult.add(sms)
                        sChatResult.first().children.add(sms)
                    } else {
                        sChatResult.first().children.add(sms)
                    }
                    c.moveToNext()
                }
            }
            c.close()
        }
        // The list is empty when the thread has no rows or the API level is below 19.
        return sChatResult
    }
}
