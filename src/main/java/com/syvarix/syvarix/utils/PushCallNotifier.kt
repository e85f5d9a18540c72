/*
 * Emits the push-call request code on PushCallBus. The object is usable as a (Context) -> Unit
 * callback.
 */
package com.syvarix.syvarix.utils

import android.content.Context

import com.syvarix.syvarix.model.bus.PushCallBus

internal object PushCallNotifier : (Context) -> Unit {
    /**
     * The context is ignored; only the bus emission happens.
     */
    fun postPushCallEvent(@Suppress("UNUSED_PARAMETER") context: Context) {
        PushCallBus
            .instance
            .emit(NotificationUtil.pushCallReqCode)
    }

    override fun invoke(context: Context) {
        postPushCallEvent(context)
    }
}
