/*
 * Maps each incoming string to an observable of the SMS pattern for the call item's type. The
 * result depends only on item.type and the SMS pattern type, not on the string.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class SmsTextMapper(private val item: CallLogItem) : Function<String, Observable<SmsPattern?>> {

    override fun apply(name: String): Observable<SmsPattern?> {

        return PatternUtil.instance
                .loadPattern(item.type, PatternUtil.PatternType.smsType)
    }
}
