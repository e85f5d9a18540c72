/*
 * Shows a call journal as expandable groups: header rows (JournalItem) hold call rows
 * (JournalCallEntry), and the expand and collapse of BaseMultiItemQuickAdapter opens and closes
 * them. A header can enter a send mode. In that mode its pending children go into selectedItems,
 * keyed by phoneNumber. The confirm button then leads through one or two dialogs to sendMassSms,
 * which builds one SmsMessage2 per selected entry and hands it to SmsSender. A swipe on a call row
 * either cancels sending for it or runs handleSwipeAction. That method adds the SMS mode and the
 * messenger mode from PrefHelper and uses the sum to choose among SMS sends, messenger sends,
 * notifications and the pattern picker. convert paints each call row from its simSlot, compared
 * against the EventLogger status constants, and reports selection, close, menu and type changes to
 * journalItemHelper.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogPosition
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SimCallChecker
import com.syvarix.syvarix.utils.SimSettingsHelper
import com.syvarix.syvarix.utils.SimUtils
import com.syvarix.syvarix.utils.SmsSender

import io.reactivex.Observable

import java.util.Locale

import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Binding, swipes and the send paths all share selectedItems, confirmVisible, currentHolder and
 * expandEnabled. A change to one of them shows up in the others at the next rebind.
 */
class JournalAdapter(data: MutableList<MultiItemEntity>, val journalItemHelper: JournalFragment.JournalItemListener) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data), JournalItemListener {
    val popupMenu: PopupMenu? = null
    /**
     * Turns true the first time a row whose sim name is CallLogItem.SIM.OTHER is bound through the
     * older SIM path. Nothing in this class sets it back to false.
     */
    private var hasOtherSim: Boolean = false

    /**
     * Holds the holder most recently passed to convert. The swipe handlers reset the add icon on
     * this view, not on a view looked up by position.
     */
    private var currentHolder: BaseViewHolder? = null

    /**
     * Set to true when a header enters send mode and false when it leaves. convert re-reads it
     * from the confirm button's visibility each time a header is bound.
     */
    private var confirmVisible = true

    /**
     * One-shot switch. The first header bound while this is true is put into send mode
     * automatically, and the flag then drops to false. It is public, so the owner can arm it
     * again.
     */
    var expandEnabled = true

    /**
     * Keyed by the entry's phoneNumber, which is copied into CallLogItem.callId. A second put with
     * the same key replaces the first, so each call id is sent at most once per mass send.
     */
    val selectedItems: MutableMap<String, CallLogItem>? = mutableMapOf<String, CallLogItem>()
    private var swipeLogTag = "In_Black_List"

    companion object {
        /**
         * These two values tell the row kinds apart. addItemType in init ties each one to a
         * layout, and convert switches on them.
         */
        val headerType = 0
        val itemType = 1

        val tag = "Journal_Perf"

        /** Type reported by a group header (JournalItem). */
        fun itemType(): Int = headerType
        /** Type reported by a call row (JournalCallEntry). */
        fun callItemType(): Int = itemType

        // Entry points for the listener classes of this package
        fun updateHeaderFrom(adapter: JournalAdapter, holder: BaseViewHolder, journal: JournalItem, item: JournalItem) = adapter.updateHeaderState(holder, journal, item)
        fun cancelSendItem(adapter: JournalAdapter, context: Context, entry: JournalCallEntry, holder: BaseViewHolder) = adapter.cancelSend(context, entry, holder)
        fun showSimAlertFrom(adapter: JournalAdapter, text: String) = adapter.showSimAlert(text)
        /**
         * Both forwarders end in notifyDataSetChanged, so every visible row is rebound after the
         * call.
         */
        fun addSubItemsFrom(adapter: JournalAdapter, subItems: List<JournalCallEntry>) = adapter.addAllFromSubItems(subItems)
        fun removeSubItemsFrom(adapter: JournalAdapter, subItems: List<JournalCallEntry>) = adapter.removeSubItems(subItems)
        fun showMessengerConfirmFrom(adapter: JournalAdapter, holder: BaseViewHolder, view: View, context: Context) = adapter.showMessengerConfirmDialog(holder, view, context)
        fun showSelectOrNoPatternFrom(adapter: JournalAdapter, holder: BaseViewHolder, view: View, context: Context) = adapter.showSelectOrNoPatternDialog(holder, view, context)
    }

    /**
     * Registers one layout per item type. Binding a row whose type was never registered here would
     * give the library no layout to inflate.
     */
    init {
        addItemType(headerType, R.layout.item_journal_header)
        addItemType(itemType, R.layout.item_journal)
    }


    /**
     * Wraps addAllFromSubItems in start and end log lines under the Journal_Perf tag. Both
     * send-mode entry paths call it.
     */
    private fun checkAndAddSubItems(mtbList: List<JournalCallEntry>) {

        AppLog.logger.info(tag, " - start fCheckAndSetCurrentStatusAndAdd - ")
        val resources = this.mContext.resources
        addAllFromSubItems(mtbList)
        AppLog.logger.info(tag, " - end fCheckAndSetCurrentStatusAndAdd - ")
    }

    /**
     * Every child becomes selected but hidden. Only children whose simSlot equals statusPending
     * are made visible and copied into selectedItems. Example: three children of which one is
     * pending give one new map entry; the other two show the not-added icon. The fields are copied
     * the same way in convert, handleSwipeAction and cancelSendAt: phoneNumber to callId, sender
     * to number, spanSize to type, message to contactName and simName to fromSim. Keep these four
     * copies in step.
     */
    private fun addAllFromSubItems(subItems: List<JournalCallEntry>) {
        AppLog.logger.info(JournalAdapter.tag, " - start fAddAllFromSubItems - ")
        subItems.forEach {
            it.isSelected = true
            it.isVisible = false
            if (it.simSlot == EventLogger.statusPending) {
                it.isVisible = true
                val ci = CallLogItem()
                ci.callId = it.phoneNumber
                ci.number = it.sender
                ci.type = it.spanSize
                ci.contactName = it.message
                ci.fromSim = it.simName
                selectedItems?.put(it.phoneNumber, ci)
            }
        }
        AppLog.logger.info(JournalAdapter.tag, " - notifyDataSetChanged - ")
        // The full rebind lets convert repaint the add icons. convert also puts every selected and
        // visible child into selectedItems again.
        notifyDataSetChanged()
        AppLog.logger.info(JournalAdapter.tag, " - end fAddAllFromSubItems - ")
    }

    /**
     * isSelected stays true, so the rows keep the not-added icon and can be added back one by one
     * with their add button.
     */
    private fun removeSubItems(subItems: List<JournalCallEntry>) {
        subItems.forEach {
            it.isVisible = false
            selectedItems?.remove(it.phoneNumber)
        }
        notifyDataSetChanged()
    }

