package com.syvarix.syvarix.utils

import android.app.ActivityManager
import android.content.Context

/**
 * Whether a service of this app (e.g. the accessibility service) is running now.
 */
class ServiceRunningChecker {
    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }
}
