package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

/**
 * The reputation QR dialog's owner, as its click listeners see it.
 */
interface ReputationQrDialogAction {
    val fragment: AutoReplysMsgFragmentSt3
}
