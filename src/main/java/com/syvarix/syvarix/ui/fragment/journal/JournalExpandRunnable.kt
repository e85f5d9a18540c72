/*
 * Runnable that expands the multi-item adapter entry at a fixed position, and silently does
 * nothing when the view, list or adapter type is absent.
 */
package com.syvarix.syvarix.ui.fragment.journal

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.syvarix.syvarix.R

class JournalExpandRunnable(private val position: Int, private val fragment: JournalFragment) : Runnable {
    override fun run() {
        (fragment.view?.findViewById<RecyclerView>(R.id.id_rv_list)?.adapter as? BaseMultiItemQuickAdapter<*, *>)?.expand(position, true, true)
    }
}
