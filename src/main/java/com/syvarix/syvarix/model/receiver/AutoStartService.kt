package com.syvarix.syvarix.model.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.ImmortalService
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ChatReaderUtils
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil

class AutoStartService : BroadcastReceiver() {

    /**
     * Each step has its own try block, so a failure in one does not stop the others. Every error
     * is logged and reported.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        AppLog.logger.info("AutoStartService", "OnReceive, Acion = ".plus(intent?.action))
        try {
            // Only a boot broadcast starts ImmortalService. Any other action still runs the
            // cleanup and notification steps below.
            if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
                val intent = Intent(context, ImmortalService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context?.startService(intent)
                }
                else {
                    context?.applicationContext?.startService(intent)
                }
                AppLog.logger.info("AutoStartService", "OnReceive, BOOT_COMPLETED")
            }
        }
        catch (er: Exception) {
            AppLog.logger.info("AutoStartService", "OnReceive, CATCH - er=" + er.toString())
            ErrorReporter.CrashReporter.report("AutoStartService",er)
        }

        try {
            // Old dialogs are cleared only while planner 15 is off.
            if(!PrefHelper.getInstance().isPlanner15Enabled) {
                // A null context throws here and is caught and reported.
                ChatReaderUtils(context!!).clearOldDialogs()
            }
        }
        catch (er: Exception) {
            AppLog.logger.info("AutoStartService", " - chat delete - error =" + er.toString())
            ErrorReporter.CrashReporter.report("AutoStartService",er)
        }

        try {
            NotificationUtil(context!!).createDefaultNotification()
        }
        catch (er: Exception) {
            AppLog.logger.info("AutoStartService", " - create def notify - error =" + er.toString())
            ErrorReporter.CrashReporter.report("AutoStartService",er)
        }
    }

}
