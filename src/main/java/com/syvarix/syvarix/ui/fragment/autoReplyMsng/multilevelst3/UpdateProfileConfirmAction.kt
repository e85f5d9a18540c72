/*
 * The positive-button action of the profile dialog. It opens ProfileFragment through the main
 * activity of the builder's fragment and then dismisses the dialog. If no activity is found,
 * nothing opens, but the dialog still closes.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.DialogInterface
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment

class UpdateProfileConfirmAction(val builder: UpdateProfileDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AutoReplysMsgFragmentSt3.getMainActivity(builder.fragment)?.showFragment(ProfileFragment.newInstance(AutoReplysMsgFragmentSt3.getMainActivity(builder.fragment)), ProfileFragment.getTag(), false)
        dialog.dismiss()
    }
}
