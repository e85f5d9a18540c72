package com.syvarix.syvarix.utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * Whether an accessibility service of this app is switched on in the system settings.
 */
class ServiceChecker {
    fun isServiceEnabled(context: Context, serviceClass: Class<*>): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val component = ComponentName(context, serviceClass)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }
}
