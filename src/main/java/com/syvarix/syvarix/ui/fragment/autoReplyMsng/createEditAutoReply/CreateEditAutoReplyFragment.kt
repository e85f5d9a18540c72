package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2

/**
 * The create/edit screen of one auto-reply, as its helpers (alerts, save observers) and the screens
 * that open it use it. The screen's own body is not part of the recovered code.
 */
class CreateEditAutoReplyFragment : Fragment() {

    private var mainActivity: MainActivity2? = null
    var reply: AutoReplyRule2? = null
    var isNew: Boolean = true
    var isSubReply: Boolean = false
    var fromMultiLevel: Boolean = false

    companion object {
        @get:JvmName("tagValue")
        val tag: String = "CreateEditAutoReplyFragment"
        val TAG: String get() = tag

        fun getTag(): String = tag
        fun getFragmentTag(): String = tag

        fun newInstance(mainActivity: MainActivity2?): CreateEditAutoReplyFragment =
            CreateEditAutoReplyFragment().also { it.mainActivity = mainActivity }

        fun create(mainActivity: MainActivity2?, isNew: Boolean, reply: AutoReplyRule2?,
                   isSubReply: Boolean = false, fromMultiLevel: Boolean = false): CreateEditAutoReplyFragment =
            newInstance(mainActivity).also {
                it.isNew = isNew
                it.reply = reply
                it.isSubReply = isSubReply
                it.fromMultiLevel = fromMultiLevel
            }

        private val vCardPermissions = arrayOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        private const val vCardPermissionCode = 311
    }

    fun getMainActivity(): MainActivity2? = mainActivity

    /** True when a vCard permission is refused and the system will not ask again. */
    fun isPermissionDenied(): Boolean = vCardPermissions.any { permission ->
        ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(permission)
    }

    /** Asks for the vCard permissions, or opens the app's settings once they are refused for good. */
    fun handleVCardPermission(denied: Boolean) {
        if (denied) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
        } else {
            requestPermissions(vCardPermissions, vCardPermissionCode)
        }
    }

    /** The screen shows no permission state of its own. */
    fun refreshPermissionStatus() {
    }

    /** Dialogs of this screen keep the builder's look. */
    fun styleDialog(dialog: AlertDialog?) {
    }
}
