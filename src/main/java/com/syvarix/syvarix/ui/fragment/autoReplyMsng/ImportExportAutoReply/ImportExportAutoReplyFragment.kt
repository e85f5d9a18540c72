/*
 * Screen that moves auto-reply rules in and out of the app. Rules can be imported from pasted JSON
 * or from a picked file, backed up as a JSON file on external storage and then shared, or synced
 * down from and up to a server through BlackListSyncManager. Local import and backup only run
 * while SendLimitChecker.isTariffActive is true; otherwise checkPremium offers an upgrade dialog.
 * On API 23 and above, the file and backup buttons go through handleStorageAction, which runs the
 * action or requests storage permissions, and a denial leads to a settings dialog. A picked file
 * returns in onActivityResult, is resolved to a path for the SDK level, read by readFileText and
 * passed to importReplies, which parses it with Gson and saves it through the repository.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.loader.content.CursorLoader
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.ui.fragment.patterns.FilePathResolver
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.PrintWriter
import java.net.UnknownHostException
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import androidx.core.content.ContextCompat
import io.reactivex.schedulers.Schedulers
import org.joda.time.format.DateTimeFormat

/*Класс экспорта и импорта автоответов, также имеет бэкап интструменты*/
class ImportExportAutoReplyFragment : Fragment() {
    /**
     * Set by newInstance. A fragment the system recreates through its no-argument constructor
     * takes it from its activity in onCreate; every use still goes through a safe call.
     */
    private var mainActivity: MainActivity2? = null
    /**
     * Status labels for the two import sources; importReplies chooses between them by its
     * iImportSource argument, 0 for pasted text and 1 for a file.
     */
    var importFromTextStatus: TextView? = null
    var importFromFileStatus: TextView? = null
    private var importButton: Button? = null
    private var importFromFileButton: Button? = null
    var backupStatus: TextView? = null
    private var backupButton: Button? = null
    private var hideButton: Button? = null
    /**
     * Holds pasted JSON for import; it is cleared after a successful save from either source and
     * toggled visible or gone by hideButton.
     */
    var importEditText: TextInputEditText? = null
    var settingsImportButton: Button? = null
    var settingsExportButton: Button? = null


    private var rootView: View? = null
    /**
     * Upgrade dialog shown by checkPremium, kept so onDestroyView can dismiss it and the window
     * does not stay attached to a destroyed view.
     */
    private var dialog: AlertDialog? = null
    /**
     * Used both for the runtime storage permission request and for launching app settings from
     * showPermissionDialog; onActivityResult only matches fileChooserRequestCode, so the return
     * from settings is ignored.
     */
    val permissionRequestCode = 2345

    /**
     * Tags the ACTION_GET_CONTENT launch so onActivityResult knows the result is a picked file.
     */
    private val fileChooserRequestCode = 2346
    /**
     * Last path resolved from a picked file, written in onActivityResult just before the file is
     * read.
     */
    private var selectedFilePath = ""
    /**
     * Concatenated as a string onto the external storage root, so the leading slash supplies the
     * path separator.
     */
    private val exportFolderName = "/msgcard_autoreply"


