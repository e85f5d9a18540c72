/*
 * Accepts save results and ignores them; the body is empty.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import io.reactivex.functions.Consumer

object ReplySaveSuccessConsumer : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
    }

}