    /**
     * The holder must be bound to a header. A GONE confirm button means the header is not in send
     * mode, so the click enters send mode; any other visibility makes it leave.
     */
    private fun updateHeaderState(holder: BaseViewHolder, journal: JournalItem, item: JournalItem) {
        val isGoingToExpand = holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility == View.GONE
        // Set before the branches so that a rebind during expand or collapse already paints the
        // new mode.
        journal.isSendMode = isGoingToExpand
        if (isGoingToExpand) {
            val pos = holder.adapterPosition
            // An expanded header is collapsed first and then expanded again below. If the collapse
            // fails, it is reported to Crashlytics and the expand is still attempted.
            if (journal.isExpanded) {
                try {
                    collapse(pos)
                    journalItemHelper.onItemDeselected(pos)
                    confirmVisible = false
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(Exception("Journal collapse bug ${e.message}"))
                }
            }

            try {
                expand(pos)
                journalItemHelper.onItemSelected(pos)
                confirmVisible = true
                holder.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.drawable.ic_action_cancel_send_sms_journal)
                holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setImageResource(R.drawable.ic_action_send_sms_journal)
                holder.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_action_added_send_optom)

                // Runs after expand so that the newly shown children are marked. Only the pending
                // ones join selectedItems.
                checkAndAddSubItems(item.subItems)
                // The alert keeps coming back each time send mode is entered until the user ticks
                // its checkbox.
                if (!PrefHelper.instance.getStateFlag(PrefHelper.Key.SMS_SPAM_ALERT)) {
                    showSpamAlert()
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Journal collapse bug ${e.message}"))
            }
        } else {
            // Leaving send mode collapses the group. Each child is then set to unselected and
            // visible and dropped from selectedItems, so convert shows no add toggle for it.
            val pos = holder.adapterPosition
            try {
                collapse(pos)
                journalItemHelper.onItemDeselected(pos)
                confirmVisible = false
                holder.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.mipmap.ic_app_icon)
                holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_arrow_down)
                item.subItems.forEach {
                    it.isSelected = false
                    it.isVisible = true
                    selectedItems?.remove(it.phoneNumber)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Journal collapse bug ${e.message}"))
            }
        }
        // Runs after both branches. Whenever the confirm button ended up visible, its send image
        // is set again.
        if (holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility == View.VISIBLE) {
            holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setImageResource(R.drawable.ic_action_send_sms_journal)
        }
    }

    /**
     * The swiped position must hold a JournalCallEntry. A header makes the cast throw, which is caught
     * and reported, and the pattern lookup still runs.
     */
    private fun sendSmsForPosition(callItem: CallLogItem, position: Int) {
        // Without SEND_SMS permission nothing changes and only the long permission toast appears.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The row leaves the selection at once, before the template lookup, and the
                // listener is asked to change its type. This happens even when no SMS goes out
                // later.
                val journalItem = data.get(position) as JournalCallEntry

                journalItem.isVisible = false
                selectedItems?.remove(journalItem.phoneNumber)
                currentHolder?.itemView?.findViewById<ImageButton>(R.id.imgbtnAddSendList)?.setImageResource(R.drawable.ic_action_not_added_send_optom)
                journalItemHelper.onChangeTypeRequested(position)
            } catch (e: java.lang.Exception) {
                ErrorReporter.logError("JournalAdapter_send_CHECK", e)
            }
            // If checkTemplateAndNotify returns false, nothing is emitted and the consumer never
            // runs. Otherwise CallPatternMapper turns the call into a pattern on a computation
            // thread, and the result is handled on the main thread.
            Observable.just("")
                    .filter {
                        PatternUtil.instance.checkTemplateAndNotify(CallLogPosition(callItem, PatternUtil.PatternType.smsType), mContext)
                    }.flatMap(CallPatternMapper(callItem))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        if (it != null) {
                            // A null contact text raises the premium notification and sends
                            // nothing. Otherwise the contact text is appended to the pattern text:
                            // for example "Hi" plus " ok" becomes "Hi ok".
                            val cappendix = ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.smsType)
                            if (cappendix == null) {
                                NotificationUtil(mContext).createAppPremiumNotification(PatternUtil.PatternType.smsType)
                            } else {
                                val appendix = cappendix
                                val text = it.text + appendix
                                // The SMS fields are filled the same way in every builder in this
                                // class: tag from number, title from contactName, locale from
                                // callId, extra2 from fromSim and category from the text.
                                val message = SmsMessage2()
                                message.tag = callItem.number
                                message.title = callItem.contactName
                                message.locale = callItem.callId
                                message.extra2 = callItem.fromSim
                                message.category = text
                                // The emptiness test looks at the pattern text, not at category.
                                // An empty template is refused even when the contact text is not
                                // empty. The toast is chosen by call type: 1, 2, CallLogItem.code,
                                // and one shared text for every other value.
                                if (it.text.isNullOrEmpty()) {
                                    val toasText = if (callItem.type == 1) mContext.getString(R.string.error_send_template_incoming_ot) else
                                        if (callItem.type == 2) mContext.getString(R.string.error_send_template_outgoing_ot) else
                                            if (callItem.type == CallLogItem.code) mContext.getString(R.string.error_send_template_outgoing_answ_ot) else mContext.getString(R.string.error_send_template_missed_ot)
                                    mContext.toast(toasText)
                                } else {
                                    val patternText = it.text!!.lowercase()
                                    var isAdSign = false
                                    // The message counts as carrying the ad sign when category
                                    // ends with the base config's advertisement text, ignoring
                                    // case. Example: the ad text "abc" matches a category that
                                    // ends in "ABC". Without an advertisement text, isAdSign stays
                                    // false.
                                    PrefHelper.instance.getBaseConfig()?.advertisement?.text?.lowercase()?.let { adText ->
                                        isAdSign = message.category!!.endsWith(adText, true)
                                    }
                                    val adSignText = mContext.applicationContext.getString(R.string.event_message_with_ad_sign_sended)
                                    // The event is logged as statusAdded before the send is
                                    // started. The ad-sign note goes with it only when the ad text
                                    // matched.
                                    EventLogger.instance.logEvent(message.locale, EventLogger.statusAdded, if (isAdSign) adSignText else null)
                                    if (isAdSign) {
                                        mContext.toast(mContext.applicationContext.getString(R.string.event_message_with_ad_sign_sended))
                                    }
                                    // When the send reports back, the row at the same position is
                                    // read again. It is marked statusAdded, and its info text is
                                    // set to the swapped string.
                                    SmsSender(mContext).sendSms(message).subscribe(Consumer {
                                        val sentItem = data.get(position) as JournalCallEntry
                                        sentItem.simSlot = EventLogger.statusAdded
                                        sentItem.contactName = mContext.applicationContext.getString(R.string.journal_when_swapped)
                                        AppLog.logger.info("SmsUtil", "Sms for " + it.number + " sent")
                                        mContext.toast(R.string.fragment_messages_journal_delivered)
                                        AnalyticsTracker(mContext).trackLicenseEvent(ConfigUtil.instance.getConfig())
                                    }, Consumer { it.printStackTrace() })
                                }
                            }
                        } else {
                            // The mapper yielded no pattern, so the same type-based toast as for
                            // an empty template is shown.
                            val toasText = if (callItem.type == 1) mContext.getString(R.string.error_send_template_incoming_ot) else
                                if (callItem.type == 2) mContext.getString(R.string.error_send_template_outgoing_ot) else
                                    if (callItem.type == CallLogItem.code) mContext.getString(R.string.error_send_template_outgoing_answ_ot) else mContext.getString(R.string.error_send_template_missed_ot)
                            mContext.toast(toasText)
                        }
                    }, Consumer { it.printStackTrace() })
        } else {
            mContext.longToast(mContext.getString(R.string.toast_permisson_need_sms))
        }
    }

    /**
     * mContext must be a MainActivity, because the cast throws otherwise. The preference is
     * written only when the checkbox is ticked, so closing with it unticked keeps the alert
     * active.
     */
    private fun showSpamAlert() {
        val inflater = (mContext as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.tv_message).setText(R.string.sms_mass_send_alert_description)
        val mp = AlertDialogBuilder(mContext)
        mp.customView(dialogView)
        mp.positiveButton(R.string.ok) {
            if (dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked) {
                PrefHelper.instance.setBooleanValue(PrefHelper.Key.SMS_SPAM_ALERT, dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked)
            }
        }
        mp.show()
    }

    private fun cancelSend(context: Context, journalItem: JournalCallEntry, holder: BaseViewHolder) {
        // Cancelling from a row only opens the journal menu through the listener, passing the
        // entry and its current adapter position.
        journalItemHelper.onShowJournalMenu(journalItem, holder.adapterPosition)
    }

    /**
     * With any active subscription, the work goes to sendMassSmsWithoutPremium, which skips the
     * daily counting and the contact-text check. An empty pattern means each selected entry gets
     * its own template by call type; otherwise every entry gets the given pattern.
     */
    private fun sendMassSms(holder: BaseViewHolder?, context: Context, pattern: String = "") {
        val isHasActive = ConfigUtil.instance.getConfig()?.hasAnyActiveSubscription() ?: false

        if (isHasActive) {
            sendMassSmsWithoutPremium(holder, context, pattern)
            AppLog.logger.info("JournalAdapterMass", "Премиум вкл")
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                // Today's count is today's new push messages plus today's pending new ones. When
                // the config is missing, the daily allowance defaults to 5.
                var countSmsFromIntegraSend = MessagesUtil.instance.countTodayNewPushMessages()
                countSmsFromIntegraSend += MessagesUtil.instance.countTodayPendingNew()

                val countSmsInDay = ConfigUtil.instance.getConfig()?.smsInDay ?: 5

                AppLog.logger.info("JournalAdapterMass", " count sms from integra = $countSmsFromIntegraSend" + "count sms in day = $countSmsInDay" + "Premium = $isHasActive")
                val appendix = ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.smsType)
                // Without a contact text, nothing is sent and the premium notification is raised
                // instead.
                if (appendix != null) {
                    var countSmsMassSent = 0
                    selectedItems?.forEach {
                        val message = SmsMessage2()
                        message.tag = it.value.number
                        message.title = it.value.contactName
                        message.locale = it.value.callId
                        message.extra2 = it.value.fromSim
                        if (pattern.equals("")) {
                            message.category = getMessagePattern(it.value)
                        } else {
                            message.category = pattern
                        }

                        // Over the daily limit only when no contact text is configured
                        if ((countSmsFromIntegraSend < countSmsInDay) || ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.smsType) != null) {
                            // An entry whose template is empty is skipped with a type-based toast
                            // and is not counted. Example: three selected entries, one with no
                            // template, give two sends, a stored mass count raised by two, and a
                            // toast showing 2.
                            if (message.category.equals("")) {
                                val toasText = if (it.value.type == 1) context.getString(R.string.error_send_template_incoming_ot) else
                                    if (it.value.type == 2) context.getString(R.string.error_send_template_outgoing_ot) else
                                        if (it.value.type == CallLogItem.code) context.getString(R.string.error_send_template_outgoing_answ_ot) else context.getString(R.string.error_send_template_missed_ot)
                                context.toast(toasText)
                            } else {
                                // Both counters grow when a send is started, not when it
                                // completes. SmsSender's result is only logged, so a failed send
                                // is still counted.
                                countSmsMassSent++
                                countSmsFromIntegraSend++
                                SmsSender(context).sendSms(message).subscribe(
                                        Consumer {
                                            AppLog.logger.info("SmsUtil", "Sms for " + it.number + " sent")
                                        }, Consumer { it.printStackTrace() })

                                AppLog.logger.info("JournalAdapterMass", "Смс отправлена на - " + it.value.number)
                            }
                        }
                    }
                    // The follow-up only runs when at least one send was started. The holder must
                    // then be non-null; the !! stands outside the try, so a null holder throws
                    // here.
                    if (countSmsMassSent > 0) {
                        // The stored mass-send count is read as a number, increased and written
                        // back as a string.
                        PrefHelper.instance.setMassSendCount((PrefHelper.instance.getMassSendCount() + countSmsMassSent).toString())
                        val msg = context.resources.getString(R.string.sms_mass_send_count_sending_info, countSmsMassSent)
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        val pos = holder!!.adapterPosition
                        // The header is closed and the listener is told both deselect and close.
                        // The selection is cleared, so the next send mode starts from an empty
                        // map.
                        try {
                            collapse(pos)
                            journalItemHelper.onItemDeselected(pos)
                            journalItemHelper.onClose()
                            confirmVisible = false
                            selectedItems?.clear()
                            holder.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.mipmap.ic_app_icon)
                            holder.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.GONE
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(Exception("Journal collapse bug ${e.message}"))
                        }
                    }
                } else {
                    NotificationUtil(context).createAppPremiumNotification(PatternUtil.PatternType.smsType)
                }
            } else {
                context.longToast(R.string.toast_permisson_need_sms)
            }
        }
    }

    /**
     * Unlike sendMassSms, this path checks no daily count and no contact text. It sends every
     * selected entry that has a non-empty category and tracks a license event for each send that
     * reports success.
     */
    private fun sendMassSmsWithoutPremium(helper: BaseViewHolder?, context: Context, pattern: String) {
        var countSmsMassSent = 0
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            selectedItems?.forEach {

                val message = SmsMessage2()
                message.tag = it.value.number
                message.title = it.value.contactName
                message.locale = it.value.callId
                message.extra2 = it.value.fromSim
                if (pattern.equals("")) {
                    message.category = getMessagePattern(it.value)
                } else {
                    message.category = pattern
                }

                if (message.category.equals("")) {
                    val toasText = if (it.value.type == 1) context.getString(R.string.error_send_template_incoming_ot) else
                        if (it.value.type == 2) context.getString(R.string.error_send_template_outgoing_ot) else
                            if (it.value.type == CallLogItem.code) context.getString(R.string.error_send_template_outgoing_answ_ot) else context.getString(R.string.error_send_template_missed_ot)
                    context.toast(toasText)
                } else {
                    countSmsMassSent++
                    SmsSender(context).sendSms(message).subscribe(
                            Consumer {
                                AppLog.logger.info("SMS util from Journal", "Sms for " + it.number + " sent")
                                AnalyticsTracker(context).trackLicenseEvent(ConfigUtil.instance.getConfig())
                            }, Consumer { it.printStackTrace() })

                    AppLog.logger.info("JournalAdapter", "Смс отправлена на - " + it.value.number)
                }

            }
            // The header is closed the same way as in sendMassSms. The !! on helper again sits
            // outside the try.
            if (countSmsMassSent > 0) {
                PrefHelper.instance.setMassSendCount((PrefHelper.instance.getMassSendCount() + countSmsMassSent).toString())
                val msg = context.resources.getString(R.string.sms_mass_send_count_sending_info, countSmsMassSent)
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                val pos = helper!!.adapterPosition
                try {
                    collapse(pos)
                    journalItemHelper.onItemDeselected(pos)
                    journalItemHelper.onClose()
                    confirmVisible = false
                    selectedItems?.clear()
                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.mipmap.ic_app_icon)
                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.GONE
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(Exception("Journal collapse bug ${e.message}"))
                }
            }
        } else {
            context.longToast(R.string.toast_permisson_need_sms)
        }
    }

    /**
     * text is read right after subscribe returns. It holds the template only if loadPattern emits
     * during subscribe. An error, a null pattern or a later emission leaves it empty, and the
     * senders treat that as a missing template.
     */
    private fun getMessagePattern(journ: CallLogItem) :String {
        var text :String = ""
        PatternUtil.instance.loadPattern(journ.type, PatternUtil.PatternType.smsType).subscribe(
                Consumer {
                    text = it?.text ?: ""
                }, Consumer { it.printStackTrace() })
        return text
    }

    /**
     * mContext must be a MainActivity. The message shows the number of selected entries.
     */
    private fun showMessengerConfirmDialog(holder: BaseViewHolder, view: View, context: Context) {
        val inflater = (mContext as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.tv_message).text = context.resources.getString(R.string.sms_mass_send_count_confirm, selectedItems?.size)
        val mp = AlertDialogBuilder(mContext)
        mp.customView(dialogView)
        mp.positiveButton(R.string.accept) {
            // Ticking the box stores SMS_SPAM_ALERT_CONFIRM_SEND. After that, the confirm button
            // in convert goes straight to the pattern question and skips this dialog.
            if (dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked) {
                PrefHelper.instance.setBooleanValue(PrefHelper.Key.SMS_SPAM_ALERT_CONFIRM_SEND, dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked)
            }
            showSelectOrNoPatternDialog(holder, view, context)
        }
        mp.negativeButton(R.string.cancel) {
        }
        mp.cancellable(true)
        mp.show()
    }

    /**
     * The layout is shared with the other alerts, so its checkbox is hidden here. Positive hands
     * the mass send to the listener to pick a pattern. Negative sends at once with each entry's
     * own template.
     */
    private fun showSelectOrNoPatternDialog(holder: BaseViewHolder, view: View, context: Context) {
        val inflater = (mContext as MainActivity).layoutInflater
        val dialogView = inflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.tv_title_select_or_no_pattern).text = context.resources.getString(R.string.mass_send_select_or_no_patterns_title)
        dialogView.findViewById<TextView>(R.id.tv_message).text = context.resources.getString(R.string.mass_send_select_or_no_patterns)
        dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).visibility = View.GONE
        val mp = AlertDialogBuilder(mContext)
        mp.customView(dialogView)
        mp.positiveButton(R.string.mass_send_select_patterns) {
            journalItemHelper.onMassSendRequested()
            AnalyticsTracker(context).trackEvent(AnalyticsTracker.clicksCategory, AnalyticsTracker.userClickMassSendSmsSelectPattern)
        }
        mp.negativeButton(R.string.mass_send_no_select_patterns) {
            AnalyticsTracker(context).trackEvent(AnalyticsTracker.clicksCategory, AnalyticsTracker.userClickMassSendSmsSelectAuto)
            sendMassSms(holder, context)
        }
        mp.cancellable(true)
        mp.show()
    }

    /**
     * Plain message dialog with a single OK button that dismisses it.
     */
    private fun showSimAlert(sText: String) {
        val mp = AlertDialogBuilder(mContext)
        mp.message(sText)
        mp.positiveButton(R.string.ok) {
            mp.dismiss()
        }
        mp.show()
    }

    /**
     * The template is checked for the messenger type. No scheduler is set, so the lookup runs on
     * the calling thread. Nothing is sent: a messenger notification is built, with spanSize as its
     * extra argument.
     */
    private fun sendAlertForItem(callItem: CallLogItem, journalItem: JournalCallEntry) {

        Observable.just("")
                .filter {
                    PatternUtil.instance.checkTemplateAndNotify(CallLogPosition(callItem, PatternUtil.PatternType.whatsAppType), mContext)
                }.flatMap(CallPatternMapper2(callItem))
                .subscribe(Consumer {
                    if (it != null) {
                        val message = SmsMessage2()
                        message.tag = callItem.number
                        message.title = callItem.contactName
                        message.locale = callItem.callId
                        message.category = it.text
                        message.extra2 = callItem.fromSim
                        NotificationUtil(mContext).createMessengerNotification(message, journalItem.spanSize)
                    }
                }, Consumer { it.printStackTrace() })
    }

    /**
     * Same flow as sendAlertForItem, but for the SMS template type through CallPatternMapper. It
     * raises a message notification instead of a messenger one.
     */
    private fun sendNotificationForItem(callItem: CallLogItem, journalItem: JournalCallEntry) {

        Observable.just("")
                .filter {
                    PatternUtil.instance.checkTemplateAndNotify(CallLogPosition(callItem, PatternUtil.PatternType.smsType), mContext)
                }.flatMap(CallPatternMapper(callItem))
                .subscribe(Consumer {
                    if (it != null) {
                        val message = SmsMessage2()
                        message.tag = callItem.number
                        message.title = callItem.contactName
                        message.locale = callItem.callId
                        message.category = it.text
                        message.extra2 = callItem.fromSim
                        NotificationUtil(mContext).createMessageNotification(message, null, journalItem.spanSize)
                    }
                }, Consumer { it.printStackTrace() })
    }

    /**
     * Builds a messenger message with the pattern's file location, file name, media file list and
     * alternate JSON, marked as neither delivered nor archived. It is sent through
     * sendViaMessenger, which picks the app from the default-messenger preference. A null contact
     * text gives the premium notification and a toast instead.
     */
    private fun sendSmsForItem(callItem: CallLogItem, journalItem: JournalCallEntry) {

        Observable.just("")
                .filter {
                    PatternUtil.instance.checkTemplateAndNotify(CallLogPosition(callItem, PatternUtil.PatternType.whatsAppType), mContext)
                }.flatMap(CallPatternMapper2(callItem))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it != null) {
                        val cappendix = ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.whatsAppType)
                        if (cappendix == null) {
                            NotificationUtil(mContext).createAppPremiumNotification(PatternUtil.PatternType.whatsAppType)
                            mContext.toast(R.string.prefs_send_to_messenger_isNotPremium_head)
                        } else {
                            val message = SmsMessage2()
                            message.tag = callItem.number
                            message.title = callItem.contactName
                            message.locale = callItem.callId
                            message.category = it.text + cappendix
                            message.subject = it.fileLocation
                            message.pendingText = it.fileName
                            message.mdFiles = it.getMdFileList()
                            message.jsonMdFile = it.getJsonArrayMdFile()
                            message.delivered = false
                            message.archived = false
                            message.enabled = it.fileSeparate
                            message.muted = it.needSendVCard
                            message.contactName = it.altJson
                            message.simIndex = MessagesUtil.MessageType.journal
                            sendViaMessenger(mContext, message)
                        }
                    }
                }, Consumer { it.printStackTrace() })
    }

    /**
     * Same message build as sendSmsForItem, but marked delivered and archived, with subId taken
     * from the pattern type. It is sent directly as plain, so the default-messenger choice and its
     * lastError marker are not applied.
     */
    private fun sendMessengerForItem(callItem: CallLogItem, journalItem: JournalCallEntry) {
        Observable.just("")
                .filter {
                    PatternUtil.instance.checkTemplateAndNotify(CallLogPosition(callItem, PatternUtil.PatternType.whatsAppType), mContext)
                }.flatMap(CallPatternMapper2(callItem))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    if (it != null) {
                        val cappendix = ConfigUtil.instance.getConfig()?.getContactText(PatternUtil.PatternType.whatsAppType)
                        if (cappendix == null) {
                            NotificationUtil(mContext).createAppPremiumNotification(PatternUtil.PatternType.whatsAppType)
                            mContext.toast(R.string.prefs_send_to_messenger_isNotPremium_head)
                        } else {
                            val message = SmsMessage2()
                            message.tag = callItem.number
                            message.title = callItem.contactName
                            message.locale = callItem.callId
                            message.category = it.text + cappendix
                            message.subject = it.fileLocation
                            message.pendingText = it.fileName
                            message.mdFiles = it.getMdFileList()
                            message.jsonMdFile = it.getJsonArrayMdFile()
                            message.delivered = true
                            message.archived = true
                            message.enabled = it.fileSeparate
                            message.muted = it.needSendVCard
                            message.contactName = it.altJson
                            message.subId = it.type
                            message.simIndex = MessagesUtil.MessageType.journal
                            SendMessengerUtils(mContext).sendByMessageType(message, SendMessengerUtils.typePlain)
                        }
                    }
                }, Consumer { it.printStackTrace() })
    }

    /**
     * Only the preference value "1" selects whatsApp; any other value, null included, selects
     * viber. The context must be non-null, because of the !!.
     */
    private fun sendViaMessenger(context: Context?, message: SmsMessage2) {
        val defMessenger = PrefHelper.instance.getDefMessenger()
        val smsSndr: String = if (defMessenger == "1") {
            "whatsApp"
        } else {
            "viber"
        }
        if (smsSndr == "whatsApp") {
            SendMessengerUtils(context!!).sendByMessageType(message, SendMessengerUtils.typePlain)
        } else if (smsSndr == "viber") {
            // On the viber path, the package constant travels to SendMessengerUtils in lastError.
            message.lastError = SendMessengerUtils.viberPackage
            SendMessengerUtils(context!!).sendByMessageType(message, SendMessengerUtils.typePlain)
        }
    }

    /**
     * journalItem must be non-null. NEW_TASK is needed because an activity started from a context
     * that is not an Activity needs a new task.
     */
    private fun openSelectPattern(context: Context, journalItem: JournalCallEntry?, type: Int = PatternUtil.PatternType.smsType, subType: Int? = null) {
        val intent = Intent(context, SelectPatternActivity::class.java)
        intent.putExtra(SelectPatternActivity.nameKey, journalItem!!.message)
        intent.putExtra(SelectPatternActivity.numberKey, journalItem.sender)
        intent.putExtra(SelectPatternActivity.typeKey, journalItem.spanSize)
        intent.putExtra(SelectPatternActivity.calIdKey, journalItem.phoneNumber)
        intent.putExtra(SelectPatternActivity.fromSimKey, journalItem.simName)
        intent.putExtra(SelectPatternActivity.categoryKey, type)
        intent.putExtra(SelectPatternActivity.subCategoryKey, subType)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * The position must hold a JournalCallEntry, or the cast throws before any action runs.
     */
    private fun handleSwipeAction(position: Int) {
        val journalItem = data.get(position) as JournalCallEntry
        val callItem = CallLogItem()
        callItem.callId = journalItem.phoneNumber
        callItem.number = journalItem.sender
        callItem.type = journalItem.spanSize
        callItem.contactName = journalItem.message
        callItem.fromSim = journalItem.simName
        callItem.timestamp = journalItem.timestamp
        callItem.isContact = journalItem.isOutgoing
        var mode = PrefHelper.instance.getSmsSendMode()
        // SMS modes 6, 1 and 3 all become 10, and messenger modes 6 and 3 become 9. Example: SMS 3
        // and messenger 6 give 10 + 9 = 19. SMS 2 with messenger 3 gives 2 + 9 = 11, the same as
        // 10 + 1, so different pairs can land in one branch.
        mode = if ((mode == 6) or (mode == 1) or (mode == 3)) {
            10
        } else {
            mode
        }

        var modeMess = PrefHelper.instance.getSendToMessengerInt()
        modeMess = if ((modeMess == 6) or (modeMess == 3)) {
            9
        } else {
            modeMess
        }

        // The SMS mode and the messenger mode together select the swipe action
        mode = mode + modeMess

        // A sum not listed below runs no action; only the dismiss log line is written.
        when (mode) {
            11 -> {
                // Sends the SMS for the swiped row only.
                sendSmsForPosition(callItem, position)
            }
            15 -> {
                // Sends the SMS and, within the call limit, also opens the messenger pattern
                // picker. Over the limit, the billing notification built from the two limit
                // strings and the license count is shown instead, as in every other over-limit
                // branch.
                sendSmsForPosition(callItem, position)
                if (SendLimitChecker.isWithinCallLimit) {
                    openSelectPattern(mContext, journalItem, PatternUtil.PatternType.whatsAppType)
                } else {
                    NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                }
            }
            10 -> {
                // Only the messenger pattern picker, or the billing notification when over the
                // limit.
                if (SendLimitChecker.isWithinCallLimit) {
                    openSelectPattern(mContext, journalItem, PatternUtil.PatternType.whatsAppType)
                } else {
                    NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                }
            }
            13 -> {
                val sendLimitChecker = SendLimitChecker

                // When messenger fallback is on, only the direct messenger send runs. Otherwise,
                // with priority notifications the SMS picker opens together with a messenger
                // notification; without them, a messenger send within the limit is followed by an
                // SMS notification in every case.
                if (sendLimitChecker.isMessengerFallbackEnabled) {
                    sendMessengerForItem(callItem, journalItem)
                } else {
                    if (PrefHelper.instance.isPriorityNotification()) {
                        openSelectPattern(mContext, journalItem, PatternUtil.PatternType.smsType)
                        if (sendLimitChecker.isWithinCallLimit) {
                            sendAlertForItem(callItem, journalItem)
                        } else {
                            NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                        }
                    } else {
                        if (sendLimitChecker.isWithinCallLimit) {
                            sendSmsForItem(callItem, journalItem)
                        } else {
                            NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                        }
                        sendNotificationForItem(callItem, journalItem)
                    }
                }
            }
            14 -> {
                val sendLimitChecker = SendLimitChecker

                // Fallback decides between a direct messenger send and a messenger send that
                // depends on the limit.
                if (sendLimitChecker.isMessengerFallbackEnabled) {
                    sendMessengerForItem(callItem, journalItem)
                } else {
                    if (sendLimitChecker.isWithinCallLimit) {
                        sendSmsForItem(callItem, journalItem)
                    } else {
                        NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                    }
                }
            }
            9 -> {

                // Priority notifications open the SMS picker and raise a messenger notification
                // within the limit. Otherwise an SMS notification is raised, and the messenger
                // picker opens within the limit.
                if (PrefHelper.instance.isPriorityNotification()) {
                    openSelectPattern(mContext, journalItem, PatternUtil.PatternType.smsType)
                    if (SendLimitChecker.isWithinCallLimit) {
                        sendAlertForItem(callItem, journalItem)
                    } else {
                        NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                    }
                } else {
                    sendNotificationForItem(callItem, journalItem)
                    if (SendLimitChecker.isWithinCallLimit) {
                        openSelectPattern(mContext, journalItem, PatternUtil.PatternType.whatsAppType)
                    } else {
                        NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                    }
                }
            }
            5 -> {
                // Opens only the SMS pattern picker.
                openSelectPattern(mContext, journalItem, PatternUtil.PatternType.smsType)
            }
            19 -> {
                val sendLimitChecker = SendLimitChecker
                if (sendLimitChecker.isMessengerFallbackEnabled) {
                    sendMessengerForItem(callItem, journalItem)
                } else {
                    // Without fallback, the SMS goes out first; a messenger send follows within
                    // the limit.
                    sendSmsForPosition(callItem, position)
                    if (sendLimitChecker.isWithinCallLimit) {
                        sendSmsForItem(callItem, journalItem)
                    } else {
                        NotificationUtil(mContext).createNotiTargetBillint(mContext.getString(R.string.need_bplusormaximum) + "\n" + mContext.getString(R.string.limit_send_message_to_messanger), mContext.getString(R.string.count_license_has_buy_premium, AdditionalWorkUtil.licenseCount), true)
                    }
                }
            }
        }
        AppLog.logger.info("SwipeGestureRec", " - onItemDismiss - ")
    }

    /**
     * The position must hold a call row. With the default empty info, convert hides the info line.
     * Only this row is rebound; the header counter is updated separately through
     * updateHeaderCounter.
     */
    fun updateItemStatus(position: Int, status: Int = EventLogger.statusAdded, info: String = "") {
        val statusItem = getItem(position) as JournalCallEntry
        statusItem.simSlot = status
        val infoItem = getItem(position) as JournalCallEntry
        infoItem.contactName = info
        notifyItemChanged(position)
    }

    override fun onItemSwiped(position: Int, lr: Boolean) {
        AppLog.logger.info(swipeLogTag, "- swipedItemsPos -  position = $position - lr - $lr")
        // lr true cancels sending for the row; false runs the mode-based action.
        if (lr) {
            cancelSendAt(position)
        } else {
            handleSwipeAction(position)
        }
        // A full rebind, because both paths can change the selection and the icons of rows other
        // than the swiped one.
        notifyDataSetChanged()
        AppLog.logger.info("Test_perfomance", " - swipedItemsPos - createDefaultNotification - CallLogUtil - getCallsCount - ")
        // The default notification is rebuilt after every swipe, whichever path ran.
        NotificationUtil(mContext).createDefaultNotification(false)
    }

    override fun convert(helper: BaseViewHolder?, item: MultiItemEntity?) {
        AppLog.logger.info(tag, " - start convert - ")
        // Nothing is bound for a null holder. Each bind stores its holder as currentHolder, which
        // the swipe paths use later.
        if (helper != null && helper.itemView != null) {
            currentHolder = helper
            val context = helper.itemView.context
            val resources = context.resources
            when (item?.itemType) {
                headerType -> {
                    AppLog.logger.info(tag, " - Start convert LEVEL_0 - ")
                    // Picks up the confirm button's visibility as it is on this view before the
                    // row is repainted.
                    confirmVisible = helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility == View.VISIBLE
                    val journal = item as JournalItem
                    val title = journal.title
                    helper.itemView.findViewById<TextView>(R.id.header).text = title

                    val counter = journal.counter

                    // counter.first chooses the color: statusPending gives orange, statusAdded
                    // gives the delivered color, and anything else gives black. counter.second is
                    // the text shown.
                    helper.itemView.findViewById<TextView>(R.id.counter).setTextColor(ContextCompat.getColor(context, when (counter.first) {
                        EventLogger.statusPending -> {
                            R.color.colorOrange
                        }
                        EventLogger.statusAdded -> {
                            R.color.m_delivered
                        }
                        else -> {
                            R.color.colorBlack
                        }
                    }))
                    helper.itemView.findViewById<TextView>(R.id.counter).text = counter.second

                    if (journal.isExpanded) {
                        helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_arrow_up)
                    } else {
                        helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_arrow_down)
                    }

                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).background = null
                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).background = null

                    // The touch panel only expands or collapses the group; send mode is left as it
                    // is.
                    helper.itemView.findViewById<LinearLayout>(R.id.ll_touch_panel).setOnClickListener {
                        val pos = helper.adapterPosition
                        if (journal.isExpanded) {
                            collapse(pos)
                        } else {
                            expand(pos)
                        }
                    }

                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setOnClickListener {
                        updateHeaderState(helper, journal, item)
                    }

                    if (helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility == View.VISIBLE) {
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setImageResource(R.drawable.ic_action_send_sms_journal)
                    }

                    // Runs only for the first header bound while expandEnabled is true, and unlike
                    // updateHeaderState it does not call expand. Adding the children is posted to
                    // the view, so that notifyDataSetChanged is not called while this bind is
                    // still running.
                    if (expandEnabled) {
                        expandEnabled = false
                        journal.isSendMode = true

                        val pos = helper.adapterPosition

                        try {
                            journalItemHelper.onItemSelected(pos)
                            confirmVisible = true
                            helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.drawable.ic_action_cancel_send_sms_journal)
                            helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.VISIBLE
                            helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setImageResource(R.drawable.ic_action_send_sms_journal)

                            helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_action_added_send_optom)
                            helper.itemView.post { checkAndAddSubItems(journal.subItems) }
                            if (!PrefHelper.instance.getStateFlag(PrefHelper.Key.SMS_SPAM_ALERT)) {
                                showSpamAlert()
                            }
                        } catch (e: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(Exception("Journal expand bug ${e.message}"))
                        }
                    }

                    // Once the confirm preference is set, the count dialog is skipped.
                    helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setOnClickListener(
                            View.OnClickListener { view ->
                                if (PrefHelper.instance.getStateFlag(PrefHelper.Key.SMS_SPAM_ALERT_CONFIRM_SEND)) {
                                    showSelectOrNoPatternDialog(helper, view, context)
                                } else {
                                    showMessengerConfirmDialog(helper, view, context)
                                }
                            }
                    )

                    // This painting from isSendMode comes last, so it overrides the expander and
                    // button images set earlier in this bind.
                    if (!journal.isSendMode) {
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.mipmap.ic_app_icon)
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.GONE
                        helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(if (journal.isExpanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
                    } else {
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_sms_journal).setImageResource(R.drawable.ic_action_cancel_send_sms_journal)
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).visibility = View.VISIBLE
                        helper.itemView.findViewById<ImageButton>(R.id.btn_send_confirm_sms_journal).setImageResource(R.drawable.ic_action_send_sms_journal)
                        // In send mode, the expander image shows whether the whole group is added
                        // to the send list.
                        if (journal.isVisible) {
                            helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_action_added_send_optom)
                        } else {
                            helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setImageResource(R.drawable.ic_action_not_added_send_optom)
                        }
                    }

                    // In send mode, the expander adds or removes the whole group, and adding again
                    // marks only the pending children. Outside send mode it expands and collapses.
                    helper.itemView.findViewById<ImageView>(R.id.iv_journal_expander).setOnClickListener {
                        if (journal.isSendMode) {
                            if (journal.isVisible) {
                                journal.isVisible = false
                                removeSubItems(journal.subItems)
                            } else {
                                journal.isVisible = true
                                addAllFromSubItems(journal.subItems)
                            }
                        } else {
                            val pos = helper.adapterPosition
                            if (journal.isExpanded) {
                                collapse(pos)
                            } else {
                                expand(pos)
                            }
                        }
                    }
                    AppLog.logger.info(tag, " - End convert LEVEL_0 - ")
                }
                itemType -> {
                    AppLog.logger.info(tag, " - Start convert LEVEL_1 - ")
                    // The row's item type is 1, so the cast to JournalCallEntry is expected to
                    // hold.
                    val entry = item as JournalCallEntry

                    AppLog.logger.info(" ---! Journal adapter --- ", "--------bSendOptom =  ------" + entry.isSelected) //Отметка о добавлении

                    AppLog.logger.info(" ---! Journal adapter --- ", "--------bSendOptomInList =  ------" + entry.isVisible) //Видно?

                    // bb becomes true only on the older SIM path with more than one active SIM,
                    // when the row's SIM is neither active nor the SIM set for calls. In other
                    // words, bb = !(bSimActive || bSendOptom): false and false give true.
                    var bb = false
                    // The SIM badge is only handled on API 22 and later; on older versions it is
                    // left as the layout has it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // The newer method colors by the SIM enum name: FIRST is blue, SECOND is
                        // green and any other name is red. This path sets no click listener and
                        // leaves bb false.
                        if (PrefHelper.instance.isSimIdentifierNewMethod()) {
                            if (SimUtils.getActiveSimCount(context) > 1) {
                                val simname = entry.simName
                                var simDrawable = 0
                                helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.let {
                                    when (entry.simName) {
                                        CallLogItem.SIM.FIRST.name -> {
                                            simDrawable = R.drawable.sim_blue
                                        }
                                        CallLogItem.SIM.SECOND.name -> {
                                            simDrawable = R.drawable.sim_green
                                        }
                                        else -> {
                                            simDrawable = R.drawable.sim_red
                                        }
                                    }
                                    it.setImageResource(simDrawable)
                                }
                                helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.visibility = View.VISIBLE
                                helper.itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.VISIBLE
                                helper.itemView.findViewById<TextView>(R.id.journal_item_sim).text = SimCallChecker.getSimLabel(simname)
                            } else {
                                helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.visibility = View.GONE
                                helper.itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.GONE
                            }
                        } else if (SimUtils.getActiveSimCount(helper.itemView.context) > 1) {
                            val simname = entry.simName

                            // Turned on once and never turned off here.
                            if (simname == CallLogItem.SIM.OTHER.name && !hasOtherSim) {
                                hasOtherSim = !hasOtherSim
                            }
                            var simDrawable = 0

                            // The older method matches the row against the first and second SIM
                            // types from SimSettingsHelper. isInverseIcon swaps blue and green,
                            // and any other SIM is red.
                            helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.let {
                                when (entry.simName) {
                                    SimSettingsHelper.getFirstSimType() -> {
                                        simDrawable = if (!PrefHelper.instance.isInverseIcon()) {
                                            R.drawable.sim_blue
                                        } else {
                                            R.drawable.sim_green
                                        }
                                    }
                                    SimSettingsHelper.getSecondSimType()  -> {
                                        simDrawable = if (PrefHelper.instance.isInverseIcon()) {
                                            R.drawable.sim_blue
                                        } else {
                                            R.drawable.sim_green
                                        }
                                    }
                                    else -> {
                                        simDrawable = R.drawable.sim_red
                                    }
                                }
                                it.setImageResource(simDrawable)
                            }
                            helper.itemView.findViewById<LinearLayout>(R.id.simIconContainer)?.setOnClickListener {
                                showSimAlert(SimUtils.getSimLabel(entry.simName))
                            }
                            helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.visibility = View.VISIBLE
                            helper.itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.VISIBLE
                            helper.itemView.findViewById<TextView>(R.id.journal_item_sim).text = SimUtils.getSimLabel(simname)

                            val bSimActive: Boolean
                            val bSendOptom: Boolean
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && SimUtils.getActiveSimCount(context) > 1) {
                                // bSimActive asks whether the row belongs to an active SIM.
                                // bSendOptom compares the row SIM's sub id with the sub id chosen
                                // to get calls.
                                bSimActive = SimUtils.isItemForActiveSim(entry.simName, context, entry.phoneNumber)
                                val ss = PrefHelper.instance.getSimToGetCalls()
                                bSendOptom = (SimSettingsHelper.getSubIdBySimName(entry.simName) == PrefHelper.instance.getSimToGetCalls())
                                val nn = SimSettingsHelper.getSubIdBySimName(entry.simName)
                                val mm = PrefHelper.instance.getSimToGetCalls()
                            } else {
                                bSimActive = true
                                bSendOptom = false
                            }
                            if (bSimActive || (!bSimActive and bSendOptom)) {
                                bb = false
                            } else {
                                bb = true
                            }
                            // A pending row from an inactive SIM is moved to statusNone in the
                            // model itself. addAllFromSubItems then skips it, and the statusNone
                            // branch below paints it.
                            if (bb) {
                                if (entry.simSlot == EventLogger.statusPending) {
                                    entry.simSlot = EventLogger.statusNone
                                }
                            }
                        } else {
                            helper.itemView.findViewById<ImageView>(R.id.imSimSlot)?.visibility = View.GONE
                            helper.itemView.findViewById<TextView>(R.id.journal_item_sim).visibility = View.GONE
                        }
                    }

                    helper.itemView.findViewById<TextView>(R.id.call_name).text = entry.message
                    helper.itemView.findViewById<TextView>(R.id.message_number).text = entry.sender
                    // The timestamp is shown as hours and minutes in the default time zone,
                    // through Joda DateTime.
                    helper.itemView.findViewById<TextView>(R.id.message_date).text = DateTime(entry.timestamp).toString("HH:mm")
                    helper.itemView.findViewById<TextView>(R.id.info_message).text = entry.contactName

                    // contactName holds the row's info or error text. An empty value hides the
                    // info line.
                    if (entry.contactName == "") {
                        helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.GONE
                    } else {
                        helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.VISIBLE
                    }

                    helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).background = null

                    helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_triple_dot_24dp)
                    helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).adjustViewBounds = true

                    // Copies the row with the same field mapping as addAllFromSubItems. The copy
                    // is used for the new-client check and for selection.
                    var ci = CallLogItem()
                    ci.callId = entry.phoneNumber
                    ci.number = entry.sender
                    ci.type = entry.spanSize
                    ci.contactName = entry.message
                    ci.fromSim = entry.simName

                    // Types 1 and 3 get incoming images, and 2 and CallLogItem.code get outgoing
                    // images. Any other type leaves the image view unchanged.
                    if (entry.spanSize == 1) {
                        helper.itemView.findViewById<ImageView>(R.id.iv_inout_flag).setImageResource(R.drawable.ic_inc_p)
                    } else if (entry.spanSize == 3) {
                        helper.itemView.findViewById<ImageView>(R.id.iv_inout_flag).setImageResource(R.drawable.ic_inc_n)
                    } else if (entry.spanSize == 2) {
                        helper.itemView.findViewById<ImageView>(R.id.iv_inout_flag).setImageResource(R.drawable.ic_out_p)
                    } else if (entry.spanSize == CallLogItem.code) {
                        helper.itemView.findViewById<ImageView>(R.id.iv_inout_flag).setImageResource(R.drawable.ic_out_p)
                    }

                    // Each status sets the background color and the state text. Only statusTimeout
                    // and statusPending also paint the add toggle for selected rows.
                    if (entry.simSlot == EventLogger.statusTimeout) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_yellow))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_need_send)
                        if (entry.isSelected) {
                            if (entry.isVisible) {
                                helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_added_send_optom)
                            } else {
                                helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_not_added_send_optom)
                            }
                        }
                    } else if (entry.simSlot == EventLogger.statusActive) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(android.R.color.holo_purple))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText("ЗАПЛАНИРОВАНО")
                        helper.itemView.findViewById<TextView>(R.id.tv_send_flag).text = "NO_SEND"
                    } else if (entry.simSlot == EventLogger.statusFailed) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(android.R.color.holo_blue_light))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText("ВЫБЕРИТЕ ШАБЛОН")
                        helper.itemView.findViewById<TextView>(R.id.tv_send_flag).text = "NO_SEND"
                    } else if (entry.simSlot == EventLogger.statusEnded) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(android.R.color.holo_orange_light))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText("ОЖИДАЕТСЯ ПОДТВЕРЖДЕНИЕ")
                        helper.itemView.findViewById<TextView>(R.id.tv_send_flag).text = "NO_SEND"
                    } else if (entry.simSlot == EventLogger.statusCancelled) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(android.R.color.holo_orange_dark))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText("ОТПРАВКА СМС ВЫКЛ")
                        helper.itemView.findViewById<TextView>(R.id.tv_send_flag).text = "NO_SEND"
                    } else if (entry.simSlot == EventLogger.statusAdded) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_green))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_delivered)
                        helper.itemView.findViewById<TextView>(R.id.tv_send_flag).text = "NO_SEND"
                    } else if (entry.simSlot == EventLogger.statusPending) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_yellow))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_need_send)
                        if (entry.isSelected) {
                            if (entry.isVisible) {
                                helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_added_send_optom)
                            } else {
                                helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_not_added_send_optom)
                            }
                        }
                    } else if (entry.simSlot == EventLogger.statusRemoved) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_red))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_error)
                    } else if (entry.simSlot == EventLogger.statusNone) {
                        helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                        helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_other)
                        val isClientReallyNew = MessagesUtil.instance.isNewClientForSending(ci, context, false)
                        val errorText = entry.contactName
                        val contactText = helper.itemView.findViewById<TextView>(R.id.info_message).text.toString()
                        val noSendNewClient = resources.getString(R.string.event_error_send_new_client)
                        val noSendNoSim = resources.getString(R.string.event_error_not_active_sim)
                        val noSendIsRegistered = resources.getString(R.string.event_error_send_new_client)

                        // isNewClientForSending returning false takes precedence over every other
                        // reason and overwrites the info text.
                        if (!isClientReallyNew) {
                            helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                            helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                            helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_other)
                            helper.itemView.findViewById<TextView>(R.id.info_message).setText(R.string.event_error_send_new_client)
                            helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.VISIBLE
                        } else if (bb) {
                            // An empty info text on an inactive-SIM row is replaced with the
                            // inactive-SIM message.
                            if (entry.contactName.equals("")) {
                                helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_other)
                                helper.itemView.findViewById<TextView>(R.id.info_message).setText(R.string.event_error_not_active_sim)
                                helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.VISIBLE
                            } else if (entry.contactName.equals(noSendNoSim)) {
                                helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_yellow))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_need_send)
                                // bb is true here, so the yellow set just above becomes grey again
                                // and the info line keeps its current text.
                                if (bb) {
                                    helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                                    helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                    helper.itemView.findViewById<TextView>(R.id.info_message).setText(contactText)
                                    helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.VISIBLE
                                } else {
                                    if (entry.isSelected) {
                                        if (entry.isVisible) {
                                            helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_added_send_optom)
                                        } else {
                                            helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_not_added_send_optom)
                                        }
                                    }
                                    helper.itemView.findViewById<TextView>(R.id.info_message).setText("")
                                    helper.itemView.findViewById<TextView>(R.id.info_message).visibility = View.GONE
                                }
                            } else {
                                helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_other)
                            }
                        } else {
                            val noSendIgnored = resources.getString(R.string.event_error_cancel)
                            val noSendBlocking = resources.getString(R.string.event_error_blocking)
                            // The not-mobile text embeds the display name of the country saved
                            // under COUNTRIES, or "RU" when none is saved. It only matches text
                            // that was logged with the same country.
                            val noSendNotMobile = resources.getString(R.string.event_error_send_ismobile, Locale("", PrefHelper.instance.getString2(PrefHelper.Key.COUNTRIES) ?: "RU").getDisplayName())

                            if (entry.contactName.equals(noSendIgnored) or
                                    entry.contactName.equals(noSendBlocking) or
                                    entry.contactName.equals(noSendNotMobile)
                            ) {
                                helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_light_grey))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_other)
                            } else {
                                helper.itemView.findViewById<RelativeLayout>(R.id.rl_item).setBackgroundColor(resources.getColor(R.color.journal_back_yellow))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setTextColor(resources.getColor(R.color.colorBlack))
                                helper.itemView.findViewById<TextView>(R.id.tv_item_state).setText(R.string.fragment_messages_journal_need_send)

                                if (entry.isSelected) {
                                    if (entry.isVisible) {
                                        helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_added_send_optom)
                                    } else {
                                        helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_not_added_send_optom)
                                    }
                                }
                            }
                        }
                    }

                    // The whole add/remove area opens the journal menu through cancelSend.
                    helper.itemView.findViewById<LinearLayout>(R.id.ll_add_remove).setOnClickListener {
                        cancelSend(context, entry, helper)
                    }

                    // This runs after the status painting, so a selected row always shows the
                    // added or not-added image, whatever its status.
                    if (entry.isSelected) {
                        if (entry.isVisible) {
                            helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_added_send_optom)
                        } else {
                            helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setImageResource(R.drawable.ic_action_not_added_send_optom)
                        }
                    }

                    // Binding puts visible selections back into the map. The map is rebuilt from
                    // the model for every row that gets bound.
                    if (entry.isSelected && entry.isVisible) {
                        selectedItems?.put(entry.phoneNumber, ci)
                    }

                    // For a selected row, the button toggles membership in the send list and
                    // rebinds this row only. For an unselected row, it opens the journal menu.
                    helper.itemView.findViewById<ImageButton>(R.id.imgbtnAddSendList).setOnClickListener {
                        if (entry.isSelected) {
                            entry.isVisible = !entry.isVisible
                            if (entry.isVisible) {
                                selectedItems?.put(entry.phoneNumber, ci)
                            } else {
                                selectedItems?.remove(entry.phoneNumber)
                            }
                            notifyItemChanged(helper.adapterPosition)
                        } else {
                            cancelSend(context, entry, helper)
                        }
                    }

                    AppLog.logger.info(" ---! Journal adapter --- ", "--------bSendOptom End =  ------" + entry.isSelected)// Отметка о добавлении

                    AppLog.logger.info(" ---! Journal adapter --- ", "--------bSendOptomInList End =  ------" + entry.isVisible) //Видно?
                    AppLog.logger.info(" ---! Journal adapter --- ", "==================================================================================================")

                    AppLog.logger.info(tag, " - End convert LEVEL_1 - ")
                }
            }
        }
        AppLog.logger.info(tag, " - end convert - ")
    }

    /**
     * The position must hold a JournalCallEntry, or the cast throws. The cancel is logged as statusNone
     * with the cancel reason, the same text the statusNone branch in convert matches as "other".
     */
    private fun cancelSendAt(position: Int) {
        // The event is logged under the call id before the model changes. Removing the row from
        // selectedItems keeps it out of a later mass send.
        val journalItem = data.get(position) as JournalCallEntry
        val callItem = CallLogItem()
        callItem.callId = journalItem.phoneNumber
        callItem.number = journalItem.sender
        callItem.type = journalItem.spanSize
        callItem.contactName = journalItem.message
        callItem.fromSim = journalItem.simName
        callItem.timestamp = journalItem.timestamp
        callItem.isContact = journalItem.isOutgoing
        val noSendNoBlackList = mContext.getString(R.string.event_error_cancel)

        EventLogger.instance.logEvent(callItem.callId, EventLogger.statusNone, noSendNoBlackList)

        journalItem.simSlot = EventLogger.statusNone
        journalItem.contactName = mContext.applicationContext.getString(R.string.event_error_cancel)
        try {
            journalItem.isVisible = false
            selectedItems?.remove(journalItem.phoneNumber)

            currentHolder?.itemView?.findViewById<ImageButton>(R.id.imgbtnAddSendList)?.setImageResource(R.drawable.ic_action_not_added_send_optom)

        } catch (e: Exception) {
            ErrorReporter.logError("JournalAdapter_cancel_CHECK", e)
        }
        val headerItem = getItem(position)
        val positionType = getItem(position)?.itemType
        val headerPosition = getParentPosition(headerItem!!)
        val items = data
        val positionItem = getItem(position)!!
        val parentPosition = getParentPosition(getItem(position)!!)
        val parentItem = getItem(getParentPosition(getItem(position)!!))
        val header = getItem(getParentPosition(getItem(position)!!))
        val headerPos = getParentPosition(getItem(position)!!)
        val holderPosition = currentHolder?.adapterPosition

        // The listener gets the swiped position after the row has been marked statusNone and
        // hidden.
        journalItemHelper.onChangeTypeRequested(position)
    }

    /**
     * A null counter is ignored. position must be a call row whose parent is a JournalItem; the
     * parent is found with getParentPosition. Only that header is rebound, and convert recolors it
     * from counter.first.
     */
    fun updateHeaderCounter(position: Int, counter: Pair<Int, String>?) {
        if (counter != null) {
            val headerPosition = getParentPosition(getItem(position)!!)
            val header = getItem(headerPosition) as JournalItem

            header.counter = counter
            notifyItemChanged(getParentPosition(getItem(position)!!))
        }
    }
}
