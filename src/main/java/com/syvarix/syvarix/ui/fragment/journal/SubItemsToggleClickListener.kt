/*
 * Handles the select-all toggle on a journal group header. While the group is collapsed, the click
 * only delegates to JournalAdapter.updateHeaderFrom. Once the group is expanded, each click
 * records a mass-send check-all analytics event and flips the entity's isVisible flag. It then
 * adds or removes all of the group's sub-items through the adapter and swaps the selectAllIcon
 * image to match.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.JournalItem
import com.syvarix.syvarix.utils.AnalyticsTracker

internal class SubItemsToggleClickListener(
    private val item: JournalItem,
    private val context: Context,
    private val adapter: JournalAdapter,
    private val holder: BaseViewHolder,
    private val entity: MultiItemEntity
) : View.OnClickListener {

    override fun onClick(convertView: View) {

        // показать подчиненные пункты журнала
        if (!item.isExpanded) {

            // The collapsed state is read from item, while the selection flag below is read from
            // entity.
            JournalAdapter.updateHeaderFrom(adapter, holder, item, entity as JournalItem)

        } else {

            // A new tracker is built on each click, and the event is recorded before the selection
            // changes.
            val mTracker = AnalyticsTracker(context)
            mTracker.trackEvent(AnalyticsTracker.clicksCategory, AnalyticsTracker.userClickMassSendSmsCheckAll)

            if (!(entity as JournalItem).isVisible) {
                (entity as JournalItem).isVisible = true

                val subItems = (entity as JournalItem).subItems
                // All sub-items are passed together, so the whole group goes into the selection in
                // one call.
                JournalAdapter.addSubItemsFrom(adapter, subItems)

                // The lookup starts at the clicked view, including the view itself, so the icon
                // must sit inside or be that view.
                val imageButton = convertView.findViewById<ImageView>(R.id.selectAllIcon)
                imageButton.setImageResource(R.drawable.ic_action_added_send_optom)

            } else {

                (entity as JournalItem).isVisible = false

                val subItems = (entity as JournalItem).subItems
                // All sub-items are removed together, mirroring the add branch above.
                JournalAdapter.removeSubItemsFrom(adapter, subItems)

                val imageButton = convertView.findViewById<ImageView>(R.id.selectAllIcon)
                imageButton.setImageResource(R.drawable.ic_action_not_added_send_optom)
            }
        }
    }
}
