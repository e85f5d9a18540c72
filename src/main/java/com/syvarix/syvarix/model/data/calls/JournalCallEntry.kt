package com.syvarix.syvarix.model.data.calls

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.ui.fragment.journal.JournalAdapter
import com.syvarix.syvarix.utils.EventLogger

/**
 * Journal row built from a call log item. The optional summary supplies the note and the SIM slot
 * value.
 */
class JournalCallEntry(item: CallLogItem, summary: CallSummary?) : MultiItemEntity {
    var isSelected: Boolean = false
    var phoneNumber: String = ""
    var sender: String = ""
    var message: String = ""
    var simSlot: Int = 0
    var spanSize: Int = 0
    var simName: String = ""
    var timestamp: Long = 0
    var contactName: String? = ""
    var isVisible: Boolean = true
    var subtitle: String = ""
    var isOutgoing: Boolean = false

    init {
        simSlot = EventLogger.defaultSimSlot()
        spanSize = 1
        subtitle = ""

        // The defaults above only survive for simSlot when there is no summary. Every other field
        // is overwritten in both branches.
        if (summary != null) {
            phoneNumber = item.callId
            sender = item.number
            message = item.contactName
            timestamp = item.timestamp
            contactName = summary.note ?: ""
            simSlot = summary.count
            spanSize = item.type
            isOutgoing = item.isContact
            simName = item.fromSim
        } else {
            this.phoneNumber = item.callId
            this.sender = item.number
            this.message = item.contactName
            this.timestamp = item.timestamp
            this.contactName = summary?.note ?: ""
            // Without a summary, simSlot falls back to the default slot and contactName to an
            // empty string.
            this.simSlot = summary?.count ?: EventLogger.defaultSimSlot()
            this.spanSize = item.type
            this.isOutgoing = item.isContact
            this.simName = item.fromSim
        }
    }

    /**
     * Every entry reports the same call item type to the multi-item adapter.
     */
    override fun getItemType(): Int = JournalAdapter.callItemType()
}
