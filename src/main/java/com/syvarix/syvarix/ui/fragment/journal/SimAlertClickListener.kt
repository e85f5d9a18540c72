/*
 * Shows an explanation alert when a call entry's SIM indicator is tapped. The entry's simName
 * picks the text. A match on firstSimId or secondSimId uses journal_alert_sim_12. Any other value,
 * including one matching neither id, uses journal_alert_sim_red. The chosen text is then passed to
 * JournalAdapter.showSimAlertFrom.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.utils.SimSettingsHelper

internal class SimAlertClickListener(
    private val context: Context,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(v: View) {

        val itemSimName = (entity as JournalCallEntry).simName
        val alertText: String

        when (itemSimName) {
            SimSettingsHelper.firstSimId -> {
                alertText = context.getString(R.string.journal_alert_sim_12)
                JournalAdapter.showSimAlertFrom(adapter, alertText)
            }

            SimSettingsHelper.secondSimId -> {
                alertText = context.getString(R.string.journal_alert_sim_12)
                JournalAdapter.showSimAlertFrom(adapter, alertText)
            }

            else -> {
                alertText = context.getString(R.string.journal_alert_sim_red)
                JournalAdapter.showSimAlertFrom(adapter, alertText)
            }
        }
    }
}
