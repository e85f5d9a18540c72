/*
 * Handles a save result the same way as the finish observer: a saved toast followed by a
 * back-stack pop, or an error toast on failure, with the pop done inline in a lambda.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import com.syvarix.syvarix.R

import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class SaveReplyObserver(val fragment: CreateEditAutoReplyFragment) : Consumer<Boolean> {
    override fun accept(isSaved: Boolean) {
        if (isSaved) {
            fragment.context?.toast(fragment.getString(R.string.btn_sim_settings_saved))
            closeScreen()
        } else {
            fragment.context?.toast(fragment.getString(R.string.error))
        }
    }

    private fun closeScreen() {
        // The pop is posted to the UI thread; when the fragment's context is null, neither the
        // toasts nor the pop take place.
        fragment.context?.runOnUiThread { fragment.getFragmentManager()?.popBackStack() }
    }
}
