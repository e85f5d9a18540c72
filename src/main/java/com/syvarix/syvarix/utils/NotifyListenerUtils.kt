package com.syvarix.syvarix.utils

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.text.TextUtils
import android.util.Log
import com.syvarix.syvarix.service.MessengerNotificationListenerService

class NotifyListenerUtils(private val context: Context) {

    companion object {
        private const val TAG = "NotifyListenerUtils"
    }

    private val enabledListenersKey = "enabled_notification_listeners"

    @Suppress("SameParameterValue")
    private fun hasBroadcastPending(cls: Class<out NotificationListenerService?>, requestCode: Int): Boolean {

        val intent = Intent(context, cls)

        // FLAG_NO_CREATE makes this a lookup only: it returns null when no matching PendingIntent
        // exists, and it never creates one.
        val pendingIntent: PendingIntent? =
            PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

        return pendingIntent != null
    }

    @Suppress("SameParameterValue")
    private fun hasServicePending(cls: Class<out NotificationListenerService?>, requestCode: Int): Boolean {

        val intent = Intent(context, cls )

        val pendingIntent: PendingIntent? =
            PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)

        return pendingIntent != null
    }

    private fun toggleComponentState(name: ComponentName) {
        val pm: PackageManager = context.packageManager

        // Disable comes first so the enable is a real state change. DONT_KILL_APP keeps the app
        // process alive through both calls.
        pm.setComponentEnabledSetting(name,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP)

        pm.setComponentEnabledSetting(name,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP)
    }

    fun isListenerRunning(): Boolean {
        val pm: PackageManager = context.packageManager

        val name = ComponentName(context, MessengerNotificationListenerService::class.java)
        pm.getComponentEnabledSetting(name)

        pm.getComponentEnabledSetting(name)


        // Both lookups use the same request code. A PendingIntent matches only when the request
        // code and the intent match.
        val hasSP = hasServicePending(MessengerNotificationListenerService::class.java, 40004004)
        val hasBP = hasBroadcastPending(MessengerNotificationListenerService::class.java, 40004004)

        // all three checks are always evaluated
        val result = (
                hasSP or
                        MessengerNotificationListenerService.isListenerActive() or
                        hasBP
                )
        if (result) {
            Log.i(TAG, "-----!MyNotificationListener запущен")
        }
        return result
    }

    fun ensureListenerRunning(): Boolean {
        // Toggles and re-checks once. There is no retry if the second check also fails.
        var _isRunning = isListenerRunning()

        if (!_isRunning) {
            toggleComponentState(ComponentName(context, MessengerNotificationListenerService::class.java))
            _isRunning = isListenerRunning()
        }

        return _isRunning
    }

    fun isComponentEnabled(): Boolean {
        val pm: PackageManager = context.packageManager
        val cdc = ComponentName(context, MessengerNotificationListenerService::class.java)
        val result = pm.getComponentEnabledSetting(cdc) ==
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED

        AppLog.logger.e(TAG, "NotifyListener component = $result")

        return result
    }

    fun isNotificationListenerEnabled(): Boolean {
        var enabled = false
        try {

            val pkgName = context.packageName
            val flat = Settings.Secure.getString(context.contentResolver, enabledListenersKey)

            val pm: PackageManager = context.packageManager
            val cdc = ComponentName(context, MessengerNotificationListenerService::class.java)
            pm.getComponentEnabledSetting(cdc)



            // A null or empty setting means no listener is enabled, so the method returns false.
            if (!TextUtils.isEmpty(flat)) {

                // The setting is a colon-separated list of flattened component names.
                val names = flat!!.split(":")
                var i = 0
                val n: Int = names.size
                while (i < n) {
                    // An entry that does not parse throws here, and the catch makes the whole
                    // check return false.
                    val cn = ComponentName.unflattenFromString(names[i])!!

                    // Any component from this package counts as a match, not only
                    // MessengerNotificationListenerService.
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        enabled = true
                        break
                    }
                    i++
                }
            }

            return enabled
        } catch (ex: Exception) {

            CrashReporter.CrashReporter.logException("Notify Listener Util", ex)

            return false
        }

    }
}
