package com.syvarix.syvarix.model.receiver

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.SmsSender
import io.realm.Realm

/**
 * The app's accessibility service (messenger packages only, by its config): with auto send on, it presses the
 * messenger's Send button in the chat SendMessengerUtils opened, and marks that message (the last one still
 * "opened in messenger" for the package) sent, so the planner does not reopen it.
 */
class WhatsappAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val pack = event?.packageName?.toString() ?: return
        if (!PrefHelper.getInstance().isAutoTicSendMessenger()) return
        val send = findById(rootInActiveWindow, "$pack:id/send") ?: return
        Realm.getDefaultInstance().use { realm ->
            val opened = realm.where(SmsMessage2::class.java).equalTo("status", SmsSender.msngrOpenKey)
                    .equalTo("lastError", pack).sort("created").findAll().lastOrNull() ?: return
            if (send.performAction(AccessibilityNodeInfo.ACTION_CLICK)) realm.executeTransaction { opened.owner = SmsSender.soKey }
        }
    }

    private fun findById(node: AccessibilityNodeInfo?, id: String): AccessibilityNodeInfo? {
        if (node == null || node.viewIdResourceName == id) return node
        for (i in 0 until node.childCount) findById(node.getChild(i), id)?.let { return it }
        return null
    }

    override fun onInterrupt() {
    }
}
