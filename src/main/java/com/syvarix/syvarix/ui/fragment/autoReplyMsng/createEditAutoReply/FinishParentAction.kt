/*
 * When invoked, pops the back stack of the fragment held by the observer, which closes the screen;
 * nothing happens if the fragment has no manager.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.Context

class FinishParentAction(private val observer: SaveFinishObserver) : (Context) -> Unit {
    override fun invoke(context: Context) {
        finishParentActivity()
    }

    private fun finishParentActivity() {
        observer.fragment.getFragmentManager()?.popBackStack()
    }
}
