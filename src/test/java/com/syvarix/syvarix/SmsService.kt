package com.syvarix.syvarix

import android.os.Binder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

/**
 * The phone's SMS service ("isms"), which Robolectric does not register: SmsManager asks it for the SMS SIM
 * ([preferredSubId]) and whether SMS goes over IMS (no); Robolectric's ShadowSmsManager records the sends.
 */
object SmsService {
    fun install(preferredSubId: Int) = ShadowServiceManager.addBinderService("isms", ISms::class.java,
            Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { sms, method, _ ->
                when {
                    method.name == "getPreferredSmsSubscription" -> preferredSubId
                    method.name == "asBinder" -> Binder().apply { attachInterface(sms as ISms, ISms::class.java.name) }
                    method.returnType == Boolean::class.javaPrimitiveType -> false
                    else -> null
                }
            } as ISms)
}
