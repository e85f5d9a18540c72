/*
 * Reacts to a save result: on success it shows the saved toast and closes the screen, otherwise it
 * shows a generic error toast. Closing is done by FinishParentAction, which reaches the fragment
 * through this observer's public field.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.R

import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class SaveFinishObserver(val fragment: CreateEditAutoReplyFragment) : Consumer<Boolean> {
    override fun accept(isSaved: Boolean) {
        if (isSaved) {
            fragment.context?.toast(fragment.getString(R.string.btn_sim_settings_saved))
            finishParentActivity()
        } else {
            fragment.context?.toast(fragment.getString(R.string.error))
        }
    }

    private fun finishParentActivity() {
        // The back stack is popped on the UI thread; if the fragment has no context, nothing is
        // shown and the screen stays open.
        fragment.context?.runOnUiThread(FinishParentAction(this))
    }
}
