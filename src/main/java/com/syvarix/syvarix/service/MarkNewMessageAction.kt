/*
 * Marks that a new chat message has arrived. When invoked as a (Context) -> Unit function, it sets
 * the NEW_MESSAGE preference flag to true, posts true on EventBus, and then emits
 * NotificationUtil.newMessageReqCode on ChatBus, in that order.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.bus.ChatBus
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.NotificationUtil

object MarkNewMessageAction : (Context) -> Unit {

    override fun invoke(context: Context) {
        markNewMessage(context)
    }

    private fun markNewMessage(context: Context) {
        PrefHelper.instance.setBooleanValue(PrefHelper.Key.NEW_MESSAGE, true)
        EventBus.instanceLazy.postNewChatMessage(true)
        ChatBus.instanceLazy.emit(NotificationUtil.newMessageReqCode)

    }
}
