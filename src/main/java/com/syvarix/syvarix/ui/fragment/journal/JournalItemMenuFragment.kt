/*
 * Shows a bottom-sheet menu of actions for one call-journal entry. newInstance stores the entry
 * and its adapter position on the instance. bindView then subscribes to the blacklist and checks
 * whether the entry's sender is on it. Only when that result arrives does it call bindJournalItem,
 * which fills the header and status row and hands off to setupClickListeners. The listeners open
 * the pattern-selection or web screens, change the blacklist, and report changes to
 * JournalFragment's static post methods using the stored position, while disposeBlackNumbers keeps
 * the one live blacklist subscription so a rebind or onDestroyView can cancel it.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.ui.activity.web.WebActivity
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import me.shaohui.bottomdialog.BaseBottomDialog

class JournalItemMenuFragment : BaseBottomDialog() {

    companion object {
        fun newInstance(journalItem: JournalCallEntry, position: Int): JournalItemMenuFragment {
            return JournalItemMenuFragment().also {
                it.journalItem = journalItem
                it.adapterPosition = position
                // The same style call is made again at the start of bindView.
                it.setStyle(1, R.style.CustomBottomDialog)
            }
        }
    }

    /**
     * Both stay null on an instance not built by newInstance; a null entry makes bindView bind
     * nothing, and a null position skips bindJournalItem.
     */
    var journalItem: JournalCallEntry? = null
    var adapterPosition: Int? = null

    /**
     * Holds the dispose call of the current blacklist subscription, so that bindView can cancel an
     * earlier one and onDestroyView can cancel the last one.
     */
    private var disposeBlackNumbers: (() -> Unit)? = null

    /**
     * Runs only from the blacklist subscription's success callback, so the texts and listeners
     * appear only after the blacklist lookup finishes; isInBlackList picks both the button title
     * and the branch the blacklist button takes.
     */
    private fun bindJournalItem(itemView: View,
                                journal: JournalCallEntry,
                                context: Context,
                                adapterPosition: Int,
                                isInBlackList: Boolean) {
        itemView.findViewById<TextView>(R.id.callName).text = journal.message
        setupClickListeners(itemView, context, journal, isInBlackList, adapterPosition)
        itemView.findViewById<TextView>(R.id.addToBlacklistTitle).text = if (isInBlackList) {
            context.getString(R.string.menu_journal_title_delete_from_blacklist)
        } else {
            context.getString(R.string.menu_journal_title_add_to_blacklist)
        }
        // Branches are tested in order; a spanSize matching none of them leaves the layout's own
        // icon and status text.
        when (journal.spanSize) {
            1 -> {
                itemView.findViewById<ImageView>(R.id.callStatusIcon).setImageResource(R.drawable.ic_viewpager_in)
                itemView.findViewById<TextView>(R.id.callStatus).text = getString(R.string.inc_call_p_short)
            }
            3 -> {
                itemView.findViewById<ImageView>(R.id.callStatusIcon).setImageResource(R.drawable.ic_viewpager_in_miss)
                itemView.findViewById<TextView>(R.id.callStatus).text = getString(R.string.inc_call_n_short)
            }
            CallLogItem.code -> {
                itemView.findViewById<ImageView>(R.id.callStatusIcon).setImageResource(R.drawable.ic_viewpager_out)
                itemView.findViewById<TextView>(R.id.callStatus).text = getString(R.string.out_call_p_short)
            }
            2 -> {
                itemView.findViewById<ImageView>(R.id.callStatusIcon).setImageResource(R.drawable.ic_viewpager_out_miss)
                itemView.findViewById<TextView>(R.id.callStatus).text = getString(R.string.out_call_n_short)
            }
        }
    }

    private fun setupClickListeners(itemView: View,
                                    context: Context,
                                    journal: JournalCallEntry,
                                    isInBlackList: Boolean,
                                    adapterPosition: Int) {
        // No subtype is passed, so subCategoryKey is put as null.
        itemView.findViewById<RelativeLayout>(R.id.sendSmsButton).setOnClickListener {
            startSelectPatternActivity(context, journal, PatternUtil.PatternType.smsType)
        }
        itemView.findViewById<RelativeLayout>(R.id.sendMessengerSmsButton).setOnClickListener {
            // Past the limit the screen is not opened; a billing notification with the current
            // license count is posted instead.
            if (SendLimitChecker.isWithinCallLimit) {
                startSelectPatternActivity(context, journal, PatternUtil.PatternType.whatsAppType, PatternUtil.PatternType.smsCategory)
            } else {
                val message = context.getString(R.string.need_bplusormaximum) + "\n" + context.getString(R.string.limit_send_message_to_messanger)
                val licenseCount = AdditionalWorkUtil.licenseCount
                val text2 = context.getString(R.string.count_license_has_buy_premium, licenseCount)

                val notification2 = NotificationUtil(context)
                notification2.createNotiTargetBillint(message, text2, true)
            }
        }
        // Same limit check as the messenger button, differing only in the subtype passed.
        itemView.findViewById<RelativeLayout>(R.id.sendWhatsAppButton).setOnClickListener {
            if (SendLimitChecker.isWithinCallLimit) {
                startSelectPatternActivity(context, journal, PatternUtil.PatternType.whatsAppType, PatternUtil.PatternType.whatsAppCategory)
            } else {
                val message = context.getString(R.string.need_bplusormaximum) + "\n" + context.getString(R.string.limit_send_message_to_messanger)
                val licenseCount = AdditionalWorkUtil.licenseCount
                val text2 = context.getString(R.string.count_license_has_buy_premium, licenseCount)

                val notification2 = NotificationUtil(context)
                notification2.createNotiTargetBillint(message, text2, true)
            }
        }

        itemView.findViewById<RelativeLayout>(R.id.openWebButton).setOnClickListener {
            // The entry's sender goes to WebActivity under its number key.
            context.startActivity<WebActivity>(WebActivity.getNumberExtraKey() to journal.sender)
        }

        itemView.findViewById<RelativeLayout>(R.id.blacklistButton).setOnClickListener {
            // isInBlackList is the value captured when the listeners were set; success updates
            // only the title text, not this flag.
            if (isInBlackList) {
                BlackListUtil.getInstance()
                        .saveBlackNumber(CallRecord().apply {
                            recordKeyText = journal.sender
                        })
                        .subscribe(
                                {
                                    EventLogger.instance.logEvent(journal.phoneNumber, EventLogger.statusPending)
                                    // Tells the journal list which row changed, by the position
                                    // the menu was created with.
                                    JournalFragment.postUnBlockNumber(adapterPosition)
                                    itemView.findViewById<TextView>(R.id.addToBlacklistTitle).text = context.getString(R.string.menu_journal_title_add_to_blacklist)
                                },
                                {
                                    // Errors are only printed; the title and the list are left as
                                    // they were.
                                    it.printStackTrace()
                                })
            } else {
                BlackListUtil.getInstance()
                        .addBlackNumber(journal.message, journal.sender)
                        .subscribe({
                            EventLogger.instance.logEvent(journal.phoneNumber, EventLogger.statusNone, context.getString(R.string.event_error_blocking))
                            JournalFragment.postBlockNumber(adapterPosition)
                            itemView.findViewById<TextView>(R.id.addToBlacklistTitle).text = context.getString(R.string.menu_journal_title_delete_from_blacklist)
                        }, {
                            it.printStackTrace()
                        })
                // The toast is shown as soon as the add is started, before and whatever its
                // result.
                context.longToast(R.string.toast_black_list)
            }
        }

        itemView.findViewById<CardView>(R.id.cancelCard).setOnClickListener {
            val phone = journal.phoneNumber
            // The phone number is read before the post, and the event is logged after it.
            JournalFragment.postChangeType(adapterPosition)
            EventLogger.instance.logEvent(phone, EventLogger.statusNone, context.getString(R.string.event_error_cancel))
        }
    }

    /**
     * Copies the entry's fields into extras for SelectPatternActivity. The context.run block makes
     * startActivity resolve on the passed context.
     */
    private fun startSelectPatternActivity(context: Context,
                                           journalItem: JournalCallEntry,
                                           type: Int,
                                           subType: Int? = null) = context.run {
        val intentSP = Intent(context, SelectPatternActivity::class.java)
        intentSP.apply {
            putExtra(SelectPatternActivity.nameKey, journalItem.message)
            putExtra(SelectPatternActivity.numberKey, journalItem.sender)
            putExtra(SelectPatternActivity.typeKey, journalItem.spanSize)
            putExtra(SelectPatternActivity.calIdKey, journalItem.phoneNumber)
            putExtra(SelectPatternActivity.fromSimKey, journalItem.simName)
            // The message type is always messenger, including for the SMS button; the actual
            // channel travels in categoryKey and subCategoryKey.
            putExtra(SelectPatternActivity.messageTypeKey, MessagesUtil.MessageType.messenger)
            putExtra(SelectPatternActivity.categoryKey, type)
            putExtra(SelectPatternActivity.subCategoryKey, subType)
            // NEW_TASK lets the start succeed even when the passed context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intentSP)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The call and its position live only on the instance that newInstance built, so a menu
        // that the system recreates closes instead of showing empty.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * The layout whose views bindJournalItem and setupClickListeners look up by id.
     */
    override fun getLayoutRes(): Int = R.layout.dialog_bottom_journal_menu

    // Looks the number up in the blacklist first, then binds the menu items.
    override fun bindView(view: View?) {
        setStyle(1, R.style.CustomBottomDialog)
        var inBlackList = false
        journalItem?.let {
            view?.let { itemView ->
                val context = itemView.context

                // Cancels any subscription from an earlier bindView call first, so results from
                // two lookups cannot both bind the same views.
                disposeBlackNumbers?.invoke()
                val disposable = BlackListUtil.getInstance().getBlackNumbers()
                        .subscribe({ black ->
                            val text = black.find { it.recordKeyText == journalItem?.sender }
                            inBlackList = text != null
                            adapterPosition?.let { adapterPosition ->
                                bindJournalItem(itemView, journalItem!!, context, adapterPosition, inBlackList)
                            }
                        }, {
                            // On error the menu keeps the layout's default texts and gets no click
                            // listeners.
                            it.printStackTrace()
                        })
                // The disposable is wrapped in a lambda so the field needs no Rx type.
                disposeBlackNumbers = { disposable.dispose() }
            }
        }
    }

    override fun onDestroyView() {
        // Disposing before super keeps a late blacklist result from binding into a destroyed view;
        // clearing the field stops a second dispose on a later call.
        disposeBlackNumbers?.invoke()
        disposeBlackNumbers = null
        super.onDestroyView()
    }

    /**
     * Dims the screen behind the sheet to half.
     */
    override fun getDimAmount(): Float = 0.5f
}