    companion object {
        val TAG = "ImportExportAutoReplyFragment"
        /**
         * Tag used for logging here and by ErrorLogger.
         */
        fun getTag(): String {
            return TAG
        }

        /**
         * The activity is passed through a field, not an arguments Bundle; after recreation
         * onCreate takes it from the host activity.
         */
        fun newInstance(mainActivity: MainActivity2?): ImportExportAutoReplyFragment {
            val importAutoReplyFragment = ImportExportAutoReplyFragment()
            importAutoReplyFragment.mainActivity = mainActivity
            return importAutoReplyFragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    /**
     * The subscriptions below discard their Disposable, which would otherwise trigger the
     * CheckResult lint warning.
     */
    @SuppressLint("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view lookup below is a nullable cast, so each later access to a view goes through
        // a safe call.
        rootView = inflater.inflate(R.layout.import_export_auto_reply_fragment, container, false)
        mainActivity?.createToolbar(R.string.main_menu_import_export, false)
        importEditText = rootView?.findViewById<View>(R.id.edtxt_import_spect_reply) as TextInputEditText?
        importButton = rootView?.findViewById<View>(R.id.spec_import_btn_import) as Button?
        importFromFileButton = rootView?.findViewById<View>(R.id.spec_import_btn_from_file) as Button?
        hideButton = rootView?.findViewById<View>(R.id.spec_import_btn_hide) as Button?
        settingsImportButton = rootView?.findViewById<View>(R.id.autoreply_settings_btn_import) as Button?
        settingsExportButton = rootView?.findViewById<View>(R.id.autoreply_settings_btn_export) as Button?

        importFromTextStatus = rootView?.findViewById<View>(R.id.spec_import_txt_status_import_from_text) as TextView?
        importFromFileStatus = rootView?.findViewById<View>(R.id.spec_import_txt_status_import_from_file) as TextView?


        //бэкап
        backupButton = rootView?.findViewById<View>(R.id.spec_import_btn_create_backup_all_reply_to_file) as Button?
        backupStatus = rootView?.findViewById<View>(R.id.spec_import_txt_status_backup) as TextView?
        backupStatus?.visibility = View.GONE

        // From API 23 storage access needs a runtime permission, so the backup goes through
        // handleStorageAction with action 1; older versions grant it at install time and write
        // directly.
        backupButton?.setOnClickListener {
            if (SendLimitChecker.isTariffActive) {
                // check version
                if (Build.VERSION.SDK_INT > 22) {
                    handleStorageAction(1)
                } else {
                    backupAllReplies()
                }
            } else {
                context?.let { c -> c.toast(R.string.toast_for_need_tarif_maximum_text) }
            }
        }

        // Imports the pasted text as source 0; an empty field only shows a toast asking for text.
        importButton?.setOnClickListener {
            if (SendLimitChecker.isTariffActive) {
                val inText = importEditText?.text.toString()
                if (inText.isNotEmpty()) {
                    importReplies(inText, 0)
                } else {
                    context?.let { c ->
                        c.toast(R.string.toast_for_import_need_paste_text)
                    }
                }
            } else {
                context?.let { c -> c.toast(R.string.toast_for_need_tarif_maximum_text) }
            }
        }

        // Toggles the paste field between shown and hidden without clearing what it holds.
        hideButton?.setOnClickListener {
            importEditText?.let {
                if (it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE // показываем
                } else {
                    it.visibility = View.GONE
                }
            }
        }

        // Same gating as the backup button, but action 0 opens the file picker; the chosen file
        // arrives in onActivityResult.
        importFromFileButton?.setOnClickListener {
            if (SendLimitChecker.isTariffActive) {
                // check version
                if (Build.VERSION.SDK_INT > 22) {
                    handleStorageAction(0)
                } else {
                    openFilePicker()
                }
            } else {
                context?.let { c -> c.toast(R.string.toast_for_need_tarif_maximum_text) }
            }
        }

        //Обновляем автоответы в бд, используя репо - импортируем и сохраняем в бд
        settingsImportButton?.setOnClickListener {
            // The button is disabled for the length of the request so repeated taps do not start
            // parallel syncs; both the success and the error handler re-enable it.
            settingsImportButton?.isActivated = false
            settingsImportButton?.isClickable = false
            settingsImportButton?.isEnabled = false

            // The sync runs on the computation scheduler and its results are delivered on the main
            // thread, where the toasts and button state are updated.
            val importObs =
                BlackListSyncManager()
                    .syncAutoReplyList()
                    ?.subscribeOn(Schedulers.computation())
                    ?.observeOn(AndroidSchedulers.mainThread())

            importObs?.subscribe(
                { importPair ->

                    if (importPair.first == 1) {
                        // With first equal to 1, second is the imported count: for example (1, 5)
                        // shows a toast reporting 5 imported and (1, 0) asks for an export first.
                        // Any other first value shows a different need-export message.
                        if (importPair.second == 0) {
                            activity?.let {
                                it.toast(
                                    getString(R.string.autoreply_import_need_export_1)
                                )
                            }
                        } else {
                            activity?.let {
                                it.toast(
                                    getString(R.string.autoreply_imported_n_replys, importPair.second.toString())
                                )
                            }
                            getString(R.string.autoreply_imported_n_replys)
                        }
                    } else {
                        activity?.let {
                            it.toast(
                                getString(R.string.autoreply_import_need_export)
                            )
                        }
                    }

                    settingsImportButton?.isActivated = true
                    settingsImportButton?.isClickable = true
                    settingsImportButton?.isEnabled = true
                },
                {
                    settingsImportButton?.isActivated = true
                    settingsImportButton?.isClickable = true
                    settingsImportButton?.isEnabled = true

                    Log.i("GetTamplate", " - ERROR - it = " + it.message + "- ")

                    // isNotSend records that a specific toast was already shown, so the generic
                    // error toast at the end appears only for failures not matched above, such as
                    // a 500 response or a timeout.
                    var isNotSend = false
                    if (it is HttpException) {
                        when (it.code()) {
                            400 -> {
                                isNotSend = true
                                activity?.let {
                                    it.toast(
                                        getString(R.string.autoreply_import_errorany)
                                    )
                                }
                            }
                            404 -> {
                                isNotSend = true
                                activity?.let {
                                    it.toast(
                                        getString(R.string.autoreply_import_error404)
                                    )
                                }
                            }
                        }

                    }

                    // A host lookup failure gets the generic text here and sets the flag, so that
                    // text appears once instead of twice.
                    if (it is UnknownHostException) {
                        activity?.let {
                            it.toast(
                                context?.resources!!.getString(R.string.autoreply_import_errorany)
                            )
                        }
                        isNotSend = true
                    }

                    if (!isNotSend)
                        activity?.let { it1 ->
                            it1.toast(
                                context?.resources!!.getString(R.string.autoreply_import_errorany)
                            )
                        }
                }
            )
        }


        //Обновляем автоответы в апи, используя репо - экспортируем
        settingsExportButton?.setOnClickListener {
            // Disabled while the upload runs and re-enabled in both handlers, as with the import
            // button.
            settingsExportButton?.isEnabled = false
            settingsExportButton?.isActivated = false
            settingsExportButton?.isClickable = false

            // Same threading as the import: work on the computation scheduler, callbacks on the
            // main thread.
            val exportObs =
                BlackListSyncManager()
                    .uploadAutoReplyList()
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())

            exportObs?.subscribe({

                activity?.let {
                    it.toast(
                        getString(R.string.autoreply_export_succesfull)
                    )
                }

                settingsExportButton?.isEnabled = true
                settingsExportButton?.isActivated = true
                settingsExportButton?.isClickable = true

            }, {
                settingsExportButton?.isEnabled = true
                settingsExportButton?.isActivated = true
                settingsExportButton?.isClickable = true

                // As with import, 400 and 404 get their own messages and the flag keeps the
                // generic export error from appearing a second time; for example, a 404 shows only
                // the post message.
                var isNotSend = false
                if (it is HttpException) {
                    when (it.code()) {
                        400 -> {
                            isNotSend = true
                            activity?.let {
                                it.toast(
                                    getString(R.string.autoreply_export_errorany)
                                )
                            }
                        }
                        404 -> {
                            isNotSend = true
                            activity?.let {
                                it.toast(
                                    getString(R.string.autoreply_export_post)
                                )
                            }
                        }
                    }
                    if (it is UnknownHostException) {
                        activity?.let {
                            it.toast(
                                context?.resources!!.getString(R.string.autoreply_export_errorany)
                            )
                        }
                        isNotSend = true
                    }

                }
                if (it is UnknownHostException) {
                    activity?.let {
                        it.toast(
                            context?.resources!!.getString(R.string.autoreply_export_errorany)
                        )
                    }
                    isNotSend = true
                }

                if (!isNotSend)
                    activity?.let { it1 ->
                        it1.toast(
                            context?.resources!!.getString(R.string.autoreply_export_errorany)
                        )
                    }
            })

        }


        // Runs after every listener is set, so the buttons are wired even while the upgrade dialog
        // covers them.
        checkPremium()

        return rootView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        dialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Shows a dialog only when no tariff is active; its buttons open a browser link, open the
     * in-app billing screen, or close it.
     */
    private fun checkPremium() {
        if (!SendLimitChecker.isTariffActive) {
            val activity = this@ImportExportAutoReplyFragment.activity
            if (activity != null) {
                // Anko's alert builder; the shown dialog is stored in the dialog field so
                // onDestroyView can dismiss it.
                activity.alert {
                    val messageText = getString(R.string.autoreply_hard_reply_plus)
                    val titleText = getString(R.string.available_on_maxi)
                    title(titleText)
                    message(messageText)
                    negativeButton(R.string.billing_open_differen_tarif) {
                        dismiss()
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The link depends on PrefHelper's country flag: one URL when
                        // isCountryNotKz is true, the other otherwise.
                        if (PrefHelper.getInstance().isCountryNotKz) {
                            intent.data = Uri.parse(getString(R.string.url_different_tariff))
                        } else {
                            intent.data = Uri.parse(getString(R.string.url_different_tariff_kz))
                        }
                        startActivity(intent)
                    }
                    positiveButton(R.string.prosto_buy) {
                        dismiss()
                        val fragmentManager = getFragmentManager()
                        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name every back stack
                        // entry is popped before BillingFragment is shown.
                        fragmentManager?.popBackStack(null, 1)
                        this@ImportExportAutoReplyFragment.mainActivity?.showFragment(
                            BillingFragment.newInstance(this@ImportExportAutoReplyFragment.mainActivity), BillingFragment.getTag(), false
                        )
                    }
                    neutralButton("X") { dismiss() }
                    cancellable(true)
                }.show().let { shown -> this@ImportExportAutoReplyFragment.dialog = shown.dialog }
            }
        }
    }


    // Make backup of all replies to file
    private fun backupAllReplies() {
        // Default status text; it is a captured var, so the map steps overwrite it as they learn
        // the rule count or hit an error, and the subscriber reads whatever was written last.
        var backupMessage = context?.getString(R.string.file_not_created) ?: "Файл не создан"

        // Pipeline: rule list, then a JSON string (empty when there are no rules or serialization
        // fails), then the saved file path (empty when nothing was written), then status text and
        // the share sheet.
        var saveReplyRuleObs = AutoReplyMsgUtils.getRepository().loadAllRepliesAsync()
            .map { t -> //t - Reply List
                AppLog.logger.e(ImportExportAutoReplyFragment.getTag(), " - sub get All AutoReply - size = " + t.size + " - ")
                var stringJson = ""
                try {
                    // An empty list leaves the string empty, and the save step then skips writing.
                    if (t.isNotEmpty()) {
                        val sJson = Gson().toJson(t)
                        backupMessage = context?.getString(R.string.find_n_autoreply, t.size.toString()) ?: "Найдено ${t.size} АвтоОтветов"
                        stringJson = sJson
                    } else {
                        backupMessage = context?.getString(R.string.autoreply_isnot_finded)?:"АвтоОтветы не найдены"
                    }
                } catch (e: Exception){
                    backupMessage = context?.getString(R.string.error_generate_reply_find_n_reply, t.size.toString()) ?: "Ошибка генерации, найдено ${t.size} АвтоОтветов"
                }


                return@map stringJson // возвращаем результат выполнения
            }
            .map { strJSON -> //strJSON - string in JSON format
                var fileFullName = ""
                // Save file
                if (strJSON.isNotEmpty()) {
                    // Name example: at 14:05:09 the pattern HHmmss-ddMMyy starts with 140509,
                    // followed by day, month and two-digit year, giving
                    // AllAutoReply_140509-ddMMyy.txt. Two backups in the same second share one
                    // name.
                    try {
                        val dTime = DateTime.now().millis
                        val stringfilename =
                            "AllAutoReply" + "_" + DateTimeFormat.forPattern("HHmmss-ddMMyy").print(dTime)

                        fileFullName = saveTextToFile(stringfilename, strJSON)
                    } catch (e: Exception) {
                        backupMessage += "\n" + (context?.getString(R.string.file_created_error) ?: "Ошибка создания файла")
                    }
                }
                return@map fileFullName
            }


        // No observeOn is applied here, so this callback runs on whichever thread
        // loadAllRepliesAsync emits on. A non-empty path means the file was written and is offered
        // for sharing; otherwise the accumulated backupMessage explains why. Errors go to
        // ErrorLogger.
        saveReplyRuleObs.subscribe({ fileFullPatch->
            backupStatus?.visibility = View.VISIBLE
            if (fileFullPatch.length > 0) {
                backupStatus?.setText(context?.getString(R.string.file_created) ?: "Файл создан")
                shareFile(fileFullPatch)
            } else {
                backupStatus?.setText(backupMessage)
            }
        }, ErrorLogger)
    }






    //Работа с интерфейсом
    private fun openFilePicker() {
        // Accepts any MIME type; the result comes back to onActivityResult under
        // fileChooserRequestCode.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        this.startActivityForResult(intent, fileChooserRequestCode)
    }


    /**
     * actionType 0 opens the picker and 1 runs the backup; other values do nothing. Both read and
     * write permission must be granted. Otherwise both are requested and the answer lands in
     * onRequestPermissionsResult, which handles only a denial, so after a grant the button has to
     * be tapped again.
     */
    private fun handleStorageAction(actionType: Int) {
        val resultReadPermission = ContextCompat.checkSelfPermission(
            (context ?: throw NullPointerException()),
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val resultWritePermission = ContextCompat.checkSelfPermission(
            (context ?: throw NullPointerException()),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val resultStoragePermission = (
                (resultReadPermission == PackageManager.PERMISSION_GRANTED)
                        and (resultWritePermission == PackageManager.PERMISSION_GRANTED)
                )
        if (resultStoragePermission) { // грантед
            //если ок, сделает действие переданное
            when (actionType) {
                0 -> {
                    openFilePicker()
                }
                1 -> {
                    backupAllReplies()
                }
            }
        } else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                permissionRequestCode
            )
        }
    }

    /**
     * Used after a denial that can no longer be asked again. The button opens this app's system
     * settings page, and the long toast tells the user what to enable there.
     */
    private fun showPermissionDialog(sText : String) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(context ?: throw NullPointerException())
            .setMessage(sText)
            .setCancelable(true)
            .setPositiveButton(
                R.string.snack_bar_text_permission_need_battery_ignor_ButtonText
            ) { diolog, p1 ->
                val intentSettings = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context?.packageName)
                )
                this.startActivityForResult(intentSettings, permissionRequestCode)
                Toast.makeText(
                    context,
                    R.string.snack_bar_text_permission_need_only_memories_Toast_Instructions,
                    Toast.LENGTH_LONG
                ).show()
                diolog.dismiss()
            }
            .create()
        dialog.show()
    }


    /**
     * Parses a JSON array of AutoReplyRule2 and saves it through the repository. iImportSource
     * picks which status label is updated: 0 for pasted text, 1 for a file. Parse errors reach the
     * outer catch; save errors reach the subscriber's error handler.
     */
    private fun importReplies(sjsonForImport:String, iImportSource:Int) {
        val replys = ArrayList<AutoReplyRule2>()
        try {
            val replys_: Array<AutoReplyRule2>? =
                Gson().fromJson(
                    sjsonForImport,
                    Array<AutoReplyRule2>::class.java
                )
            // A null parse result leaves the list empty, and the empty list is still passed to
            // saveReplyList.
            if (replys_ != null) replys.addAll(replys_)

            AutoReplyMsgUtils.getRepository().saveReplyList(replys)
                .subscribe({
                    // The second value of the returned pair says whether the save succeeded.
                    if (it.second) {
                        context?.let {
                            it.toast(
                                context?.getString(R.string.saved)?: "Cохранено"
                            )
                        }
                        // isAdded guards the view updates, because the save can complete after the
                        // fragment has been detached.
                        if (isAdded) {
                            when (iImportSource) {
                                0 ->{importFromTextStatus?.apply { importFromTextStatus?.setText(context?.getString(R.string.autoreplys_saved) ?: "АвтоОтветы сохранены") }}
                                1 ->{importFromFileStatus?.apply { importFromFileStatus?.setText(context?.getString(R.string.autoreplys_saved) ?: "АвтоОтветы сохранены") }}
                            }
                            // The paste field is cleared for both sources, including when the
                            // rules came from a file.
                            importEditText?.setText("")
                        }
                    } else {
                        context?.let {
                            it.toast(
                                context?.getString(R.string.autoreplys_saved_error)?: "Ошибка сохранения"
                            )
                        }
                    }

                }, {
                    it.printStackTrace()
                    context?.let {
                        it.toast(
                            context?.getString(R.string.autoreplys_saved_error)?: "Ошибка сохранения"
                        )
                    }
                    when (iImportSource) {
                        0 ->{importFromTextStatus?.apply { importFromTextStatus?.setText(context?.getString(R.string.autoreplys_saved_error) ?: "Ошибка сохранения") }}
                        1 ->{importFromFileStatus?.apply { importFromFileStatus?.setText(context?.getString(R.string.autoreplys_saved_error) ?: "Ошибка сохранения") }}
                    }

                })

        } catch (e1: Exception) {
            // Reached for malformed JSON, among other failures; the text source then reports
            // invalid text and the file source a read error.
            e1.printStackTrace()
            context?.let {
                it.toast(context?.getString(R.string.error_import)?: "Ошибка импорта")
            }
            when (iImportSource) {
                0 ->{importFromTextStatus?.apply { importFromTextStatus?.setText(context?.getString(R.string.text_isnot_valid) ?: "Текст не валидный") }}
                1 ->{importFromFileStatus?.apply { importFromFileStatus?.setText(context?.getString(R.string.error_read_file) ?: "Ошибка чтения файла") }}
            }
        }
    }

    //Читаем файл
    private fun readFileText(sPatchToFile: String): String {
        // Reads line by line and adds a newline after each line, so non-empty output always ends
        // with one. A missing file gives an empty string, and an IOException returns whatever was
        // read before it, after a toast.
        val text = StringBuilder()
        val file = File(sPatchToFile)
        if (file.exists()) {
            try {
                val br = BufferedReader(FileReader(file.absoluteFile))
                try {
                    br.forEachLine{
                        text.append(it)
                        text.append("\n")
                    }
                } finally {
                    // Closed in finally so the reader is released even when a line read throws.
                    br.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                context?.let {
                    it.toast(
                        context?.getString(R.string.error_read_file)?: "Ошибка чтения файла"
                    )
                }
            }
        }
        return text.toString()
    }


    // OTHER
    private fun shareFile(pathFile: String) {
        // Wraps the file in a content URI from the app's FileProvider authority and opens a
        // chooser for ACTION_SEND with it as EXTRA_STREAM. Any exception is reported through
        // ErrorReporter instead of being thrown.
        try {
            val mediaFile = File(pathFile)
            if (mediaFile.exists()) {
                val photoURI = FileProvider.getUriForFile(
                    context ?: throw NullPointerException(),
                    "com.syvarix.syvarix.provider",
                    mediaFile)
                val intent = Intent()

                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, photoURI)
                intent.type = "text/plain"
                startActivity(
                    Intent.createChooser(
                        intent,
                        resources.getText(R.string.share)
                    )
                )

            } else {
                context?.let {
                    it.toast(
                        context?.getString(R.string.error_find_file)?: "Не удалось найти файл"
                    )
                }
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(TAG + " ShareFile", e)
        }
    }

    /**
     * Creates exportFolderName under the external storage root if needed, writes text to
     * sFileName.txt and returns the file's path. An IOException returns an empty string, which
     * backupAllReplies treats as no file.
     */
    private fun saveTextToFile(sFileName: String, text: String):String {
        val sFolderName = exportFolderName
        val fileNameCurrent = "$sFileName.txt"

        //Ищем папку для файла
        var resFullPatchToFile = ""
        val myDir: File = File(Environment.getExternalStorageDirectory().toString() + sFolderName)
        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        val file = File(myDir, fileNameCurrent)
        try {
            if (!file.exists()) {
                file.createNewFile()
            }

            // PrintWriter on a File truncates it, so an earlier backup with the same name is
            // replaced, not appended to.
            val out = PrintWriter(file.absoluteFile)
            try {
                out.print(text)
            } finally {
                out.close()
            }
            resFullPatchToFile = file.path
        } catch (e: IOException) {
            e.printStackTrace()
            context?.let {
                it.toast(
                    context?.getString(R.string.file_created_error)?: "Ошибка создания файла"
                )
            }
        }
        return resFullPatchToFile
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        //check permision storage
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE because
            // handleStorageAction requests it first. After a denial, when no rationale is to be
            // shown (as after the user chooses not to be asked again), the settings dialog is
            // offered.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //проверяем нужно ли объяснение
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    showPermissionDialog(getString(R.string.import_export_reply_need_rwstorage_permission))

                }
            }
        }

    }

    /**
     * Handles only the file picker result. It toasts the picked file's display name, resolves the
     * URI to a path, then reads and imports the file as source 1. Any failure along the way shows
     * the install-file-manager dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val iTypeUploadError = 1
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileChooserRequestCode){
            if (data?.getData() == null || data == null) return
            var displayName: String? = ""
            // Queries the picked URI only to read DISPLAY_NAME for the toast; a failure here just
            // empties the name.
            val uri = (context ?: throw NullPointerException()).getContentResolver().query(data.getData() ?: throw NullPointerException(), null, null, null, null)
            try {
                //uri might be null
                val index = uri?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                uri?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                uri?.moveToFirst()
                displayName = uri?.getString(
                    index
                        ?: throw NullPointerException()
                ) ?: ""
            } catch (e: Exception) {
                AppLog.logger.e(TAG, e.toString())
                ErrorReporter.reportError("EditPatternFragment", e)
                displayName = ""
            } finally {
                uri?.close()
            }
            context?.let {
                it.toast(
                    displayName ?: ""
                )
            }

            // Get path to file - may throw exception
            var patchToFile: String? = ""
            var isNeedInstal = false
            try{
                // Path resolution by SDK level: 18 and below use a CursorLoader on the DATA
                // column, 19 to 24 query the DATA column directly, and above 24 use
                // FilePathResolver. For example, SDK 21 takes getPathFromContentUri.
                val sdkVersion = Build.VERSION.SDK_INT
                if (sdkVersion <= 18) {
                    patchToFile = getPathFromLegacyUri(data.getData()!!)
                } else if (sdkVersion > 24) {
                    patchToFile = FilePathResolver.resolvePath(context, data.getData())
                } else if (sdkVersion <= 24) {
                    patchToFile = getPathFromContentUri(data.getData()!!)
                } else {
                    patchToFile = getPathFromContentUri(data.getData()!!)
                }
            } catch (e:Exception) {
                context?.let {
                    it.toast(getString(R.string.file_select_errors))
                }
                ErrorReporter.reportError(TAG, e)
                isNeedInstal = true
            }

            // A null or empty path, including one left empty by a resolution exception, counts as
            // a failure and shows the select-file error.
            if (!patchToFile.isNullOrEmpty()) {
                selectedFilePath = patchToFile ?: ""

                try{
                    importReplies(readFileText(this.selectedFilePath), iTypeUploadError)
                }catch (e: java.lang.Exception) {
                    context?.let {
                        it.toast(
                            context?.getString(R.string.error_read_file)?: "Ошибка чтения файла"
                        )
                    }
                    isNeedInstal = true
                }
            } else {
                context?.let {
                    it.toast(
                        context?.getString(R.string.error_select_file)?: "Ошибка выбора файла"
                    )
                }
                isNeedInstal = true
            }

            // Each failure path sets isNeedInstal, and this single check shows the dialog at most
            // once per result.
            if(isNeedInstal) AlertDialogUtils.showInstallFileManagerDialog(requireContext())
        }
    }

    /**
     * Reads the DATA column for the URI from the content resolver. A null cursor falls back to the
     * URI's own path, and any exception propagates to the catch in onActivityResult.
     */
    private fun getPathFromContentUri(contentURI: Uri): String? {
        val result: String?
        val cursor: Cursor? =
            (context ?: throw NullPointerException()).getContentResolver().query(contentURI, null, null, null, null)

        if (cursor == null) {
            result = contentURI.path
        } else {
            result = try {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                cursor.getString(idx)
            } finally {
                cursor.close()
            }
        }
        return result
    }

    /**
     * CursorLoader.loadInBackground is called directly, so the query runs synchronously on the
     * calling thread. It returns null when no cursor comes back, and getColumnIndexOrThrow throws
     * when the DATA column is absent.
     */
    private fun getPathFromLegacyUri(aContentUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        var cursor: Cursor? = null
        cursor = CursorLoader(
            (context ?: throw NullPointerException()),
            aContentUri, proj, null, null, null
        ).loadInBackground()
        if (cursor != null) {
            try {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                return cursor.getString(columnIndex)
            } finally {
                cursor.close()
            }
        }
        return null
    }
}
