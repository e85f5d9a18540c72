/*
 * Runs a quick-send screen. The user enters a phone number and a text, ticks channels (SMS and
 * three messenger boxes), and sendSms builds an outgoing message from the form plus the
 * companion's shared pendingMessage, then hands it to each ticked channel. onViewCreated wires
 * every widget, restores switch and checkbox states from PrefHelper, and calls
 * setSendVCardStatusFastSend and refreshQrCodeSection. A pattern picked in SelectPatternActivity
 * comes back through onActivityResult into pendingMessage and the text field. The vCard checkbox
 * depends on checkVCardStatus, and permission requests made from it return to
 * onRequestPermissionsResult, which rebuilds the checkbox. Because pendingMessage lives in the
 * companion object, every instance of this fragment reads and writes the same draft.
 */
package com.syvarix.syvarix.ui.fragment.fastsend

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.SendMessengerUtils
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.activity.select_pattern.SelectPatternActivity
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.QrCodeRepository
import com.syvarix.syvarix.utils.SmsSender
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import java.io.File
import java.util.UUID

/**
 * All form state lives in the widgets, in PrefHelper and in the shared pendingMessage. Rebuilding
 * the view reads it back from those, except the SMS box and the text field, which start from the
 * layout.
 */
class MessageFastSend : Fragment() {

    /**
     * Nullable because the safe cast in onCreate yields null for a host of another type instead of
     * throwing.
     */
    private var toolbarHost: MainActivity2? = null

    /**
     * Request code compared in onActivityResult to recognise the result of the
     * SelectPatternActivity started by openSelectPattern.
     */
    private val requestCodePattern = 3344

    /**
     * Compared in onRequestPermissionsResult, where a match re-evaluates the vCard checkbox just
     * like requestCodePermissions.
     */
    private val requestCodeContacts = 9523
    /**
     * Set in onCreateView and never cleared. Every handler below dereferences it with !!, so they
     * assume onCreateView has already run.
     */
    private var rootView: View? = null
    /**
     * Used for the permission dialog in requestContactPermissions and passed to the activity's
     * startActivityForResult when the settings screen is opened.
     */
    private val requestCodePermissions = 9524
    /**
     * Becomes true when the first grant result for requestCodePermissions is a denial, and stays
     * true for the life of this instance. isContactPermissionDenied hands it to
     * requestContactPermissions to pick between dialog and settings.
     */
    private var contactPermissionDenied = false


