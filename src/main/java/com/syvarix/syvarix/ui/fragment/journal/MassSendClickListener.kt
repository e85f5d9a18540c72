/*
 * Starts a mass send from the journal, but only while the clicked view is visible. With at least
 * one selected item, it shows the messenger confirmation if the spam-alert confirmation flag is
 * unset, and otherwise goes straight to pattern selection. With no selected items, it shows a
 * toast with the minimum-sending notice instead.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.view.View
import android.widget.Toast
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper

internal class MassSendClickListener(
    private val context: Context,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(v: View) {

        if (v.visibility == View.VISIBLE) {

            if (adapter.selectedItems!!.size > 0) {

                if (!PrefHelper.instance.getStateFlag(PrefHelper.Key.SMS_SPAM_ALERT_CONFIRM_SEND)) {

                    JournalAdapter.showMessengerConfirmFrom(adapter, holder, v, context)
                    return
                }

                JournalAdapter.showSelectOrNoPatternFrom(adapter, holder, v, context)
                return
            }
            Toast.makeText(context, R.string.sms_mass_send_minimum_sending_info,
                    Toast.LENGTH_SHORT).show()
        }
    }
}
