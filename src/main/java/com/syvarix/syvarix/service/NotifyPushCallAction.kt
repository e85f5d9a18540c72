/*
 * When invoked as a (Context) -> Unit function, it emits NotificationUtil.pushCallReqCode on
 * PushCallBus and does nothing else.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.model.bus.PushCallBus
import com.syvarix.syvarix.utils.NotificationUtil

object NotifyPushCallAction : (Context) -> Unit {

    override fun invoke(context: Context) {
        notifyPushCall(context)
    }


    private fun notifyPushCall(context: Context) {
        PushCallBus.instanceLazy.emit(NotificationUtil.pushCallReqCode)
    }
}