    /**
     * Each creation sets muted to true and simIndex to MessagesUtil.MessageType.other on the
     * shared draft. Any value a previous instance left in these two fields is overwritten, and the
     * vCard checkbox in onViewCreated starts from this muted value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (toolbarHost == null) toolbarHost = activity as? MainActivity2
        arguments?.let {
            it.getString(ARG_PARAM1)
            it.getString(ARG_PARAM2)
        }
        pendingMessage.muted = true
        pendingMessage.simIndex = MessagesUtil.MessageType.other
    }

    /**
     * Only inflates the layout and keeps it in rootView; all wiring happens in onViewCreated,
     * which runs after this returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val vRoot = inflater.inflate(R.layout.fragment_message_fast_send, container, false)
        rootView = vRoot
        return rootView
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Wires the controls in this order: toolbar help, pattern and send buttons, number prefill and
     * colouring, one-time help, promotion-URL switch, messenger boxes, clear button, vCard box, QR
     * section. Each saved state is applied with setChecked before that widget's listener is
     * attached, so restoring state does not fire the listeners or write back to PrefHelper.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // toolbarHost is set by newInstance or taken from the host in onCreate. When it is null the
        // toolbar setup is skipped.
        val toolBar = toolbarHost?.createToolbar(R.string.fragment_fast_send_msg_btn_send, true)

        // The toolbar's right button is reused as the help toggle: it is made visible and given
        // the help icon.
        toolBar?.findViewById<ImageButton>(R.id.rightButton)?.apply { visibility = View.VISIBLE }
        toolBar?.findViewById<ImageButton>(R.id.rightButton)
            ?.apply { setImageResource(R.drawable.ic_live_help) }

        // toggles the help card
        toolBar?.findViewById<ImageButton>(R.id.rightButton)
            ?.setOnClickListener {
                // Any state other than GONE, including INVISIBLE, counts as shown, so a click
                // hides the card.
                if (rootView!!.findViewById<CardView>(R.id.ffs_cardview_help).visibility == View.GONE) {
                    rootView!!.findViewById<CardView>(R.id.ffs_cardview_help).visibility =
                        View.VISIBLE
                } else {
                    rootView!!.findViewById<CardView>(R.id.ffs_cardview_help).visibility =
                        View.GONE
                }
            }

        // Both buttons only delegate. openSelectPattern and sendSms read the checkboxes and fields
        // at click time, not at wiring time.
        rootView!!.findViewById<Button>(R.id.selectsmspatternbutton).setOnClickListener {
            openSelectPattern()
        }
        rootView!!.findViewById<Button>(R.id.fastSendSend).setOnClickListener {
            sendSms()
        }

        // Prefills the number with the configured country code only when both the config and its
        // country are non-null; otherwise the layout's text stays.
        val config2 = ConfigUtil.instance.getConfig()

        val coutry2 = config2?.country


        if (coutry2 != null) {
            val country_code2 = coutry2.getCountryCode()
            rootView!!.findViewById<EditText>(R.id.ffs_edt_number).setText(country_code2)
        }



        // This watcher is added after the prefill, so the prefilled country code keeps the default
        // colour until the first edit.
        rootView!!.findViewById<EditText>(R.id.ffs_edt_number)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(
                    s: CharSequence, start: Int,
                    count: Int, after: Int
                ) {
                }

                // The whole text is tested on every change. Green when PrefixUtil.isMobile accepts
                // it, red otherwise, so a partly typed number shows red until it is complete.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val ss = s.toString()
                    if (PrefixUtil.instance.isMobile(ss)) {
                        rootView!!.findViewById<EditText>(R.id.ffs_edt_number).setTextColor(
                            context!!.resources
                                .getColor(R.color.colorGreen)
                        )
                    } else {
                        rootView!!.findViewById<EditText>(R.id.ffs_edt_number)
                            .setTextColor(Color.RED)
                    }
                }
            })
        // The help dialog reappears on every view creation until the user presses OK once. Only
        // that button stores KEY_ALERT_FAST_SEND_HELP, so closing the dialog another way shows it
        // again next time.
        val rSS = PrefHelper.getInstance()
        if (!rSS.getStateFlag(PrefHelper.Key.KEY_ALERT_FAST_SEND_HELP)) {
            val textMsg2 = context!!.getString(R.string.fragment_fast_send_msg_info)
            fAlertShowbFastSendHelper(textMsg2, PrefHelper.Key.KEY_ALERT_FAST_SEND_HELP)
        }

        // One-time initialisation: the first run turns the promotion-URL switch on and sets the
        // start flag, so later runs never override the user's choice.
        if (!rSS.getStateFlag(PrefHelper.Key.KEY_STATE_START_SWITCH_FAST_SEND_ADD_URL)) {
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_STATE_START_SWITCH_FAST_SEND_ADD_URL, true)
            PrefHelper.getInstance()
                .setBooleanValue(PrefHelper.Key.KEY_STATE_SWITCH_FAST_SEND_ADD_URL, true)
        }
        // The label shows the stored promotion URL while the switch is on and the generic prompt
        // while it is off. The listener below keeps the same mapping.
        val flagStartSwitch =
            PrefHelper.getInstance().getStateFlag(PrefHelper.Key.KEY_STATE_SWITCH_FAST_SEND_ADD_URL)
        if (flagStartSwitch) {
            rootView!!.findViewById<TextView>(R.id.messageFastSendAddUrlPromotionText)
                .setText(PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_PROMOTION_URL))
        } else
            rootView!!.findViewById<TextView>(R.id.messageFastSendAddUrlPromotionText)
                .setText(R.string.fragment_fast_send_msg_swt_add_url)

        rootView!!.findViewById<Switch>(R.id.switch_fastsend_url_online_vizitka)
            .setChecked(flagStartSwitch)

        // Each toggle is saved to KEY_STATE_SWITCH_FAST_SEND_ADD_URL, which the next onViewCreated
        // reads back. Turning it on also shows a one-time explanation until its OK is pressed.
        rootView!!.findViewById<Switch>(R.id.switch_fastsend_url_online_vizitka)
            .setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {

                    if (!PrefHelper.getInstance()
                            .getStateFlag(PrefHelper.Key.KEY_ALERT_FAST_SEND_ADD_URL_HELP)
                    ) {
                        val textMsg5 = context!!.getString(R.string.fragment_fast_send_msg_add_url_alert_text)
                        fAlertShowbFastSendHelper(
                            textMsg5,
                            PrefHelper.Key.KEY_ALERT_FAST_SEND_ADD_URL_HELP
                        )
                    }
                    rootView!!.findViewById<TextView>(R.id.messageFastSendAddUrlPromotionText)
                        .setText(
                            PrefHelper.getInstance()
                                .getString2(PrefHelper.Key.KEY_PROMOTION_URL)
                        )
                } else
                    rootView!!.findViewById<TextView>(R.id.messageFastSendAddUrlPromotionText)
                        .setText(R.string.fragment_fast_send_msg_swt_add_url)
                // Sits outside the if/else, so both on and off are stored.
                PrefHelper.getInstance()
                    .setBooleanValue(PrefHelper.Key.KEY_STATE_SWITCH_FAST_SEND_ADD_URL, isChecked)

            })

        // Initial messenger choice. A default package equal to com.whatsapp (case ignored) ticks
        // ffs_chkbx_messanger; any other value ticks ffs_chkbx_messanger_whats_b.
        if (PrefHelper.getInstance().getDefaultWhatsAppPackage()
                .equals("com.whatsapp", ignoreCase = true)
        ) {
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger).setChecked(true)
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b).setChecked(false)
        } else {
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger).setChecked(false)
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b).setChecked(true)
        }
        // A default messenger other than "1" overrides the choice above: only the vib box ends up
        // ticked. Example: package com.whatsapp with messenger "2" gives vib on, messanger off and
        // whats_b off. With "1" the vib box keeps its layout state.
        if (!PrefHelper.getInstance().getDefMessenger().equals("1")) {
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_vib).setChecked(true)
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger).setChecked(false)
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b).setChecked(false)
        }

        // The messanger and whats_b boxes exclude each other. Ticking one clears the other, and
        // unticking does nothing, so both may be off. The vib box has no such link and can be
        // combined with either.
        rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger).setChecked(false)
                    }
                }
            })

        (rootView!!.findViewById<ImageButton>(R.id.messageFastSendEditTextRemove) as ImageButton).setOnClickListener {
            // Clears only the draft's pendingText and subject and the shown file name. The typed
            // text, category and the parsed mdFiles stay as they were.
            pendingMessage.pendingText = ""
            pendingMessage.subject = ""
            (rootView!!.findViewById<TextView>(R.id.tvFileNameFastSend) as TextView).text =
                ""
        }

        // Mirror of the whats_b listener: ticking this box clears the other one.
        rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (isChecked) {
                        rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b)
                            .setChecked(false)
                    }
                }
            })

        // Starts from pendingMessage.muted, which is true after onCreate unless a picked pattern
        // set it since. setSendVCardStatusFastSend then relabels the box and installs the listener
        // for the current mode.
        rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard).setChecked(pendingMessage.muted)

        // Also run from the help button below. Tapping it re-checks the VCF path and permissions
        // after they change outside this screen.
        setSendVCardStatusFastSend()

        (rootView!!.findViewById<ImageButton>(R.id.messageFastSendVCardHelpDialog) as ImageButton).setOnClickListener {
            setSendVCardStatusFastSend()
        }


        // Runs last. It needs rootView and context and starts the asynchronous QR preparation.
        refreshQrCodeSection()

    }


    /**
     * Handles only requestCodePattern. The settings screen from openPermissionSettings is started
     * on the activity, so its result reaches the activity instead of this method. A cancelled
     * result or a null intent leaves the draft and form untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        AppLog.logger.info(TAG, "onActivityResult = data ${data?.extras}")

        if (requestCode == requestCodePattern) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.getStringExtra("resultMessage")
                val pattern = data.getStringExtra("message")
                val patternSubject = data.getStringExtra("files_uric")
                val patternNameFile = data.getStringExtra("files_names")
                val needSeparate = data.getBooleanExtra("files_separate", false)
                val needSendVCard = data.getBooleanExtra("bNeedSendVCard", false)
                // Attachments arrive as a JSON array of AttachedFile. An absent or empty string
                // clears both the raw JSON and the parsed list; otherwise the JSON is stored and
                // the Gson-parsed array is passed to addMdFiles.
                val patternFile: String? = data.getStringExtra("json_array_mdfile")
                if (patternFile == null || patternFile.isEmpty()) {
                    pendingMessage.jsonMdFile = ""
                    pendingMessage.mdFiles = null
                } else {
                    pendingMessage.jsonMdFile = patternFile
                    val array = Gson().fromJson(
                        patternFile,
                        Array<AttachedFile>::class.java
                    )
                    pendingMessage.addMdFiles(array)
                }


                // Extras map onto draft fields: message goes to category, files_uric to subject,
                // files_names to pendingText, files_separate to enabled and bNeedSendVCard to
                // muted. sendSms later starts from these fields.
                pendingMessage.category = pattern
                pendingMessage.subject = patternSubject
                pendingMessage.pendingText = patternNameFile
                pendingMessage.enabled = needSeparate


                // Both flags are reset to false for every pattern picked.
                pendingMessage.delivered = false
                pendingMessage.archived = false
                pendingMessage.muted = needSendVCard

                pendingMessage.category
                // The pattern text replaces whatever was typed, because sendSms takes the text
                // from this field rather than from pendingMessage.category.
                rootView!!.findViewById<EditText>(R.id.ffs_edt_text)
                    .setText(pattern)
                // The box follows the pattern's vCard flag only when checkVCardStatus reports no
                // error. In the error state it keeps the red error label from
                // setSendVCardStatusFastSend.
                if (!checkVCardStatus().first) {
                    rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard)
                        .setChecked(pendingMessage.muted)

                    (rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard) as CheckBox).setText(
                        getString(if (pendingMessage.muted) R.string.frg_fast_sendvcard_state_on else R.string.frg_fast_sendvcard_state_off)
                    )
                }

                // The file row is shown only when the pattern supplied file names in pendingText;
                // otherwise it is emptied and hidden.
                if (pendingMessage.pendingText.isNullOrEmpty()) {


                    (rootView!!.findViewById<TextView>(R.id.tvFileNameFastSend) as TextView).setText("")
                    (rootView!!.findViewById<LinearLayout>(R.id.lnrka_fastsend_file_name) as LinearLayout).visibility =
                        View.GONE

                } else {
                    (rootView!!.findViewById<LinearLayout>(R.id.lnrka_fastsend_file_name) as LinearLayout).visibility =
                        View.VISIBLE
                    (rootView!!.findViewById<TextView>(R.id.tvFileNameFastSend) as TextView).setText(
                        pendingMessage.pendingText
                    )
                }

                AppLog.logger.info(TAG, "message text = " + messageText)
            }
        }
    }


    /**
     * Chooses between the system permission dialog and the app settings screen. Callers pass
     * contactPermissionDenied, so in a fresh instance the dialog is always used. After a denial,
     * settings open only when the READ_CONTACTS rationale is not to be shown and
     * READ_EXTERNAL_STORAGE is still missing.
     */
    fun requestContactPermissions(bUserClick_cancle_contact: Boolean) {

        if (bUserClick_cancle_contact) {
            // After a denial, a false shouldShowRequestPermissionRationale means further prompts
            // are blocked. Combined with READ_EXTERNAL_STORAGE not being granted, that sends the
            // user to the app settings page instead of a dialog.
            val readContactsNeedRequest =
                !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)
            val readExtStorageNeedRequest = (ContextCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
            // Worked case: READ_CONTACTS denied with further prompts blocked makes the rationale
            // false, so the first term is true. Storage not granted makes the second true, so
            // settings open with the instruction toast. A granted READ_CONTACTS also gives a false
            // rationale, so it takes the same path while storage is missing.
            val needPermission = readContactsNeedRequest and
                    readExtStorageNeedRequest
            if (needPermission) {
                val title = getString(R.string.preference_perms_stat_attention_share)
                val description =
                    getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions)
                openPermissionSettings(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    title,
                    description,
                    requestCodePermissions,
                    true
                )
            } else {
                // All four contact and storage permissions are requested under one code.
                // onRequestPermissionsResult inspects only the first result, which is
                // READ_CONTACTS.
                requestPermissions(
                    arrayOf(
                        android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.WRITE_CONTACTS,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    requestCodePermissions
                )
            }
        } else {
            // Before any denial in this instance, the dialog is requested without the settings
            // check.
            requestPermissions(
                arrayOf(
                    android.Manifest.permission.READ_CONTACTS,
                    android.Manifest.permission.WRITE_CONTACTS,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                requestCodePermissions
            )
        }

    }

    /**
     * Returns (error, description). error is true when the stored VCF path is null or empty, or
     * when read or write external storage access is missing. On error the description is the
     * frg_fast_sendvcard_errorcheckbox text followed by the reasons; otherwise it is an empty
     * string. Example: empty path with permissions granted gives (true, prefix + " " + " " +
     * no-generate text).
     */
    private fun checkVCardStatus(): Pair<Boolean, String> {
        val vcardPatch = PrefHelper.getInstance()
            .getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)

        val permissionsOK =
            PermissionChecker(context!!).canReadExternalStorage() and PermissionChecker(
                context!!
            ).canWriteExternalStorage()
        var errorDescription = ""
        // Only the stored string is tested, not whether a file exists at that path.
        val emptyVcardPath = vcardPatch == null || vcardPatch.isNullOrEmpty()

        if (emptyVcardPath) {
            errorDescription =
                errorDescription.plus(" ").plus(context?.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_generate))
        }

