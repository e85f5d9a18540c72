/*
 * Callback that calls showSendSmsRetryNotification on a NotificationUtil built from the
 * application context. It passes the list's size as count, a fixed sim "1" and the Ref's call
 * identifiers, which must hold an ArrayList of strings.
 */
package com.syvarix.syvarix.service

import android.content.Context
import com.syvarix.syvarix.utils.NotificationUtil
import kotlin.jvm.internal.Ref

class SendWaNotificationAction(private val list: List<Any?>, private val araCallId: Ref.ObjectRef<Any?>) : kotlin.jvm.functions.Function1<Context, kotlin.Unit> {
    override fun invoke(p1: Context) {
        val applicationContext = p1.applicationContext
        val notificationUtil = NotificationUtil(applicationContext)
        notificationUtil.showSendSmsRetryNotification(
                count = list?.size ?: 0,
                spam = 0,
                category = null,
                simNumber = "1",
                callUuids = (araCallId.element as ArrayList<String>).toTypedArray()
        )
    }
}
