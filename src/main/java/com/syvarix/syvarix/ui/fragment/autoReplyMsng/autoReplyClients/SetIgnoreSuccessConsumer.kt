/*
 * The success callback for saving the ignore flag; it discards the result, so the UI does not
 * change.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import io.reactivex.functions.Consumer

object SetIgnoreSuccessConsumer : Consumer<Boolean> {
    override fun accept(result: Boolean?) {
    }
}
