package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import io.reactivex.Observable

/**
 * The create/edit screen of one auto-reply, as its helpers (alerts, save observers) and the screens
 * that open it use it. The recovered code lacks the screen's body: it edits the rule's incoming
 * words and reply text and saves them through SaveAutoReplyMapper and SaveReplyObserver; the rule's
 * extra conditions and QR code open in their activities, which edit the current reply.
 */
class CreateEditAutoReplyFragment : Fragment() {

    private var mainActivity: MainActivity2? = null
    var reply: AutoReplyRule2? = null
    var isNew: Boolean = true
    var isSubReply: Boolean = false
    var fromMultiLevel: Boolean = false
    private var vCardPermissionsRequested: Boolean = false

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
                it.arguments = Bundle().apply { putString("uuid", reply?.uuid) }
            }

        private val vCardPermissions = arrayOf(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        private const val vCardPermissionCode = 311
    }

    fun getMainActivity(): MainActivity2? = mainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity, and reads the
        // reply it edits back by uuid.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        if (reply == null) arguments?.getString("uuid")?.let { reply = AutoReplyMsgUtils.instance().loadReplyObservable(it).blockingFirst().second }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_create_edit_autoreply, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rule = reply ?: AutoReplyRule2().also { reply = it }
        AutoReplyMsgUtils.getInstance().setCurrentReply(rule)
        val incoming = view.findViewById<EditText>(R.id.edtxt_create_autoreply_incoming).apply { setText(rule.incomingText) }
        val outgoing = view.findViewById<EditText>(R.id.edtxt_create_autoreply_outgoing).apply { setText(rule.outgoingText) }
        view.findViewById<View>(R.id.btn_create_autoreply_save).setOnClickListener {
            rule.incomingText = incoming.text.toString()
            rule.outgoingText = outgoing.text.toString()
            Observable.just(Pair("", rule)).flatMap(SaveAutoReplyMapper).subscribe(SaveReplyObserver(this), ErrorLogConsumer)
        }
        view.findViewById<View>(R.id.btn_create_autoreply_extra).setOnClickListener {
            startActivity(Intent(requireContext(), ActivityExtraConditionAutoReply::class.java))
        }
        view.findViewById<View>(R.id.btn_create_autoreply_qrcode).setOnClickListener {
            startActivity(Intent(requireContext(), ActivityQRCodeManager::class.java))
        }
    }

    /** True when a vCard permission is refused and the system will not ask again. */
    fun isPermissionDenied(): Boolean = vCardPermissionsRequested && vCardPermissions.any { permission ->
        ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(permission)
    }

    /** Asks for the vCard permissions, or opens the app's settings once they are refused for good. */
    fun handleVCardPermission(denied: Boolean) {
        if (denied) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
        } else {
            vCardPermissionsRequested = true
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
