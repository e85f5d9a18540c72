/*
 * Writes a loaded SMS pattern's text into a shared Ref, followed by the configured SMS contact
 * text. For example, "Hi" plus " call us" stores "Hi call us".
 */
package com.syvarix.syvarix.ui.fragment.journal

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

internal class MessageTextConsumer(private val ref: Ref.ObjectRef<String>) : Consumer<SmsPattern> {

    override fun accept(msg: SmsPattern?) {
        // A null pattern leaves the Ref unchanged; a missing config or contact text appends
        // nothing.
        msg?.let { ref.element = msg.text + (ConfigUtil.instance.getConfig()
                ?.getContactText(PatternUtil.PatternType.smsType) ?: "") }
    }
}
