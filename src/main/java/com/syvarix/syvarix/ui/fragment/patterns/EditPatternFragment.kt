/*
 * Edits one SmsPattern in a form covering message text, tag, daily limit, phone numbers, attached
 * files, the vCard flag and a linked auto-reply rule. newInstance puts the pattern and mode into
 * fields and into the arguments, and onCreate reads the arguments back only when the system
 * recreates the fragment. onCreateView inflates the layout and wires the listeners, onViewCreated
 * fills the fields from the pattern, and onResume starts the live SMS counter for SMS-type
 * patterns. Most listeners write straight into the shared pattern object, and savePattern
 * validates the remaining fields before persistPattern stores it and leaves the screen. Attaching
 * a file first passes a permission gate, then the document picker, and onActivityResult turns the
 * result into AttachedFile entries through loadFileInfo.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.loader.content.CursorLoader

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment2
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.PrefixUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsCharCounter

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.IOException

import org.jetbrains.anko.alert
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime

/**
 * Implementing the auto-reply listener lets the chooser dialog opened in fSetStateSelectAutoReply
 * report the picked rule back through onReplySelected. The permission callback routes storage and
 * contacts results by request code.
 */
class EditPatternFragment: Fragment() , ActivityCompat.OnRequestPermissionsResultCallback,
        CreateEditAutoReplyFragment2.CreateEditAutoReplyListener {

    /**
     * The single object that every checkbox, button and save step reads and mutates. It is
     * replaced through setPattern from newInstance, or rebuilt from the JSON argument when the
     * fragment is recreated.
     */
    private var pattern: SmsPattern = SmsPattern()
    private var smsCounter: SmsCharCounter = SmsCharCounter()
    /**
     * Receives the editor text from the text watcher added in onResume and from the promotion
     * checkbox. Values reach the counter only while textSubscription is alive, which is from
     * onResume until onPause.
     */
    private var textChangeSubject: PublishSubject<String> = PublishSubject.create()
    private var textSubscription: Disposable? = null

    /**
     * Used both as the permission request code and as the result code of the settings screen
     * opened by openAppDetailsSettings. Because of this, both onRequestPermissionsResult and
     * onActivityResult end in checkStoragePermissionResult.
     */
    private val STORAGE_REQUEST_CODE = 906

    /**
     * Marks the document picker result that onActivityResult turns into attached files.
     */
    private val FILE_PICK_REQUEST_CODE: Int = 23312

    /**
     * When true, the tag row and share button are hidden, and savePattern accepts an empty tag.
     */
    private var tagOnlyMode = false

    private var alertDialog: AlertDialog? = null

    /**
     * Set to true only when the first entry of a contacts permission result is denied. Nothing in
     * this class clears it again.
     */
    private var contactsPermissionDenied = false

    private var autoReplyDialog: CreateEditAutoReplyFragment2? = null

    /**
     * Guards showMemoryPermissionSnackbar so that only one indefinite snackbar is shown at a time.
     */
    private var bSnackeShow = false

    /**
     * Set by the OK button of the over-limit dialog and cleared once the SMS check has passed. As
     * a result, every later save that is over the limit asks again.
     */
    private var smsLimitConfirmed = false

    private var permissionSnackbar: Snackbar? = null

    private var mainActivity: MainActivity2?  = null

    /**
     * Stays null until the tag watcher first fires and calls loadTags. That call sets an empty
     * list at once and replaces it when the names arrive.
     */
    private var existingTags: List<String>? = null

    /**
     * The tag the pattern had when the view was filled. The duplicate check leaves it out, so a
     * pattern may keep its own tag.
     */
    private var originalTag = "";

    /**
     * Written by the tag watcher. While it is true, savePattern refuses to save.
     */
    private var isTagDuplicate = false;

    private val vCardRequestCode = 9523

    /**
     * Serves both the contacts permission request and the settings screen opened from
     * requestContactsPermission.
     */
    private val contactsRequestCode = 9524

    /**
     * The root of the inflated layout. Every lookup goes through it with !!, so the methods that
     * touch it must run after onCreateView.
     */
    private var editView : View? = null

    /**
     * In auto-reply mode, a rule whose outgoing text is empty is rejected with a toast, and no id
     * is stored. Any other rule has its id stored and its text shown in the label. In own-text
     * mode the id is still stored, but the label shows the pattern's own text.
     */
    override fun onReplySelected(sId: String, itemMDAutoReplyMsg: AutoReplyRule2) {
        if (pattern.isEnabled()) {
            if (itemMDAutoReplyMsg.outgoingText.isNullOrEmpty()){
                context?.let {
                    Toast.makeText(it, context?.getString(R.string.warning_text_reply_nont_found) ?: "Внимание ошибка, текст в АвтоОтвете НЕ найден", Toast.LENGTH_SHORT).show()
                }
            } else{
                pattern.setJsonArrayMdFileAlternative(sId)
                editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = itemMDAutoReplyMsg.outgoingText ?: pattern.getText()
                // The rule text is copied into the message only when the message is empty, so text
                // the user already typed is kept.
                if (pattern.getText().isEmpty()) {
                    pattern.setText(itemMDAutoReplyMsg.outgoingText ?: pattern.getText() )
                    editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.setText(pattern.getText())
                }
            }
        } else {
            pattern.setJsonArrayMdFileAlternative(sId)
            editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = pattern.getText()
        }
    }

    /**
     * Required by the listener interface. This screen has no use for the ignore list.
     */
    override fun onIgnoreListSaved(mtbkvIgnorId: MutableMap<String, String>) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates reads its template and mode from the arguments,
        // and its host from the activity.
        if (savedInstanceState != null) arguments?.let {
            // The arguments hold the pattern as it was serialized in newInstance. Changes made to
            // the pattern object afterwards are not written back into them.
            it.getString("pattern")?.let { json -> pattern = Gson().fromJson(json, SmsPattern::class.java) }
            tagOnlyMode = it.getBoolean("tagOnlyMode", tagOnlyMode)
        }
        // After recreation newInstance has not run, so the host is taken from the activity. The
        // safe cast yields null for any other host, and the toolbar and billing navigation calls
        // then do nothing through their ?. chains.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        editView = inflater.inflate(R.layout.fragment_new_pattern_2, container, false)
        var buttonSavePatternTop: ImageButton? = null
        // The toolbar's right button is reused as a second save button with a save icon.
        buttonSavePatternTop = mainActivity?.createToolbar(R.string.new_pattern_title, false)?.findViewById<ImageButton?>(R.id.rightButton)
        buttonSavePatternTop?.visibility = View.VISIBLE
        buttonSavePatternTop?.setImageResource(R.drawable.ic_save_pattern_white_24dp)
        buttonSavePatternTop?.setOnClickListener {
            savePattern()
        }
        editView!!.findViewById<AppCompatButton>(R.id.frg_editptrn_btn_copyandshare_tagptrn)!!.setOnClickListener {
            sharePatternName()
        }
        // Opens a fixed help page in whatever app handles ACTION_VIEW.
        editView!!.findViewById<AppCompatButton>(R.id.frg_editptrn_btn_help_tagptrn)!!.setOnClickListener {
            val url = "https://docs.example/document/edit"
            val i = Intent(Intent.ACTION_VIEW)
            i.setData(Uri.parse(url))
            startActivity(i)
        }
        // Only onTextChanged does work: it runs the duplicate check. The other two callbacks only
        // log.
        editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    AppLog.logger.error("TextChangeTest", " - afterTextChanged - p0 = " + p0)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    AppLog.logger.error("TextChangeTest", " - beforeTextChanged - p0 = " + p0 + " - p1 = " + p1 + " - p2 = " + p2 + " - p3 = " + p3 + " - ")
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    // Until a names list exists, a keystroke only starts loading it. The setText
                    // call in onViewCreated already triggers this, so loading usually begins
                    // before the user types. Until the names arrive, the check runs against the
                    // empty list and reports no duplicate.
                    if (getExistingTags()==null) {
                        loadTags()
                    } else {
                        // Spaces become underscores, just as savePattern stores the tag. For
                        // example, "my tag" is compared as "my_tag".
                        val addTag = (p0.toString()).replace(" ", "_")
                        // tags of other patterns that match the entered one
                        val badTags = getExistingTags()?.filter { it.equals(getOriginalTag(), true) != true && it.equals(addTag, true) }?.map { it }
                        if (badTags.isNullOrEmpty()) {
                            editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.setTextColor(context!!.resources.getColor(R.color.colorBlack))
                            editView!!.findViewById<TextInputLayout>(R.id.frg_edit_pattern_til_edtxtidforpatternintegra)!!.hint = getString(R.string.frg_editptrn_hint_edtprn_tagptrn)
                            setTagDuplicate(false)

                        } else {
                            // The flag is set before the colour and hint change, so savePattern
                            // refuses to save as soon as the field turns red.
                            setTagDuplicate(true)
                            editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.setTextColor(context!!.resources.getColor(R.color.colorRed))
                            editView!!.findViewById<TextInputLayout>(R.id.frg_edit_pattern_til_edtxtidforpatternintegra)!!.hint= getString(R.string.frg_editptrn_hint_edtprn_tagptrn_is_have)
                        }
                    }
                    AppLog.logger.error("TextChangeTest", " - onTextChanged - p0 = " + p0 + " - p1 = " + p1 + " - p2 = " + p2 + " - p3 = " + p3 + " - ")
                }

            })
        editView!!.findViewById<Button>(R.id.btn_save_pattern)!!.setOnClickListener {
            savePattern()
        }
        editView!!.findViewById<Button>(R.id.frg_edit_pattern_btn_save)!!.setOnClickListener {
            savePattern()
        }
        // SMS-type patterns hide every attachment and vCard control. Every other category wires
        // the whole block below.
        if (pattern.getCategory() == PatternUtil.PatternType.smsType ){
            editView!!.findViewById<Button>(R.id.btn_prikrepfailtopattern)!!.visibility = View.GONE
            editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility = View.GONE
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.visibility = View.GONE
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.visibility = View.GONE
        } else {
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.visibility = View.VISIBLE
            // The label text follows the checked state both here and in the listener, so the two
            // stay in step.
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setChecked(pattern.needSendVCard())
            if (  pattern.needSendVCard() ) {
                editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setText(getString(R.string.edit_pattern_chkbx_needsend_vcard_state_on))
            } else {
                editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setText(getString(R.string.edit_pattern_chkbx_needsend_vcard_state_off))
            }

            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setOnCheckedChangeListener { _, b ->
                if (  b ) {
                    editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setText(getString(R.string.edit_pattern_chkbx_needsend_vcard_state_on))
                } else {
                    editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_sendvcard)!!.setText(getString(R.string.edit_pattern_chkbx_needsend_vcard_state_off))
                }
                pattern.setNeedSendVCard(b)
            }

            // Shows the help row when the vCard cannot be sent, because of missing storage
            // permission or no generated vcf file.
            setSendVCardStatus()

            // Free users get the premium dialog instead. Others go through the permission gate,
            // and the picker opens only if access is already granted.
            editView!!.findViewById<Button>(R.id.btn_select_file_pattern)!!.setOnClickListener {
                if (isFreeUser()) showBuyPremiumDialog()
                else {
                    onPickFileClicked()
                }
            }

            // The file block starts open only when the pattern already carries a file.
            if (pattern.isFileHave()) {
                editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility = View.VISIBLE
            } else {
                editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility = View.GONE
            }

            // shows or hides the file selection block
            val clickListener  = {
                if (editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility == View.VISIBLE) {
                    editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility = View.GONE
                } else {
                    editView!!.findViewById<LinearLayoutCompat>(R.id.lntr_file_select_ptrn)!!.visibility = View.VISIBLE
                }
            }

            editView!!.findViewById<Button>(R.id.btn_prikrepfailtopattern)!!.setOnClickListener {
                clickListener.invoke()
            }


            // Clears all five file fields, so the pattern no longer carries an attachment. The
            // separate-sending flag is left as it is.
            editView!!.findViewById<ImageView>(R.id.img_clear_file_pattern)!!.setOnClickListener {
                editView!!.findViewById<TextView>(R.id.txtv_file_dir_or_name_ptrn)!!.text = ""
                pattern.setFileHave(false)
                pattern.setFileName("")
                pattern.setFileLocation("")
                pattern.setMdFileList(null)
                pattern.setJsonArrayMdFile(null)
            }

            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.visibility = View.VISIBLE
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setChecked(pattern.getSeparate())
            if (  pattern.getSeparate() ) {
                editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_on))
            } else {
                editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_off))
            }

            // With more than one file attached, unchecking is undone. setChecked(true) fires this
            // listener once more with b true, and that call takes the same branch. Setting an
            // already checked box fires nothing, so the loop stops. Example: with 3 files,
            // unchecking leaves the box checked, and separate stays true.
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setOnCheckedChangeListener { _, b ->
                if ( ( pattern.getMdFileList()?.size?:0 ) > 1) {
                    // several files are always sent separately
                    editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.when_pick_more_file_siporate))
                    editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setChecked(true)
                    pattern.setSeparate( true )
                    context?.let {
                        Toast.makeText(it, getString(R.string.when_pick_more_file_siporate), Toast.LENGTH_SHORT).show()
                    }
                } else{
                    if (  b ) {
                        editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_on))
                    } else {
                        editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_off))
                    }
                    pattern.setSeparate(b)
                }
            }
        }
        // The daily limit row and the numbers row exist only when SendLimitChecker reports the
        // extra option. Their values are still read and saved when they are hidden.
        if (SendLimitChecker.hasExtraOption) {
            editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_lnrka_limitcount)!!.visibility = View.VISIBLE
            editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_lnrka_numberforedit)!!.visibility = View.VISIBLE
        } else {
            editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_lnrka_limitcount)!!.visibility = View.GONE
            editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_lnrka_numberforedit)!!.visibility = View.GONE
        }
        // Tag-only mode hides the tag row and the share button.
        if ( tagOnlyMode ) {
            editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_lnrka_edtxtidforpatternintegra)!!.visibility = View.GONE
            editView!!.findViewById<AppCompatButton>(R.id.frg_editptrn_btn_copyandshare_tagptrn)!!.visibility = View.GONE
        }
        // инициализация чек-боксов для группового чек бокса

        fun restoreCheckboxes() {
            val isAutoReplyEnabled = pattern.isEnabled()
            if (isAutoReplyEnabled) {
                editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_autoreplytext)!!.setChecked(true)
                editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_mytext)!!.setChecked(false)
                if (!pattern.getJsonArrayMdFileAlternative().isNullOrEmpty()) {
                    editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isActivated = false
                    editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isClickable = false
                    editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isEnabled = false
                }
            } else {
                editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_autoreplytext)!!.setChecked(false)
                editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_mytext)!!.setChecked(true)
            }
        }
        restoreCheckboxes()

        // The two checkboxes form a pair: each listener sets the other to the opposite state.
        // Example: ticking auto-reply calls setEnabled(true) and unticks own text. That listener
        // writes setEnabled(true) again and sets auto-reply to true, which it already is, so
        // nothing more fires.
        editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_autoreplytext)!!.setOnCheckedChangeListener { buttonView, isChecked ->
            pattern.setEnabled(isChecked)
            editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_mytext)!!.isChecked = !isChecked
            // With no rule chosen, the text field stays editable even in auto-reply mode.
            if (pattern.getJsonArrayMdFileAlternative().isNullOrEmpty())
                return@setOnCheckedChangeListener
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isActivated = !isChecked
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isClickable = !isChecked
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isEnabled = !isChecked
        }
        editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_mytext)!!.setOnCheckedChangeListener { buttonView, isChecked ->
            pattern.setEnabled(!isChecked)
            editView!!.findViewById<CheckBox>(R.id.new_pattern_checkbox_use_autoreplytext)!!.isChecked = (!isChecked)
        }

        fSetStateSelectAutoReply()

        return editView
    }

    /**
     * Fills the chosen-rule label and wires the clear and select buttons. An empty or null rule id
     * shows the "not selected" text. Any other id is looked up asynchronously, and the label is
     * filled when the result arrives.
     */
    private fun fSetStateSelectAutoReply(){
        if (pattern.getJsonArrayMdFileAlternative().isNullOrEmpty()) {
            editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = context?.getString(R.string.autoreply_not_selected) ?: "АвтоОтвет не выбран"
        } else {
            AutoReplyMsgUtils().loadReplyById(pattern.getJsonArrayMdFileAlternative()!!).subscribe(
                    Consumer<Pair<Int, AutoReplyRule2?>>
                        {
                            // A first value of 1 shows the rule's text in black. Any other value
                            // shows the "not found" text in red, and errors show an error text in
                            // red.
                            if (it.first == 1  ) {
                                editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = it.second?.outgoingText ?: "Error_get_text_reply#1"
                                editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.setTextColor(ContextCompat.getColor(
                                    requireContext(), R.color.colorBlack
                                ))
                            } else {
                                editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = (context?.getString(R.string.autoreply_not_found) ?: "АвтоОтвет НЕ НАЙДЕН") ?: "Error_get_text_reply#2"
                                editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.setTextColor(ContextCompat.getColor(
                                    requireContext(), R.color.redSwitch
                                 ))
                            }
                        },
                    Consumer<Throwable> {
                    AppLog.logger.error(TAG, "Error get select reply:\n " + it.message);
                    editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = (context?.getString(R.string.error_get_autoreply) ?: "Ошибка получения АвтоОтвета") ?: "Error_get_text_reply#3"
                        editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.setTextColor(ContextCompat.getColor(
                            requireContext(), R.color.redSwitch
                        ))
                }
            )
        }
        // Clearing stores an empty id rather than null. Every check here uses isNullOrEmpty, so
        // the two count the same. It also unlocks the text field.
        editView!!.findViewById<ImageButton>(R.id.new_pattern_btn_clear_autoreply)!!.setOnClickListener {
            pattern.setJsonArrayMdFileAlternative("")
            editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.text = context?.getString(R.string.autoreply_not_selected) ?: "АвтоОтвет не выбран"
            editView!!.findViewById<TextView>(R.id.new_pattern_txtv_autoreplytext)!!.setTextColor(ContextCompat.getColor(
                requireContext(), R.color.colorBlack
            ))
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isActivated = true
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isClickable = true
            editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.isEnabled = true

        }

        editView!!.findViewById<AppCompatButton>(R.id.frg_editptrn_btn_select_autoreply)!!.setOnClickListener {
            // Choosing a rule needs the maximum tariff. Other users get the upgrade dialog plus a
            // toast.
            if (SendLimitChecker.isMaxTariff) {
                AutoReplyMsgUtils.instance.loadReplies().subscribe(
                        Consumer<Pair<Int, List<AutoReplyRule2>>> {
                        // The replies load asynchronously, so the fragment may already be detached
                        // when they arrive. In that case the result is dropped.
                        if (isAdded()) {
                            if (it.second.isNullOrEmpty()) {
                                context?.let { ctx ->
                                    ctx.runOnUiThread {
                                        toast(R.string.alert_patterns_body_needautorplselect_needmknew)
                                    }
                                }
                            } else{
                                // The whole list is handed to the dialog, and this fragment is
                                // passed as the listener, so a pick comes back through
                                // onReplySelected.
                                setAutoReplyDialog(CreateEditAutoReplyFragment2.create(
                                        null,
                                        it.second!!,
                                        0,
                                        1,
                                        this@EditPatternFragment,
                                        true
                                ))
                                getAutoReplyDialog()?.state = 2
                                getAutoReplyDialog()?.setMessages(it.second!!)
                                getAutoReplyDialog()?.show(getParentFragmentManager(), "dialog")
                            }
                        }
                    },
                    Consumer<Throwable> {
                        AppLog.logger.error(TAG, "Error get select reply:\n " + it.message);
                    }
                )
            } else {
                fAlertNeedMaxiChatBot()
                context?.let{
                    Toast.makeText(it, R.string.toast_for_need_tarif_maximum_text, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Fills the form from the pattern. This runs after onCreateView has built editView and
     * attached the listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.setText(pattern.getText())

        // Captured before the tag field is filled, so the first watcher call already excludes this
        // tag.
        originalTag = pattern.getSidPatternIntegra().toString()

        editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxt_numberforedit)!!.setText(pattern.getNumberForEdits())

        editView!!.findViewById<ImageView>(R.id.frg_edit_pattern_img_clear_numberforedit)!!.setOnClickListener{
            editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxt_numberforedit)!!.setText("")
        }

        editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.setText(originalTag)


        val gp = editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtlimitcount)!!
        // A limit of 0 is shown as an empty field. savePattern turns an empty field back into 0,
        // so the value survives a save unchanged.
        gp.setText(
                when {
                    pattern.getDailyLimit() == 0 -> ""
                    else -> pattern.getDailyLimit().toString()
                }
        )



        SendLimitChecker.isMaxTariff
        var list = ""
        // Builds one name per line and appends the not-found note to any file missing on disk.
        // Example: a.pdf present and b.jpg missing gives "a.pdf", a newline, then "b.jpg("
        // followed by the note and ")".
        pattern.getMdFileList()?.forEachIndexed { i, s ->
            var fileExists = File(s.getFilePathAbsValue()).exists()
            list += if (i == 0) s.getNameValue() + if (fileExists) "" else "(" + (context?.getString(R.string.item_patterns_list_frg_file_notfind)) + ")"
            else "\n" + s.getNameValue() + if (fileExists) "" else "(" + (context?.getString(R.string.item_patterns_list_frg_file_notfind)) + ")"
        }
        editView!!.findViewById<TextView>(R.id.txtv_file_dir_or_name_ptrn)!!.text = list
        editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.isChecked = pattern.getSeparate()

        // The promotion flag is a global preference, not a field of the pattern, so toggling it
        // affects every pattern.
        val promocodeOn = PrefHelper.instance().isPromotion()
        editView!!.findViewById<CheckBox>(R.id.chkbx_pattenr_edit_promotion_url)!!.isChecked = promocodeOn
        editView!!.findViewById<TextView>(R.id.tvCreateTamplateUrlsPromo)!!.text = PrefHelper.instance().getString2(PrefHelper.Key.KEY_PROMOTION_URL)
        if (promocodeOn) this.view!!.findViewById<TextView>(R.id.tvCreateTamplateUrlsPromo)!!.visibility = View.VISIBLE
        else this.view!!.findViewById<TextView>(R.id.tvCreateTamplateUrlsPromo)!!.visibility = View.GONE
        editView!!.findViewById<CheckBox>(R.id.chkbx_pattenr_edit_promotion_url)!!.setOnCheckedChangeListener { buttonView, isChecked ->
            PrefHelper.instance().setPromotion(isChecked)
            if (isChecked) this.view!!.findViewById<TextView>(R.id.tvCreateTamplateUrlsPromo)!!.visibility = View.VISIBLE
            else this.view!!.findViewById<TextView>(R.id.tvCreateTamplateUrlsPromo)!!.visibility = View.GONE
            // Pushes the current text so that the counter recounts with or without the promotion
            // link.
            getTextChangeSubject().onNext(view.findViewById<EditText>(R.id.new_pattern_edit)!!.text.toString())
        }

        // Clearing sets the limit to 0 in the pattern at once, instead of waiting for savePattern.
        editView!!.findViewById<ImageView>(R.id.frg_edit_pattern_img_clear_limitcount)!!
            .setOnClickListener {
                pattern.setDailyLimit(0)
                editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtlimitcount)!!.setText("")
            }
    }

    /**
     * The counter exists only for SMS-type patterns. The subject replays nothing, so the count
     * shows only after the first edit or promotion toggle following onResume. onPause disposes the
     * subscription, and the next onResume builds a new one.
     */
    override fun onResume() {
        super.onResume()
        if (pattern.getCategory() == PatternUtil.PatternType.smsType ){
            view!!.findViewById<TextView>(R.id.new_pattern_count)!!.visibility = View.VISIBLE
            view!!.findViewById<EditText>(R.id.new_pattern_edit)!!.addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(p0: Editable?) {

                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    getTextChangeSubject().onNext(view!!.findViewById<EditText>(R.id.new_pattern_edit)!!.text.toString())
                }

            })

            // countSms is set in map and read in subscribe. Both run in sequence for each value,
            // so the colour matches the number shown.
            var countSms = 0
            textSubscription = textChangeSubject
                    .map { text: String ->
                        var text = text

                        // The link is appended after a newline, so it counts toward the length.
                        // Example: 150 characters of text plus a 20-character link counts as 171.
                        if (editView!!.findViewById<CheckBox>(R.id.chkbx_pattenr_edit_promotion_url)!!.isChecked)
                            text = text + "\n" + PrefHelper.instance().getString2(PrefHelper.Key.KEY_PROMOTION_URL)

                        countSms = getSmsCounter().countSms(text)
                        getString(R.string.symbols_count) + " " + text.length + " (" + countSms + " SMS)"
                    }
                    .subscribe({ symbolLeft: String ->
                            editView!!.findViewById<TextView>(R.id.new_pattern_count)!!.setText(symbolLeft)
                            // Without a config the limit is 5 SMS. Any count above it turns the
                            // label red, and the label is grey otherwise.
                            val maxSMS = ConfigUtil.instance.getConfig()?.countSms?.toInt() ?: 5
                            if (countSms > maxSMS) editView!!.findViewById<TextView>(R.id.new_pattern_count)!!.setTextColor(Color.RED) else editView!!.findViewById<TextView>(R.id.new_pattern_count)!!.setTextColor(Color.parseColor("#8F8F8F"))
                    }, {  })
        }
    }

    /**
     * Shows nothing when no config is loaded. Otherwise the advertisement text, when present,
     * fills the placeholder in the body string.
     */
    private fun showBuyPremiumDialog() {

        val ConfigItem = ConfigUtil.instance.getConfig()
        ConfigItem?.let { ConfigItem ->

            var alert = androidx.appcompat.app.AlertDialog.Builder(context!!)
            var alertBody = if (ConfigItem.advertisement != null) {
                StringBuilder().append(
                        if (ConfigItem.advertisement!!.text != null)
                            getString(R.string.alert_new_body_needpremium, ConfigItem.advertisement?.text)
                        else getString(R.string.alert_new_body_needpremium, "")
                ).toString()
            } else getString(R.string.alert_new_body_needpremium, "")

            alert.setTitle(getString( R.string.fragment_billing_free_title ))
            alert.setMessage(alertBody)
            alert.setPositiveButton(R.string.get_premium_buy) { dialog, which ->
                dialog.dismiss()
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE. With a null name it pops the
                // whole back stack, this editor included, before billing opens.
                fragmentManager?.popBackStack(null, 1)
                if (getMainActivity() != null) {
                    val bFrg = (BillingFragment.newInstance(getMainActivity()))
                    val strTag = BillingFragment.getTag()
                    getMainActivity()?.showFragment(bFrg,strTag,false)
                }
            }
            alert.setNegativeButton(R.string.ok) { dialog, which ->
                dialog.dismiss()
            }

            alert.create().show()
        }
    }

    /**
     * Shown when more than one file is picked without the maximum tariff. Its buttons behave like
     * those of the premium dialog.
     */
    private fun showMaxFilesDialog() {
        val context = this.context!!
        var alert = androidx.appcompat.app.AlertDialog.Builder(context)
        val alertBody = getString(R.string.billing_need_maximum_for_select_more_files)

        alert.setTitle(getString( R.string.fragment_billing_free_title ))
        alert.setMessage(alertBody)
        alert.setPositiveButton(R.string.get_premium_buy) { dialog, which ->
            dialog.dismiss()
            fragmentManager?.popBackStack(null, 1)
            if (getMainActivity() != null) {
                val bFrg = (BillingFragment.newInstance(getMainActivity()))
                val strTag = BillingFragment.getTag()
                getMainActivity()?.showFragment(bFrg,strTag,false)
            }
        }
        alert.setNegativeButton(R.string.ok) { dialog, which ->
            dialog.dismiss()
        }

        alert.create().show()
    }

    /**
     * The picker accepts any MIME type and allows several files. The result returns under
     * FILE_PICK_REQUEST_CODE.
     */
    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.type = "*/*"
        startActivityForResult(intent, FILE_PICK_REQUEST_CODE)
    }

    /**
     * The positive button clears the back stack and opens billing, the same way the premium dialog
     * does.
     */
    private fun fAlertNeedMaxiChatBot() {
        activity?.alert {
            positiveButton(R.string.get_channel_maximum_text) {
                fragmentManager?.popBackStack(null, 1)

                if (getMainActivity() != null) {
                    val bFrg = (BillingFragment.newInstance(getMainActivity()))
                    val strTag = BillingFragment.getTag()
                    getMainActivity()?.showFragment(bFrg,strTag,false)
                }
            }
            negativeButton(R.string.cancel) {
            }
        }?.show()
    }

    // true when the storage and contacts permissions are already granted
    private fun requestStoragePermissions(): Boolean {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                return true
            }
            if ((ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) and
                    (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED)) {
                return true
            }
            // The system dialog is requested in every case. When the permission is still missing
            // afterwards, the result handler shows the snackbar.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) or shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    or shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) or shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){

                if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS
                    ),
                            STORAGE_REQUEST_CODE)

                }

            } else{
                requestPermissions(arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                ),
                        STORAGE_REQUEST_CODE)
            }
        } catch (ex: IOException) {
            Log.i(TAG, "catch exp  req PERMISSION_READ_PHONE_STATE")
            ex.printStackTrace()
        } finally {
            Log.i(TAG, "finally req PERMISSION_READ_PHONE_STATE")
        }

        return false
    }

    /**
     * A missing config counts as a free user.
     */
    private fun isFreeUser(): Boolean {
        val ConfigItem = ConfigUtil.instance.getConfig()
        val isFreeUser = ConfigItem == null || !ConfigItem.hasAnyActiveSubscription()
        return isFreeUser
    }

    /**
     * The storage code arrives when the settings screen opened by openAppDetailsSettings returns.
     * For the picker, a single file comes back as data.data and several as clipData. When neither
     * is present, nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == STORAGE_REQUEST_CODE) checkStoragePermissionResult(requestCode)
        else if (requestCode == FILE_PICK_REQUEST_CODE) {
            var mClipData = data?.clipData
            var clipdataCount = mClipData?.itemCount ?:0
            if ((data?.data is Uri) or (clipdataCount > 0) ) {

                // More than one item needs the maximum tariff. Items that loadFileInfo cannot
                // resolve are dropped. Example: of 3 picked files, one without a path leaves 2
                // attached.
                if (clipdataCount > 1) {
                    val isPremium = SendLimitChecker.isMaxTariff
                    if (isPremium) {
                        val fileList = ArrayList<AttachedFile>()
                        for (i in 0..mClipData!!.itemCount-1) {
                            val item = mClipData.getItemAt(i)
                            AppLog.logger.error("Path:",item.toString())
                            val uri = item.uri
                            loadFileInfo(uri)?.let { fileList.add(it) }
                        }
                        if ( fileList.isNotEmpty() )  {
                            // Several files always switch on separate sending. Both the joined
                            // names and a JSON copy of the list are stored in the pattern.
                            pattern.setFileHave( true ) //поставили активность отправки для имени файла
                            pattern.replaceFileList( fileList )
                            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.text = getString(R.string.when_pick_more_file_siporate)
                            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.isChecked = true
                            pattern.setSeparate( true )
                            context?.let {
                                Toast.makeText(it, getString(R.string.when_pick_more_file_siporate), Toast.LENGTH_SHORT).show()
                            }
                            val strList = pattern.joinFileTexts()
                            pattern.setFileName(strList)
                            pattern.setJsonArrayMdFile(Gson().toJson(pattern.getMdFileList()))
                            editView!!.findViewById<TextView>(R.id.txtv_file_dir_or_name_ptrn)!!.text = strList
                        } else {
                            context?.let {
                                Toast.makeText(it, getString(R.string.cannotpickfiles), Toast.LENGTH_SHORT).show()
                            }
                            AlertDialogUtils.showInstallFileManagerDialog(requireContext())
                        }

                    } else {
                        showMaxFilesDialog()
                    }
                } else{
                    // A single file leaves the separate flag as stored, and only the checkbox
                    // label is refreshed.
                    var fileList = ArrayList<AttachedFile>()
                    // A single selection is read from data.data, or from the one clip item when
                    // data.data is absent.
                    val uri = data!!.data ?: mClipData!!.getItemAt(0).uri
                    loadFileInfo(uri)?.let { fileList.add(it) }
                    if ( fileList.isNotEmpty()) {
                        pattern.setFileHave(true)
                        pattern.replaceFileList(fileList)
                        val strList = pattern.joinFileTexts()
                        pattern.setFileName(strList)
                        editView!!.findViewById<TextView>(R.id.txtv_file_dir_or_name_ptrn)!!.text = strList
                        pattern.setJsonArrayMdFile(Gson().toJson(pattern.getMdFileList()))
                        updateFileSeparateCheckbox()
                    } else {
                        context?.let {
                            Toast.makeText(it, getString(R.string.cannotpickfiles), Toast.LENGTH_SHORT).show()
                        }
                        AlertDialogUtils.showInstallFileManagerDialog(requireContext())
                    }
                }
            }
        }
    }

    /**
     * Reads the display name and size from the provider's cursor, then resolves a file-system
     * path. It returns null unless both the name and the path are non-empty. In every case it
     * writes the name into the file label and toasts it.
     */
    private fun loadFileInfo(uriSelectedFile: Uri): AttachedFile? {
        var fresult: AttachedFile? = null

        var name = ""
        var path: String? = ""
        // The size is kept as the provider's string. It stays "Unknown" when the column is null.
        var size = "Unknown"
        val cursor = requireContext().contentResolver.query(uriSelectedFile, null, null, null, null)

        try {
            val nameIndex = cursor?.getColumnIndex("_display_name")
            val sizeIndex = cursor?.getColumnIndex("_size")
            cursor?.moveToFirst()
            // Any exception here, including a null cursor reaching the !! below, is logged. The
            // name then stays as read so far, or empty.
            name = if (cursor != null) cursor.getString(nameIndex!!) ?: "" else ""
            if (!cursor!!.isNull(sizeIndex!!)) {
                size = cursor.getString(sizeIndex) ?: size
            }
        } catch (e: Exception) {
            AppLog.logger.error( TAG, e.toString())
            ErrorReporter.logError("EditPatternFragment", e)
        } finally {
            cursor?.close()
        }
        editView!!.findViewById<TextView>(R.id.txtv_file_dir_or_name_ptrn)!!.setText( name )
        context?.let {
            Toast.makeText(it, name, Toast.LENGTH_SHORT).show()
        }

        // on failure of the older lookups the file path is resolved once more through FilePathUtils
        try {
            // API 18 and below use a CursorLoader, API 19 to 24 query the DATA column directly,
            // and newer levels use FilePathResolver. Exceptions from the first two fall through to
            // the outer catch.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                path = getRealPathFromLoader(uriSelectedFile)
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                path = getRealPathFromContent(uriSelectedFile)
            } else {
                try {
                    path = FilePathResolver.resolvePath(context, uriSelectedFile)
                } catch (e: Exception) {
                    context?.let {
                        Toast.makeText(it, getString(R.string.file_select_errors), Toast.LENGTH_SHORT).show()
                    }
                    ErrorReporter.logError(TAG, e)
                }
            }
        } catch (e: Exception) {
            try {
                path = FilePathResolver.resolvePath(context, uriSelectedFile)
            } catch (e: Exception) {
                context?.let {
                    Toast.makeText(it, getString(R.string.file_select_errors), Toast.LENGTH_SHORT).show()
                }
                ErrorReporter.logError(TAG, e)
            }
        }


        // Example: a provider that gives a name but no path yields null. The caller then has an
        // empty list and shows its error toast.
        if (name.isNotEmpty() && !path.isNullOrEmpty()) {
            val item = AttachedFile()
            item.setFilePathAbsValue(path!!)
            item.setNameValue(name)
            item.setSizeValue(size)

            val dated = DateTime.now()
            item.setDataCreateValue(dated.millis)

            fresult = item
        }
        return fresult
    }

    /**
     * The settings screen is started from the activity, so its result goes to the activity rather
     * than through this fragment's request code routing.
     */
    private fun openPermissionSettings(strPerm: String, strPermBottomDEscr: String, strPermTextForTost: String, intReqCode : Int, toastNeed  : Boolean)
    {
        val _intent = Intent(strPerm,
                Uri.parse("package:" + context?.packageName))
        activity?.startActivityForResult(_intent, intReqCode)
        if (toastNeed)

            context?.let {
                Toast.makeText(it, strPermTextForTost, Toast.LENGTH_SHORT).show()
            }
    }


    /**
     * For contacts, only the first result is checked, which is READ_CONTACTS in the order
     * requestContactsPermission uses. Both the contacts and the vCard results refresh the vCard
     * help row.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_REQUEST_CODE) {
            checkStoragePermissionResult(requestCode)
        }
        if (requestCode == contactsRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                contactsPermissionDenied = true
            }
            setSendVCardStatus()
        }
        if (requestCode == vCardRequestCode) {
            if (grantResults.isNotEmpty()) {
                val i = grantResults[0]
            }
            setSendVCardStatus()
        }
    }

    /**
     * The tag is copied to the clipboard while the intent is being built, then the share chooser
     * opens with the tag as plain text. An empty tag gets only a toast.
     */
    private fun sharePatternName() {

        val sharedText = editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.text.toString()

        if (sharedText.isEmpty()) activity?.toast(resources.getString(R.string.toast_share_name_pattern_needinsert))
        else {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_TEXT, sharedText)
                val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                val clip: ClipData = ClipData.newPlainText("text", sharedText as CharSequence)
                clipboard.setPrimaryClip(clip)
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share_chooser_text_name_pattern)))
            activity?.toast(resources.getString(R.string.toast_share_name_pattern_copied))
        }

    }

    /**
     * A null cursor falls back to the URI's path part. Otherwise it returns the DATA column of the
     * first row. A missing column makes getString throw, and loadFileInfo's outer catch handles
     * that.
     */
    private fun getRealPathFromContent(contentURI: Uri): String? {
        val cursor: Cursor? = context!!.contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        } else {
            try {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val ss = cursor.getString(idx)
                ss
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * loadInBackground runs on the calling thread here, so the query is synchronous.
     * getColumnIndexOrThrow throws when the provider has no DATA column.
     */
    fun getRealPathFromLoader(contentUri:Uri) : String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        var choiceTrackLoaderSongs = CursorLoader(
                context!!,
                contentUri,
                proj, null, null, null
        )
        val cursor: Cursor? = choiceTrackLoaderSongs.loadInBackground()
        var picPath: String? = null

        if (cursor != null)
        {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            picPath = cursor.getString(column_index)
        }

        return picPath
    }

    /**
     * The empty list is set first, so the watcher's next keystroke checks against it instead of
     * calling loadTags again.
     */
    private fun loadTags() {
        existingTags = ArrayList()
        PatternUtil.instance.loadPatternNames().subscribe(Consumer<List<String>> {
            setExistingTags(it)
        })
    }

    /**
     * The checks run in this order: duplicate tag, empty text, SMS limit for SMS types, required
     * tag unless in tag-only mode, daily limit parse, and phone number normalisation. Only then
     * does persistPattern run. An empty text or an empty tag shows a bare OK dialog and saves
     * nothing.
     */
    fun savePattern() {
        if (isTagDuplicate==false) {

            // Text made only of whitespace counts as empty.
            if (editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.text.trim().isEmpty()) {
                activity?.alert {
                    positiveButton(R.string.ok) {
                    }
                }?.show()

            } else {

                if ( pattern.getCategory() == PatternUtil.PatternType.smsType ){
                    // SMS-type patterns never send a vCard, whatever the hidden checkbox held.
                    pattern.setNeedSendVCard(false)
                    // This count uses the bare text, without the promotion link that the live
                    // counter adds.
                    var count = smsCounter.countSms(editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.text.toString())
                    var maxCountSms = ConfigUtil.instance.getConfig()?.countSms?.toInt() ?: 5
                    // Over the SMS limit, the normal save path ends here. Only the OK button
                    // continues, and it runs the save again with the limit confirmed.
                    if (count > maxCountSms && !smsLimitConfirmed) {
                        activity?.alert {
                            positiveButton(R.string.ok) {
                                smsLimitConfirmed = true
                                savePattern()
                            }
                            negativeButton(R.string.cancel) {
                            }
                        }?.show()
                        return
                    }
                    smsLimitConfirmed = false
                }
                var newTags = editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtidforpatternintegra)!!.text.toString()
                var newTags_2 = ""
                // The pattern is changed here already, so a later failed limit parse leaves the
                // new tag in the object without saving it.
                pattern.setSidPatternIntegra(newTags.replace(" ", "_"))
                if ((pattern.getSidPatternIntegra().length == 0) and !tagOnlyMode) {
                    activity?.alert {
                        positiveButton(R.string.ok) {
                        }
                    }?.show()

                } else{
                    try {
                        var delayT = editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxtlimitcount)!!.text.toString()
                        if (delayT.isEmpty()) delayT = "0"
                        // Example: an empty field becomes 0, and "10a" throws. In that case a
                        // toast is shown and nothing is saved.
                        pattern.setDailyLimit(Integer.parseInt(delayT))
                    } catch(e :Exception) {
                        activity?.let {
                            Toast.makeText(it, "Введите корректный лимит", Toast.LENGTH_SHORT).show() }
                        return
                    }

                    try {
                        // An empty field splits into one empty entry. Each entry is kept as typed
                        // when phoneNumWithPrefix returns true, and otherwise passes through
                        // cleanPrefix.
                        val newTagsList = editView!!.findViewById<TextInputEditText>(R.id.frg_edit_pattern_edtxt_numberforedit)!!.text.toString().split(",")
                        var newTagsList2 = ArrayList<String>()

                        var prefixTeg = ConfigUtil.instance.getConfig()?.getPrefixData()
                        var ii = 1

                        for (newPhone in newTagsList) {
                            val DefischisPhoneNumber = PrefixUtil.instance.phoneNumWithPrefix(newPhone, prefixTeg)

                            if ( DefischisPhoneNumber) {
                                newTagsList2.add(newPhone)
                                // ii counts positions from 1, and a comma is added only while ii
                                // is less than the size. Example: for three entries, the first two
                                // get commas and the last does not, so there is no trailing comma.
                                newTags_2 = if ((newTagsList.size > 1) and (ii < newTagsList.size)) ( newTags_2 + newPhone + "," ) else ( newTags_2 + newPhone )
                            } else {
                                val nPhone = PrefixUtil.instance.cleanPrefix(newPhone, prefixTeg)
                                newTagsList2.add(nPhone)
                                newTags_2 = if ((newTagsList.size > 1) and (ii < newTagsList.size)) ( newTags_2 + nPhone + "," ) else ( newTags_2 + nPhone )
                            }
                            ii += 1
                        }
                        pattern.setNumberForEdits(newTags_2)
                    } catch (e :Exception) {
                        e.printStackTrace()
                        activity?.let {
                            Toast.makeText(it, "Ошибка преобразования номеров", Toast.LENGTH_SHORT).show() }
                    }
                    // Runs even after a number conversion error. In that case the numbers field of
                    // the pattern keeps its old value.
                    persistPattern();
                }
            }
        } else {
            activity?.toast(R.string.toast_need_uninameptrn)
        }
    }
    /**
     * The message text is copied into the pattern only here. On success the patterns are synced
     * and the back press leaves the screen. Errors are only printed. close() is called right after
     * subscribing.
     */
    private fun persistPattern() {
        pattern.setText(editView!!.findViewById<EditText>(R.id.new_pattern_edit)!!.text.toString())
        PatternUtil.instance.savePattern(pattern)
                .subscribe(
                        { _: Boolean ->
                            PatternUtil.instance.syncPatterns()
                            activity?.onBackPressed()
                        },
                        { it.printStackTrace()
                        }
                )
        PatternUtil.instance.close()
    }

    /**
     * Changes only the label, not the checked state or the pattern.
     */
    fun updateFileSeparateCheckbox() {
        if (pattern.getSeparate()) {
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_on))
        } else {
            editView!!.findViewById<CheckBox>(R.id.frg_edit_pattern_chbx_fileseparate)!!.setText(getString(R.string.frg_edit_pattern_chkbx_separatefile_state_off))
        }
    }

    /**
     * The help row shows when storage read or write is missing or no vcf path is stored. Example:
     * with both problems, the text is a space, the "not generated" text, then the permission text.
     * The help button is wired only when a problem exists, and it starts a contacts request.
     */
    fun setSendVCardStatus() {
        val vcard_url = PrefHelper.instance().getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)

        val bError = !(
              PermissionChecker(context!!).canReadExternalStorage() and
              PermissionChecker(context!!).canWriteExternalStorage()
        )

        val bNotGeneratedVcf = vcard_url.isNullOrEmpty()

        if (bError or bNotGeneratedVcf) editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_sendvcard_lnrka_help_not_possible)!!.visibility = View.VISIBLE
        else editView!!.findViewById<LinearLayout>(R.id.frg_edit_pattern_sendvcard_lnrka_help_not_possible)!!.visibility = View.GONE

        var cleanMsgError = ""

        if (bNotGeneratedVcf) cleanMsgError = "" + " " + context?.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_generate)
        if (bError) cleanMsgError += context?.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_permission_readextstrg)

        if (bError or bNotGeneratedVcf) {
            editView!!.findViewById<TextView>(R.id.frg_edit_pattern_sendvcard_txtv_help_not_possible_text)!!.setText(cleanMsgError)
            editView!!.findViewById<ImageButton>(R.id.frg_edit_pattern_sendvcard_btn_help_not_possible)!!.setOnClickListener {
                requestContactsPermission(false)
            }
        }

    }


    fun setExistingTags(list: List<String>?) {
        existingTags = list
    }

    fun getOriginalTag(): String {
        return originalTag
    }

    fun setTagDuplicate(flag: Boolean) {
        isTagDuplicate = flag
    }

    fun getAutoReplyDialog(): CreateEditAutoReplyFragment2? {
        return autoReplyDialog
    }

    fun setAutoReplyDialog(dialogEventsListener_: CreateEditAutoReplyFragment2?) {
        autoReplyDialog = dialogEventsListener_
    }

    fun getEditView(): View? {
        return editView
    }

    fun getPattern(): SmsPattern {
        return pattern
    }

    fun getSmsCounter(): SmsCharCounter {
        return smsCounter
    }

    fun getPermissionSnackbar(): Snackbar? {
        return permissionSnackbar
    }

    fun getTextChangeSubject(): PublishSubject<String> {
        return textChangeSubject
    }

    /**
     * Disposing stops the counter until the next onResume. Resetting the flag lets the snackbar be
     * shown again later. The dialog here is the one set from outside through callSetAlertDialog.
     */
    override fun onPause() {
        super.onPause()
        textSubscription?.dispose()
        permissionSnackbar?.let {
            it.dismiss()
            bSnackeShow = false
        }
        alertDialog?.let {
            it.dismiss()
        }

    }

    /**
     * Restores the host toolbar that onCreateView turned into this editor's toolbar.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).resetToolbar()
        permissionSnackbar?.dismiss()
    }

    companion object {
        val TAG = "EditPatternFragment"

        // Entry points for the dialog classes of this package
        fun callSetAlertDialog(fragment: EditPatternFragment, dialog: AlertDialog?) { fragment.alertDialog = dialog }
        fun callPersistPattern(fragment: EditPatternFragment) = fragment.persistPattern()

        /**
         * The fields serve the first creation, and the arguments are read back in onCreate only on
         * recreation. A null mode becomes false, and a missing pattern is a new empty one.
         */
        fun newInstance(mainActivityVar: MainActivity2?, patternVar: SmsPattern = SmsPattern(), b: Boolean? = false): EditPatternFragment {
            val fragment = EditPatternFragment()
            fragment.setMainActivity(mainActivityVar)
            fragment.setPattern(patternVar)
            fragment.tagOnlyMode = b ?: false
            fragment.arguments = Bundle().apply {
                putString("pattern", Gson().toJson(patternVar))
                putBoolean("tagOnlyMode", fragment.tagOnlyMode)
            }
            return fragment
        }
    }

    /**
     * true asks at once. With false, a permission that is not granted and has no rationale to show
     * goes to the app settings. On Android this holds both before the first request and after
     * "don't ask again". Otherwise the system dialog is shown.
     */
    fun requestContactsPermission(bUserClickCancleContact : Boolean) {
        if (bUserClickCancleContact) {
            requestPermissions(
                    arrayOf(
                            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    contactsRequestCode
            )
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) and
                    (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED)) {
                var attentionShare = getString(R.string.preference_perms_stat_attention_share)
                var needPermission = getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions)
                openPermissionSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        attentionShare ,
                        needPermission,
                        contactsRequestCode, true)
            } else {
                requestPermissions(
                        arrayOf(
                                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        contactsRequestCode
                )
            }
        }
    }

    fun getMainActivity(): MainActivity2? {
        return mainActivity
    }

    fun getExistingTags(): List<String>? {
        return existingTags
    }

    fun isContactsPermissionDenied(): Boolean {
        return contactsPermissionDenied
    }

    fun setMainActivity(mainActivity: MainActivity2?) {
        this.mainActivity = mainActivity
    }

    fun setPattern(patternVar: SmsPattern) {
        pattern = patternVar
    }

    /**
     * Only READ_EXTERNAL_STORAGE decides the outcome. When it is missing, the permission snackbar
     * appears.
     */
    fun checkStoragePermissionResult(intCode : Int) {
        val hasREAD_EXTERNAL_STORAGE = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val hasREAD_CONTACTS = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

        if ( hasREAD_EXTERNAL_STORAGE ) { STORAGE_REQUEST_CODE
        } else {
            showMemoryPermissionSnackbar()
        }
    }

    /**
     * When access is missing, this only starts the request, and the user must tap again once it is
     * granted.
     */
    fun onPickFileClicked() {
        if (requestStoragePermissions()) openFilePicker()
    }

    fun showMemoryPermissionSnackbar() {
        // The flag keeps a second indefinite snackbar from stacking on the first. It is reset
        // when the action is tapped or the snackbar is dismissed on pause.
        if (!bSnackeShow) {
            permissionSnackbar = Snackbar.make(editView!!, R.string.snack_bar_text_permission_need_memory, Snackbar.LENGTH_INDEFINITE)
            // Shrinks the snackbar text to 9dip so the long instruction fits.
            permissionSnackbar?.view?.findViewById<TextView>(R.id.snackbar_text)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f)

            permissionSnackbar?.setAction(R.string.snack_bar_text_permission_need_phone_state_ButtonText, {

                //проверяем все разрешения
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) or !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openAppDetailsSettings()
                } else {
                    if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                arrayOf(
                                        Manifest.permission.WRITE_CONTACTS,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                STORAGE_REQUEST_CODE)
                    }
                }

                bSnackeShow = false
                getPermissionSnackbar()?.dismiss()
            })

            permissionSnackbar?.show()
            bSnackeShow = true
            AppLog.logger.error("-- START --", " -- fReqFromDialog 1_3 -- bSnackeShow = " + bSnackeShow)
        }
    }

    /**
     * Uses STORAGE_REQUEST_CODE, so returning from settings goes through onActivityResult to
     * checkStoragePermissionResult. That call checks again and may show the snackbar once more.
     */
    fun openAppDetailsSettings() {
        startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:"+context?.packageName)), STORAGE_REQUEST_CODE)// настройки
        Toast.makeText(context, R.string.snack_bar_text_permission_need_memories_Toast_Instructions, Toast.LENGTH_LONG).show()
    }
}
