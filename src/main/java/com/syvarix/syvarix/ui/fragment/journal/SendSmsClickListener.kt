/*
 * Handles a click on the journal's send-SMS button by logging a start marker, then delegating to
 * JournalAdapter.updateHeaderFrom, then logging an end marker. The cast throws if entity is not a
 * JournalItem.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.utils.AppLog

internal class SendSmsClickListener(
    private val item: JournalItem,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(v: View) {

        AppLog.logger.info(JournalAdapter.tag, " - Start LEVEL_0 -> btn_send_sms_journal - ")
        JournalAdapter.updateHeaderFrom(adapter, holder, item, entity as JournalItem)
        AppLog.logger.info(JournalAdapter.tag, " - End LEVEL_0 -> btn_send_sms_journal - ")
    }
}
