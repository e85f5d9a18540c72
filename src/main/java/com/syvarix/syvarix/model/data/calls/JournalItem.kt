/*
 * Expandable group header for the journal list adapter. It sits at level 0, takes its item type
 * from JournalAdapter.itemType(), holds JournalCallEntry children, and carries counter, visibility
 * and send-mode flags for the view.
 */
package com.syvarix.syvarix.model.data.calls

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.syvarix.syvarix.ui.fragment.journal.JournalAdapter

class JournalItem (
    val title: String,
    var counter: Pair<Int, String>,
    expanded: Boolean = false,   // раскрыто/свернуто
    var isVisible: Boolean = true                   // показывать или скрыть
): AbstractExpandableItem<JournalCallEntry>(), MultiItemEntity {
    var isSendMode: Boolean = false

    /**
     * Copies the constructor flag into the base class's expanded state.
     */
    init { isExpanded = expanded }

    override fun getLevel(): Int =0

    override fun getItemType(): Int {
        return JournalAdapter.itemType()
    }
}
