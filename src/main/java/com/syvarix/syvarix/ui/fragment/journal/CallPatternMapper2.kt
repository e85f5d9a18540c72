/*
 * RxJava mapping function that turns any emission into a pattern lookup for the stored call log
 * item's type.
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.PatternUtil

import io.reactivex.Observable
import io.reactivex.functions.Function

internal class CallPatternMapper2(private val item: CallLogItem) : Function<String, Observable<SmsPattern?>> {
    /**
     * The string argument is unused, so the lookup is decided by the item's type and the WhatsApp
     * category.
     */
    override fun apply(it: String): Observable<SmsPattern?> = PatternUtil.instance.loadPattern(item.type, PatternUtil.PatternType.whatsAppCategory)
}
