/*
 * RxJava mapping function that turns each AutoReplyRule2 into the Observable<Boolean> returned
 * when AutoReplyMsgUtils saves it, the shape flatMap expects.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object ReputationCompanyMapper : Function<AutoReplyRule2, Observable<Boolean>> {

    override fun apply(it: AutoReplyRule2): Observable<Boolean> {
        return AutoReplyMsgUtils.getInstance().saveReply(it)
    }

}