        if (!permissionsOK) {

            // Appended with no separator, so when both reasons apply the permission text follows
            // the no-generate text directly.
            errorDescription =
                errorDescription.plus(context?.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_permission_readextstrg))

        }

        val errorState = (!permissionsOK) or emptyVcardPath
        if (errorState) {
            // The general error prefix goes in front of whatever reasons were collected above.
            errorDescription =
                context?.getString(R.string.frg_fast_sendvcard_errorcheckbox).plus(" ")
                    .plus(errorDescription)
        }
        return Pair(errorState, errorDescription)

    }

    /**
     * Builds a "package:" URI for this app with the settings action in strPerm and starts it
     * through the activity under intReqCode. When toastNeed is true, strPermTextForTost is shown
     * as a short toast alongside.
     */
    private fun openPermissionSettings(
        strPerm: String,
        strPermBottomDEscr: String,
        strPermTextForTost: String,
        intReqCode: Int,
        toastNeed: Boolean
    ) {
        val intent = Intent(strPerm, Uri.parse("package:" + context?.packageName))
        activity?.startActivityForResult(intent, intReqCode)
        if (toastNeed) {
            context?.toast(strPermTextForTost)
        }
    }

    /**
     * Rebuilds the vCard box from checkVCardStatus and replaces its listener on every call. In the
     * error state it shows the red reasons, and any toggle asks for permissions instead of
     * changing the draft. Otherwise it shows the black on/off label for pendingMessage.muted, and
     * toggles write straight to the shared draft. This lets the box switch modes after permissions
     * or the VCF path change.
     */
    fun setSendVCardStatusFastSend() {
        val checkVcard = checkVCardStatus()
        if (checkVcard.first) {
            (rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard) as CheckBox).text = checkVcard.second
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard)
                .setTextColor(resources.getColor(R.color.colorRed))
            // Replacing the listener means only one mode's handler is active at a time; the ticked
            // state itself is not reset here.
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard)
                .setOnCheckedChangeListener { _, _ ->
                    requestContactPermissions(isContactPermissionDenied())
                }

        } else {

            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard)
                .setTextColor(resources.getColor(R.color.colorBlack))
            (rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard) as CheckBox).setText(
                getString(if (pendingMessage.muted) R.string.frg_fast_sendvcard_state_on else R.string.frg_fast_sendvcard_state_off)
            )
            // Writes the flag into the shared draft, so the choice carries over to other instances
            // and to the next pattern-free send.
            rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard)
                .setOnCheckedChangeListener { buttonView, isChecked ->

                    pendingMessage.muted = isChecked

                    (rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard) as CheckBox).setText(
                        getString(if (isChecked) R.string.frg_fast_sendvcard_state_on else R.string.frg_fast_sendvcard_state_off)
                    )
                }
        }

    }


    /**
     * A READ_CONTACTS denial in the first slot sets contactPermissionDenied, so the next toggle
     * may go to settings. The box is re-evaluated after every result for either code, which lets
     * it leave error mode once access is granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCodePermissions) {
            // An empty array, as delivered when the request is interrupted, leaves the denial flag
            // unchanged.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    contactPermissionDenied = true
                }
            }
            setSendVCardStatusFastSend()
        }


        if (requestCode == requestCodeContacts) {
            if (grantResults.isNotEmpty()) {
                val t = grantResults[0]
            }
            setSendVCardStatusFastSend()
        }


    }

    /**
     * Starts SelectPatternActivity for a result under requestCodePattern, flagged with
     * massSendKey. The SMS box at click time picks the set: SMS type and category when ticked,
     * otherwise outgoing type with the whatsApp category, whatever the messenger boxes show.
     * Launch failures are only logged.
     */
    fun openSelectPattern() {
        try {
            AppLog.logger.info(TAG, "fStartActivitySelectSmsPattern from FAST SEND")
            val countryIntent = Intent(context, SelectPatternActivity::class.java)
            countryIntent.putExtra(SelectPatternActivity.massSendKey, true)
            val sms = rootView!!.findViewById<CheckBox>(R.id.ffs_chkbx_sms)
            if (sms.isChecked) {
                countryIntent.putExtra(
                    SelectPatternActivity.typeKey,
                    PatternUtil.PatternType.smsType
                )
                countryIntent.putExtra(
                    SelectPatternActivity.categoryKey,
                    PatternUtil.PatternType.smsCategory
                )
            } else {
                countryIntent.putExtra(
                    SelectPatternActivity.typeKey,
                    PatternUtil.PatternType.outgoingType
                )
                countryIntent.putExtra(
                    SelectPatternActivity.categoryKey,
                    PatternUtil.PatternType.whatsAppType
                )
            }
            startActivityForResult(countryIntent, requestCodePattern)
        } catch (t: Exception) {
            ErrorReporter.logError(TAG + "_fStartActivity for select pattern FFS", t)
        }

    }


    /**
     * Sets up the QR block in three stages. KEY_QR_CODE_SHOWED sets the toggle text and image
     * visibility. checkQrCodeState sets the error text and overwrites the toggle text with load or
     * error. Then prepareQrCode runs on the io scheduler and, on the main thread, loads the image
     * and restores text and visibility from the flag. The share button stays hidden until a file
     * exists and the image is shown.
     */
    fun refreshQrCodeSection() {

        val flagQrCodeShow = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_QR_CODE_SHOWED)
        rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr)
            .visibility = View.GONE
        if (flagQrCodeShow) {


            rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr).text =
                context?.getString(R.string.push_state_histor_hide)
            rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility = View.VISIBLE

        } else {
            rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr).text =
                context?.getString(R.string.push_state_histor_see)
            rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility = View.GONE

        }
        // When the first value is false, the second is shown as the error text. In both branches
        // the toggle text chosen above is replaced.
        val prepareState = QrCodeRepository(context!!).checkQrCodeState()
        if (prepareState.first) {
            rootView!!.findViewById<TextView>(R.id.MessageFastSendQRCodeErrorText)
                ?.apply { visibility = View.GONE }
            rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr).text =
                context?.getString(R.string.load)

        } else {
            rootView!!.findViewById<TextView>(R.id.MessageFastSendQRCodeErrorText)
                ?.apply { visibility = View.VISIBLE }
            rootView!!.findViewById<TextView>(R.id.MessageFastSendQRCodeErrorText)
                ?.text = prepareState.second
            rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr).text =
                context?.getString(R.string.error)

        }
        (rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr)
                as Button).setOnClickListener {
            if (rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility == View.VISIBLE) {
                PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_QR_CODE_SHOWED, false)
                (rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr)
                        as Button).text = context?.getString(R.string.push_state_histor_see)
                rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                    View.GONE
                rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility = View.GONE
            } else {
                PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_QR_CODE_SHOWED, true)
                rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr).text =
                    context?.getString(R.string.push_state_histor_hide)
                rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                    View.VISIBLE
                rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility = View.VISIBLE
            }
        }

        // The result arrives later on the main thread, so the callback checks isAdded before
        // touching views or context.
        val createQrObservable = QrCodeRepository(context!!).prepareQrCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        createQrObservable
            .subscribe({
                if (isAdded) {
                    // The image is loaded only for statusCreated or statusActual with an existing
                    // file at KEY_QR_CODE_PATCH; every other outcome hides the share button.
                    if ((it.first == QrCodeRepository.statusCreated)
                        or (it.first == QrCodeRepository.statusActual)
                    ) {

                        val filePathQRCodePath =
                            PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_QR_CODE_PATCH)

                        val fileQRCode = File(filePathQRCodePath)
                        if (fileQRCode.exists()) {
                            val uri = fileQRCode.toUri()
                            rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode)
                                .setImageURI(uri)

                            // Restores shown or hidden from the preference and replaces the load
                            // or error text set earlier.
                            if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_QR_CODE_SHOWED)) {
                                (rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr)
                                        as Button).text =
                                    context?.getString(R.string.push_state_histor_hide)
                                rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility =
                                    View.VISIBLE
                                rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                                    View.VISIBLE


                            } else {
                                (rootView!!.findViewById<Button>(R.id.whatsvib_btnshowqr)
                                        as Button).text =
                                    context?.getString(R.string.push_state_histor_see)
                                rootView!!.findViewById<ImageView>(R.id.whatsvib_imgv_qrcode).visibility =
                                    View.GONE
                                rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                                    View.GONE
                            }

                            rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr)
                                .setOnClickListener {
                                    shareQrCode()
                                }

                        } else rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                            View.GONE
                    } else
                        rootView!!.findViewById<AppCompatButton>(R.id.whatsvib_imgbtn_shareqr).visibility =
                            View.GONE

                    // Every status except statusActual, including statusCreated, is reported in a
                    // long toast carrying the repository's message.
                    if (it.first != QrCodeRepository.statusActual)
                        if (context != null) {
                            context!!.longToast(it.second)

                        }
                }
                // Logged whether or not the fragment is still added.
                AppLog.logger.info(TAG, " - create QR = ${it.second}- ")
            }, {
                // Failures are only logged, so the toggle keeps the load text set before the
                // subscription.
                ErrorReporter.logError(TAG + ".ShowQR", it)
            })
    }

    /**
     * Shares the stored QR image through the FileProvider authority, so the receiving app gets a
     * content URI instead of a file path, and the chooser picks the target. A missing file does
     * nothing. Exceptions, such as a file outside the provider's configured paths, are logged
     * without telling the user.
     */
    fun shareQrCode() {
        try {
            val filePathQRCodePathTemp =
                PrefHelper.getInstance()
                    .getString2(PrefHelper.Key.KEY_QR_CODE_PATCH)
            val fileQRCodeTemp = File(filePathQRCodePathTemp)
            if (fileQRCodeTemp.exists()) {

                val fileUri =
                    FileProvider.getUriForFile(
                        context!!,
                        "com.syvarix.syvarix.provider",
                        fileQRCodeTemp
                    )


                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                shareIntent.type = "image/jpeg"
                startActivity(
                    Intent.createChooser(
                        shareIntent,
                        resources.getText(R.string.share)
                    )
                )
            }
        } catch (exc: Exception) {
            AppLog.logger.error(
                TAG,
                " - Share QR ERROR  = ${exc.message} - "
            )
            ErrorReporter.logError(TAG + " ShareQR", exc)
        }

    }


    /**
     * Read by the vCard box's error-mode listener to choose the path in requestContactPermissions.
     */
    fun isContactPermissionDenied() : Boolean {
       return contactPermissionDenied
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Fills a copy of the shared draft from the form and sends it over every checked channel.
     * Errors are only reported, with no message to the user.
     */
    private fun sendSms() {
        try {

            // Fields below are set on the object copyMessage returns, not on pendingMessage. The
            // number goes into both tag and title, and the uuid is the elapsed-realtime
            // milliseconds as a string.
            val sms = MessagesUtil.instance.copyMessage(pendingMessage)
            sms.tag = requireView().findViewById<EditText>(R.id.ffs_edt_number).text.toString()
            sms.title = requireView().findViewById<EditText>(R.id.ffs_edt_number).text.toString()
            sms.uuid = SystemClock.elapsedRealtime().toString()

            sms.category =
                requireView().findViewById<EditText>(R.id.ffs_edt_text).text.toString()

            // The vCard is attached only when the box is ticked and checkVCardStatus reports no
            // error, so ticking it in error mode has no effect on the send.
            sms.muted = requireView().findViewById<CheckBox>(R.id.ffs_chkbx_send_vcard).isChecked and
                    !checkVCardStatus().first

            // with an empty text only the vCard file is sent
            if (sms.muted and (sms.category == "")) {
                sms.subject =
                    PrefHelper.getInstance()
                        .getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)
                sms.pendingText = getString(R.string.vcard_file_name)
                sms.muted = false
                // A single space rather than an empty string. Worked case: ticked box, valid path,
                // empty text gives subject = VCF path, pendingText = vcard_file_name, muted false
                // and category " ", which passes the empty-text check below.
                sms.category = " "
            }




            // Example: text "Hi" with the switch on becomes "Hi", a newline and the URL. An empty
            // text becomes just the URL, which then counts as a non-empty message.
            if (requireView().findViewById<Switch>(R.id.switch_fastsend_url_online_vizitka).isChecked) {
                sms.category =
                    sms.category + (if (sms.category == "") "" else "\n") + (
                            PrefHelper.getInstance()
                                .getString2(PrefHelper.Key.KEY_PROMOTION_URL))
            }


            // The normalised number is written back to the field so the user sees what is sent.
            // tag!! relies on the value set from the field above.
            sms.tag = PrefixUtil.instance.normalizeNumber(sms.tag!!)
            requireView().findViewById<EditText>(R.id.ffs_edt_number).setText(sms.tag)



            // Infix and and or share one precedence and group left to right, so this is (empty
            // text and no vCard) or empty number. Either case shows the need-number-or-text toast
            // and nothing is sent.
            if ((sms.category == "") and !sms.muted or
                (sms.tag == "")
            ) {
                context?.toast(R.string.fragment_fast_send_msg_toat_need_numberortext)
            } else if (
                    (

                            requireView().findViewById<CheckBox>(R.id.ffs_chkbx_sms).isChecked or
                                    requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger).isChecked or
                                    requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger_vib).isChecked or
                                    requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b).isChecked
                            )
            ) {

                // Each ticked channel sends independently, so one click can go out by SMS and by
                // several messengers.
                if (requireView().findViewById<CheckBox>(R.id.ffs_chkbx_sms).isChecked) {
                    val smsSender = SmsSender(context!!)
                    // The success toast below appears right after subscribing. The actual outcome
                    // only reaches the log, plus the analytics call on success.
                    smsSender.sendSms(sms).subscribe({
                        AppLog.logger.info(TAG, "Sms for " + it.phoneNumber + " sent")
                        AnalyticsTracker(context).trackLicenseEvent(ConfigUtil.instance.getConfig())
                    }, {
                        ErrorReporter.logError(TAG + ".sendSms", it)
                    })
                    context?.toast(R.string.fragment_messages_history_send_ok)
                }


                // Each messenger gets its own copy with a fresh random UUID. lastError is set to
                // the target package constant before the hand-off, and this channel's send counter
                // is incremented.
                if (requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger).isChecked) {
                    val msg_copy =
                        MessagesUtil.instance.copyMessage(sms)
                    msg_copy.uuid = UUID.randomUUID().toString()



                    msg_copy.lastError = SendMessengerUtils.whatsAppPackage
                    SendMessengerUtils(context!!)
                        .sendByMessageType(msg_copy, SendMessengerUtils.typePlain)

                    PrefHelper.getInstance()
                        .incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FAST)
                }

                // Same flow as the previous channel, but it passes true as the third argument and
                // counts under the BUSNESS key.
                if (requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger_whats_b).isChecked) {
                    val msg_copy =
                        MessagesUtil.instance.copyMessage(sms)
                    msg_copy.uuid = UUID.randomUUID().toString()



                    msg_copy.lastError = SendMessengerUtils.businessPackage
                    SendMessengerUtils(context!!)
                        .sendByMessageType(
                            msg_copy,
                            SendMessengerUtils.typePlain,
                            true
                        )
                    PrefHelper.getInstance()
                        .incrementIntValue(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FAST_BUSNESS)

                }
                // Passes false as the third argument, and no send counter is incremented for this
                // channel.
                if (requireView().findViewById<CheckBox>(R.id.ffs_chkbx_messanger_vib).isChecked) {
                    val msg_copy =
                        MessagesUtil.instance.copyMessage(sms)
                    msg_copy.uuid = UUID.randomUUID().toString()


                    msg_copy.lastError = SendMessengerUtils.viberPackage
                    SendMessengerUtils(context!!)
                        .sendByMessageType(msg_copy, SendMessengerUtils.typePlain, false)

                }

                // One click event is tracked per accepted send, however many channels were used.
                val analyticsTracker = AnalyticsTracker(context)

                analyticsTracker.trackEvent(
                    AnalyticsTracker.clicksCategory,
                    AnalyticsTracker.userClickSendFastSend
                )
            } else {
                // Reached when number and text pass the check but no channel box is ticked.
                context?.toast(R.string.fragment_fast_send_msg_toat_need_chekbox)
            }
        } catch (exc : Exception) {
            // Any exception in building or dispatching ends the send and is only logged.
            ErrorReporter.logError(TAG + ".sendSms FastSend", exc)
        }
    }


    /**
     * Shows strText in the messenger_alert layout with its title hidden. Only the OK button sets
     * key to true, which is the flag callers test before showing it again. Both casts require the
     * fragment's context to be a MainActivity.
     */
    private fun fAlertShowbFastSendHelper(strText: String, key: PrefHelper.Key) {
        val inflater = (context as MainActivity).layoutInflater
        val alertLayout =
            inflater.inflate(R.layout.messenger_alert, null, false)
        (alertLayout.findViewById(R.id.messenger_text) as TextView).setText(strText)
        (alertLayout.findViewById(R.id.tvTitle) as TextView).setVisibility(View.GONE)
        val alert = AlertDialogBuilder(context as MainActivity)
        alert.customView(alertLayout)
        alert.positiveButton(R.string.ok) {
            PrefHelper.getInstance().setBooleanValue(key, true)
        }
        alert.show()
    }


    companion object {

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"


        /**
         * toolbarHost is a plain field; a fragment recreated by the system takes it from its host
         * in onCreate.
         */
        fun newInstance(toolbarHost: MainActivity2?): MessageFastSend {
            val fragment = MessageFastSend()
            fragment.toolbarHost = toolbarHost
            return fragment
        }

        /**
         * Prefix for every log line and error report in this class.
         */
        val TAG = MessageFastSend::class.java.simpleName


        private var messageText: String = ""
        /**
         * One draft shared by every instance for the life of the process. onCreate, pattern
         * results, the clear button and the vCard box write to it, and sendSms starts each send
         * from it.
         */
        val pendingMessage: SmsMessage2 =
            SmsMessage2()

    }

}
