package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.j_2
import io.reactivex.r.d_2

internal class SmsTextMapper(private val item: CallLogItem) : d_2<String, j_2<SmsPattern>> {

    /**
     * The name argument is ignored. The pattern depends only on item.type and the SMS pattern
     * type.
     */
    override fun a(name: String): j_2<SmsPattern> {

        return PatternUtil.instanceLazy
                .loadPattern(item.type, PatternUtil.PatternType.smsType)
    }
}
