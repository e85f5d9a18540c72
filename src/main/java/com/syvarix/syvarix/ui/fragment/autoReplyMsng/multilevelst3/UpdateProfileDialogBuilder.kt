/*
 * Builds and shows an Anko alert that asks the user to fill in their profile. Its only button runs
 * UpdateProfileConfirmAction, which receives this builder so it can reach the same fragment. The
 * dialog cannot be cancelled, so the button is the only way to close it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import com.syvarix.syvarix.R
import org.jetbrains.anko.AlertDialogBuilder

class UpdateProfileDialogBuilder(val fragment: AutoReplysMsgFragmentSt3) : (AlertDialogBuilder) -> Unit {
    override fun invoke(alert: AlertDialogBuilder) {
        with(alert){
            message(fragment.getString(R.string.for_work_need_fill_profile))
            positiveButton(fragment.getString(R.string.btn_fill_profile), UpdateProfileConfirmAction(this@UpdateProfileDialogBuilder))
            cancellable(false)
            show()
        }
    }
}
