/*
 * Toggles whether a journal call entry is in the adapter's send list, or starts a single send for
 * an entry that is not selected. For a selected entry, the click flips its isVisible flag, adds or
 * removes its phone number in adapter.selectedItems and swaps the addToSendButton icon to match.
 * For an unselected entry, the click checks the usage limit first and then hands off to
 * JournalAdapter.cancelSendItem.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.view.View
import android.widget.ImageButton
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.JournalCallEntry
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.ConfigUtil
import kotlin.jvm.internal.Ref

internal class AddToSendListClickListener(
    private val item: Ref.ObjectRef<CallLogItem>,
    private val context: Context,
    private val callEntry: JournalCallEntry,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(convertView: View) {

        // The isSelected flag picks the branch: true toggles send-list membership, false goes to
        // the single-send path.
        if ((entity as JournalCallEntry).isSelected) {

            if ((entity as JournalCallEntry).isVisible) {

                (entity as JournalCallEntry).isVisible = false

                // If selectedItems is null, the map is left as it is, but the flag and the icon
                // still change.
                adapter.selectedItems?.remove((entity as JournalCallEntry).phoneNumber)

                val imageButton = convertView.findViewById<ImageButton>(R.id.addToSendButton)
                imageButton.setImageResource(R.drawable.ic_action_not_added_send_optom)

            } else {

                (entity as JournalCallEntry).isVisible = true
                // The value is read from the Ref when the click happens, not when the listener was
                // built; a duplicate phone number replaces the earlier entry.
                adapter.selectedItems?.put((entity as JournalCallEntry).phoneNumber, item.element)

                val imageButton = convertView.findViewById<ImageButton>(R.id.addToSendButton)
                imageButton.setImageResource(R.drawable.ic_action_added_send_optom)
            }
        } else {

            // In limited mode, a null base config makes the comparison false, so the send still
            // goes ahead.
            if (!ConfigUtil.instance.isNotLimited()) {

                if (PrefHelper.instance.getBaseConfig()?.textWhatsapp == "") {

                    JournalFragment.postNotAllowedDialog()
                    return
                }
            }
            JournalAdapter.cancelSendItem(adapter, context, callEntry, holder)
        }
    }
}
