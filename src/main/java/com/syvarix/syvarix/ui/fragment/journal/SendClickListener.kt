/*
 * Starts a single send for a journal call entry through JournalAdapter.cancelSendItem. When the
 * configuration is limited and the base config's textWhatsapp is empty, it posts the not-allowed
 * dialog and returns instead. A null base config does not block the send.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.ConfigUtil

internal class SendClickListener(
    private val context: Context,
    private val callEntry: JournalCallEntry,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(v: View) {

        if (!ConfigUtil.instance.isNotLimited()) {

            if (PrefHelper.instance.getBaseConfig()?.textWhatsapp == "") {

                JournalFragment.postNotAllowedDialog()
                return
            }
        }
        JournalAdapter.cancelSendItem(adapter, context, callEntry, holder)
    }
}
