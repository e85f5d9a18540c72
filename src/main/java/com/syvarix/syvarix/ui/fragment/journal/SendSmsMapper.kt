package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.j_2
import io.reactivex.r.d_2

internal class SendSmsMapper(private val item: CallLogItem) : d_2<String, j_2<SmsPattern>> {

    /**
     * The incoming string is ignored. The result depends only on item.type and always requests the
     * WhatsApp pattern type.
     */
    override fun a(it: String): j_2<SmsPattern> {

        return PatternUtil.instanceLazy
                .loadPattern(item.type, PatternUtil.PatternType.whatsAppType)
    }
}
