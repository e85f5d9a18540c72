/*
 * Binds a flat list of mixed entries to a RecyclerView as two row kinds: group headers and contact
 * card rows. The init block maps each item type to its layout, and convert switches on the item's
 * type every time a row is bound. Tapping a header expands or collapses its group through the base
 * adapter and then tells the listener which position changed. Card rows show name, phone, time, a
 * status-dependent colour and text, and a call direction icon, and pass taps on the card to the
 * same listener.
 */
package com.syvarix.syvarix.ui.fragment.contactcard

import android.provider.CallLog
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.ui.fragment.journal.ExpandableItem
import kotlinx.android.synthetic.main.item_contact_card_list.view.*
import kotlinx.android.synthetic.main.item_journal_header.view.*
import model.ContactCard
import org.joda.time.DateTime

/**
 * The data list backs every row. Items reporting HEADER_TYPE must be ContactCardCallHeader and
 * items reporting CONTACT_CARD_TYPE must be ContactCard, because convert casts on the type id
 * alone. The listener receives card taps and expand/collapse notifications.
 */
class ContactCardAdapter(
    data: MutableList<MultiItemEntity>,
    private val contactCardItemHelper: ContactCardListFragment.ContactCardListener
) :
    BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data),
    ExpandableItem {

    private val TAG: String = "ContactCardAdapter"

    companion object {
        /**
         * Type ids must equal the itemType values the entities report; init links each id to a
         * layout, so changing one means changing both sides.
         */
        val HEADER_TYPE = 0
        val CONTACT_CARD_TYPE = 1
    }


    override fun setExpandedAt(position: Int, isExpanded: Boolean) {
        TODO("not implemented")
    }

    /**
     * addItemType registers the layout the base adapter inflates for each type. Without these two
     * calls, rows of either type would have no layout to bind into.
     */
    init {
        addItemType(HEADER_TYPE, R.layout.item_journal_header)
        addItemType(CONTACT_CARD_TYPE, R.layout.item_contact_card_list)
    }

    /**
     * Both arguments are nullable. A null holder or item makes the let block or the when skip, so
     * nothing is bound.
     */
    override fun convert(helper: BaseViewHolder?, item: MultiItemEntity?) {

        helper?.itemView?.let {

            when (item?.itemType) {
                HEADER_TYPE -> {
                    val contactCardCallHeader = item as ContactCardCallHeader
                    it.header.text = contactCardCallHeader.title()
                    // Both arrow icons are hidden on every bind, so a header never shows an
                    // indicator of its expanded state.
                    it.expandIcon.visibility = View.GONE
                    it.collapseIcon.visibility = View.GONE
                    // isExpanded and adapterPosition are read when the tap happens, not when the
                    // row is bound. The header toggles to its current state and its current
                    // position after earlier inserts or removals. The base adapter's collapse or
                    // expand runs first, then the listener gets that same position.
                    it.setOnClickListener(View.OnClickListener {
                        if (contactCardCallHeader.isExpanded) {
                            collapse(helper.adapterPosition)
                            contactCardItemHelper.onItemRemoved(helper.adapterPosition)
                        } else {
                            expand(helper.adapterPosition)
                            contactCardItemHelper.onItemAdded(helper.adapterPosition)
                        }
                    })

                    // The first value of statusInfo() is cast to Int and picks the status text
                    // colour: orange for needSend, m_delivered for delivered, black for any other
                    // value. The second value of the pair supplies the text on the next line.
                    it.headerStatusText.setTextColor(ContextCompat.getColor(mContext, when(contactCardCallHeader.statusInfo().first as Int) {
                        ContactCard.needSend -> R.color.colorOrange
                        ContactCard.delivered -> R.color.m_delivered
                        else -> R.color.colorBlack
                    }))
                    it.headerStatusText.text = contactCardCallHeader.statusInfo().second
                }
                CONTACT_CARD_TYPE -> {
                    val contactCard = item as ContactCard
                    it.title.text = contactCard.name()
                    it.phone.text = contactCard.phone()
                    // date() goes to a Joda DateTime and is formatted as 24-hour hours and minutes
                    // in the default time zone. For example, an afternoon timestamp at five past
                    // two shows as 14:05.
                    it.time.text = DateTime(contactCard.date()).toString("HH:mm")

                    // The tap handler captures this row's contactCard and reads adapterPosition
                    // when clicked, so the listener gets the row's position at tap time.
                    it.card?.setOnClickListener(View.OnClickListener {
                        if (contactCardItemHelper != null) {
                            contactCardItemHelper.onContactCardClick(contactCard, helper.adapterPosition)
                        }
                    })


                    // Each status sets three things: the card background, whether errorView is
                    // shown, and reasonText. needSend is yellow; delivered and both
                    // opened-for-send states are green with errorView hidden; error is red; every
                    // remaining listed status is light grey with the generic "other" reason and a
                    // status-specific errorView message.
                    when (contactCard.status()) {
                        ContactCard.needSend -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_yellow))

                            it.errorView.visibility = View.GONE
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_need_send)
                        }
                        ContactCard.delivered -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_green))

                            it.errorView.visibility = View.GONE
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_delivered)
                        }
                        ContactCard.openedForSendSmsapp -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_green))

                            it.errorView.visibility = View.GONE
                            it.reasonText.text = mContext.getString(R.string.opened_for_send_smsapp)
                        }
                        ContactCard.msngrOpenedForSend -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_green))

                            it.errorView.visibility = View.GONE
                            it.reasonText.text = mContext.getString(R.string.msngr_opened_for_send)
                        }
                        ContactCard.error -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_red))

                            it.errorView.visibility = View.VISIBLE
                            // Shows the last recorded error message. The literal fallback appears
                            // when errors() returns null.
                            it.errorView.text = contactCard.errors()?.last() ?: "Error #1"
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_error)
                        }
                        ContactCard.cancel -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            // The cancel, blacklist, ad-sign, day-limit, contacts, new-client and
                            // template branches differ only in which string resource errorView
                            // shows.
                            it.errorView.text = mContext?.getString(R.string.event_error_cancel)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.blacklist -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_error_send_blacklist)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.adSign -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_message_with_ad_sign)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.dayLimit -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_day_limit)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.sendContacts -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_error_send_contacts)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.newClient -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_error_send_new_client)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.sendTemplate -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            it.errorView.text = mContext?.getString(R.string.event_error_send_template)
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                        ContactCard.errorWithDetails -> {
                            it.card.setBackgroundColor(mContext.resources.getColor(R.color.journal_back_light_grey))

                            it.errorView.visibility = View.VISIBLE
                            // Same lookup as the error branch, with a different fallback literal
                            // so the two statuses can be told apart on screen.
                            it.errorView.text = contactCard.errors()?.last() ?: "Error #2"
                            it.reasonText.text = mContext.getString(R.string.fragment_messages_journal_other)
                        }
                    }

                    // Picks the direction icon: incoming and missed calls get separate incoming
                    // drawables, and both outgoing types share ic_out_p. A direction matching none
                    // of these leaves whatever image the reused view already held.
                    when (contactCard.direction()) {
                        CallLog.Calls.INCOMING_TYPE -> {
                            it.directionIcon.setImageResource(R.drawable.ic_inc_p)
                        }
                        CallLog.Calls.MISSED_TYPE  -> {
                            it.directionIcon.setImageResource(R.drawable.ic_inc_n)
                        }
                        CallLog.Calls.OUTGOING_TYPE  -> {
                            it.directionIcon.setImageResource(R.drawable.ic_out_p)
                        }
                        // The app's own outgoing type from CallLogItem is drawn the same as the
                        // platform's outgoing calls.
                        CallLogItem.customOutgoingType  -> {
                            it.directionIcon.setImageResource(R.drawable.ic_out_p)
                        }
                    }
                }
            }
        }


    }

}
