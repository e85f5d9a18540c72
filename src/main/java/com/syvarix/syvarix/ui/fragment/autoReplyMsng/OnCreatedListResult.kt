/*
 * Appends to a shared result string the outgoing texts of rules reported by a load call, each
 * followed by a dashed separator line. When the flag is not 1, it appends a localized empty
 * message instead.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

class OnCreatedListResult(
    private val result: Ref.ObjectRef<String>,
    private val handler: ReplyActionHandler,
    capturedRef: Ref.ObjectRef<*>
) : Consumer<kotlin.Pair<Int, List<AutoReplyRule2>?>> {
    override fun accept(pair: kotlin.Pair<Int, List<AutoReplyRule2>?>) {
        AppLog.logger.info("TAG_INFO_TEST", " -- getAutoreplyWhithIdOtherReplyCorrect subs " +
                "кол-во созданных данным автоответом = "
                + "${pair.second?.size}" + " --")

        when (pair.first) {
            1 -> {
                // For example, two rules with texts "a" and "b" append
                // "\na\n-----------\nb\n-----------". Flag 1 with a null list appends nothing.
                pair.second?.forEach {
                    val msgText = it.outgoingText
                    result.apply { element += "\n" + msgText + "\n-----------" }
                }
            }
            else -> {
                // Unlike the list branch, this message is appended without a leading newline.
                val msgText = handler.runner.context.getString(R.string.reply_info_get_created_empty)
                result.apply { element += msgText }
            }
        }
    }

}
