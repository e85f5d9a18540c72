/*
 * Records that a new chat message arrived and tells listeners on two buses. Calling the object as
 * a (Context) -> Unit runs the same steps. The context is accepted only to fit that function type.
 */
package com.syvarix.syvarix.utils

import android.content.Context

import com.syvarix.syvarix.model.bus.ChatBus
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper

internal object NewMessageNotifier : (Context) -> Unit {
    fun markNewMessageAndNotify(@Suppress("UNUSED_PARAMETER") context: Context) {
        // The flag is stored first, so it is already set when the two bus events below are posted.
        PrefHelper
            .Companion
            .getInstance()
            .putBoolean(
                PrefHelper.Key.NEW_MESSAGE,
                true
            )
        EventBus
            .instance
            .postNewChatMessage(true)
        // Emits the same request code NotificationUtil uses for new-message notifications.
        ChatBus
            .instance
            .emit(NotificationUtil.newMessageReqCode)
    }

    override fun invoke(context: Context) {
        markNewMessageAndNotify(context)
    }
}
