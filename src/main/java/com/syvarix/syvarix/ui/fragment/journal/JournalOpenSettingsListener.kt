/*
 * Positive-button handler that opens the system notification settings for the fragment's app and
 * then dismisses the dialog. The intent depends on the API level. Any exception, including a null
 * context, is swallowed, and the dialog then stays open.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class JournalOpenSettingsListener(private val owner: JournalNotificationDialog) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        try {
            val i = Intent()
            when {
                // API 26 and up reads the public package extra.
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 -> {
                    i.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    i.putExtra(Settings.EXTRA_APP_PACKAGE, owner.fragment.context!!.packageName)
                }
                // API 21 to 25 uses the same action, with package and uid extras under plain
                // string keys.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    i.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    i.putExtra("app_package", owner.fragment.context!!.packageName)
                    i.putExtra("app_uid", owner.fragment.context!!.applicationInfo.uid)
                }
                else -> {
                    // Below API 21, the app's details page is opened, addressed by a package URI.
                    i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    i.addCategory(Intent.CATEGORY_DEFAULT)
                    i.data = Uri.parse("package:${owner.fragment.context!!.packageName}")
                }
            }
            owner.fragment.context!!.startActivity(i)
            d.dismiss()
        } catch (e: Exception) {
        }
    }
}
