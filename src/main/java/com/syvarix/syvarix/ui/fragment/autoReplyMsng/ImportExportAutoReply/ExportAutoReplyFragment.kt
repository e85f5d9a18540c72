/*
 * Lets the user export an auto-reply rule as JSON text. The rule can go alone, or together with
 * every rule reachable through its variants. The text can be copied, sent through a share chooser,
 * or written to a timestamped .txt file on external storage, and that file can be shared. Each
 * generate button resets the file state, fills exportText and sets generated. Copy, share and save
 * all check generated, and file sharing also needs fileCreated and a non-empty filePath. The
 * variant walk in loadRepliesForIds gathers rules into arrayForExport, unique by uuid, before they
 * are serialised.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.io.File
import java.io.IOException
import java.io.PrintWriter

import org.jetbrains.anko.toast
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ExportAutoReplyFragment : Fragment() {

    /**
     * Inflated layout; every view below is looked up from it in onCreateView.
     */
    private var rootView: View? = null

    /**
     * Shows the outcome of the last generation; readable from outside but only assigned here.
     */
    var genStatusText: TextView? = null
        private set
    var fileStatusText: TextView? = null
        private set

    private var generateButton: Button? = null
    private var generateAllButton: Button? = null
    private var copyButton: Button? = null
    private var shareButton: Button? = null
    private var shareFileButton: Button? = null
    private var createFileButton: Button? = null

    /**
     * True only after exportText holds freshly serialised JSON; copy, share and saveExportFile
     * refuse to act while it is false.
     */
    var generated = false
    /**
     * Set only when writeTextFile returned a non-empty path; both generate buttons clear it so an
     * older file is never shared for newer text.
     */
    var fileCreated = false

    /**
     * Comes from newInstance, or from the host activity in onCreate; used only to build the
     * toolbar.
     */
    private var mainActivity: MainActivity2? = null

    /**
     * Rule being exported, set only by newInstance; the all-variants export dereferences it with
     * !!, so it must be non-null there.
     */
    private var autoReply: AutoReplyRule2? = null
    var exportText = ""
    /**
     * Start of the file name: "AutoReply" for a single rule, "AutoReplyHard" for the variant walk.
     */
    var fileNamePrefix = "AutoReply"

    /**
     * Rules collected by the variant walk; cleared at the start of each run and kept unique by
     * uuid through addIfAbsent.
     */
    private val arrayForExport: MutableList<AutoReplyRule2> = mutableListOf()

    /**
     * Appended to the external storage root to form the export directory.
     */
    private val exportDirPath = "/syvarix_autoreply"
    /**
     * Absolute path of the last written file; empty until a save succeeds and after each new
     * generation.
     */
    var filePath = ""

    /**
     * Shared by the runtime permission request and the settings screen launched from the
     * permission dialog.
     */
    val storagePermissionRequestCode = 2345

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.fragment_export_auto_reply, container, false)

        // The toolbar's right button is made visible with a videocam icon but gets a listener that
        // does nothing.
        val toolbarContainer = mainActivity?.createToolbar(R.string.main_menu_settings, false)

        val uploadVideoButton =  toolbarContainer?.findViewById<ImageButton>(R.id.rightButton)
        uploadVideoButton?.visibility = View.VISIBLE
        uploadVideoButton?.setImageResource(R.drawable.ic_videocam_white_24dp)
        uploadVideoButton?.setOnClickListener(NoOpClickListener)

        genStatusText = rootView?.findViewById(R.id.export_reply_txt_status_gen)
        fileStatusText =  rootView?.findViewById(R.id.export_reply_txtv_file_status)

        copyButton = rootView?.findViewById(R.id.export_reply_btn_copy)
        generateButton = rootView?.findViewById(R.id.export_reply_btn_generate)
        generateAllButton = rootView?.findViewById(R.id.export_reply_btn_gen_all_reply)
        val generateAllUaAutoReplyButton = rootView?.findViewById<Button>(R.id.export_reply_btn_generate_all_reply)
        shareButton = rootView?.findViewById(R.id.export_reply_btn_share)
        shareFileButton = rootView?.findViewById(R.id.export_reply_btn_share_file)

        createFileButton = rootView?.findViewById(R.id.export_reply_btn_create_in_file)

        generateButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                // Resets the file state before generating so a file written for earlier text
                // cannot be shared as if it matched the new text.
                fileNamePrefix = "AutoReply"
                filePath = ""
                fileStatusText?.text = context?.getString(R.string.file_not_created) ?: "Файл не создан"
                fileCreated = false

                try {

                    // Wraps the single rule in a list so the JSON is an array, the same shape the
                    // all-variants export produces.
                    val mtbAutoReplyLocal = mutableListOf(autoReply)
                    exportText = Gson().toJson(mtbAutoReplyLocal)
                    genStatusText?.text = context?.getString(R.string.generated) ?: "Сгенерировано"
                    generated = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    val sError = context?.getString(R.string.error_generated) ?: "Ошибка генерации"
                    context?.toast(sError)
                    genStatusText?.text = sError
                    // On failure the flag stays false, so copy, share and save keep refusing until
                    // a generation succeeds.
                    generated = false
                }

            }
        })

        shareButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                if (generated) {
                    shareExportText()
                } else {
                    context?.toast(context?.getString(R.string.generated_required) ?: "Требуется сгенерировать")
                }

            }
        })

        copyButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (generated) {
                    copyExportText()
                } else {
                    context?.toast(context?.getString(R.string.generated_required) ?: "Требуется сгенерировать")
                }
                AppLog.logger.error("ExportAutoReplyFragment", " - текст - ")
            }
        })

        generateAllButton?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {

                fileNamePrefix = "AutoReplyHard"
                filePath = ""
                fileStatusText?.text = context?.getString(R.string.file_not_created) ?: "Файл не создан"
                fileCreated = false

                // Cleared so rules from a previous run are not exported again.
                arrayForExport.clear()

                // The root rule goes in first; !! throws here if the fragment was created without
                // a rule.
                arrayForExport.add(autoReply!!)

                val arrayIdRep = mutableListOf<String>()

                // A variant with a null autoReplyId still contributes an id, as an empty string,
                // and that id is still looked up.
                autoReply?.variants?.forEach { variant ->
                    arrayIdRep.add(variant.autoReplyId ?: "")
                }

                if (arrayIdRep.isNotEmpty()) {

                    // doOnError only updates the status text; the error itself reaches
                    // ReplyErrorLogger, the second consumer passed to subscribe.
                    loadRepliesForIds(arrayIdRep).doOnError(object : Consumer<Throwable> {
                        override fun accept(e: Throwable) {
                            genStatusText?.text = context?.getString(R.string.error_generated) ?: "Ошибка генерации"
                            generated = false
                        }
                    }).subscribe(object : Consumer<List<String>> {
                        override fun accept(t: List<String>) {

                            // By the time this runs, t is the empty list from the deepest level of
                            // the walk, so the result is read from arrayForExport, not from t.
                            AppLog.logger.error("ExportAutoReplyFragment"," - sub get All AutoReply - size = " + t.size + " - " + "arrayForExport.size = " + arrayForExport.size + " - ")
                            try {

                                if (arrayForExport.isNotEmpty()) {
                                    exportText = Gson().toJson(arrayForExport)
                                    // For example, a root whose variants point to A and B, where A
                                    // points to C, exports four rules.
                                    genStatusText?.text = context?.getString(R.string.generated_n_autoreply_finded, arrayForExport.size.toString()) ?: "Сгенерировано, найдено ${arrayForExport.size} АвтоОтветов"
                                    generated = true
                                } else {
                                    genStatusText?.text = context?.getString(R.string.autoreply_isnot_finded) ?: "АвтоОтветы не найдены"
                                    generated = false
                                }

                            } catch (e: Exception) {

                                genStatusText?.text = context?.getString(R.string.error_generate_reply_find_n_reply, t.size.toString()) ?: "Ошибка генерации, найдено ${arrayForExport.size} АвтоОтветов"
                                generated = false
                            }
                        }
                    }, ReplyErrorLogger)
                } else {
                    // With no variants to follow, the export is a JSON array holding only the root
                    // rule.
                    exportText = Gson().toJson(arrayForExport)
                    genStatusText?.text = context?.getString(R.string.generated) ?: "Сгенерировано"
                    generated = true
                }
            }
        })

        createFileButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Runtime storage permissions apply from API 23, so only those versions check them
                // before saving.
                if (Build.VERSION.SDK_INT > 22) {
                    checkStoragePermissions()
                } else {
                    saveExportFile()
                }
            }
        })

        shareFileButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Sharing needs both a successful save and a remembered path.
                if (fileCreated) {

                    if (filePath.isNotEmpty()) {
                        shareExportFile()
                    } else {
                        context?.toast(context?.getString(R.string.error_find_file) ?: "Не удалось найти файл")
                    }
                } else {
                    context?.toast(context?.getString(R.string.need_file_create) ?: "Требуется создать файл")
                }
            }
        })

        return rootView
    }

    /**
     * The settings dialog appears only when storage access was denied and the system will not show
     * a rationale, which is the case after "don't ask again". A grant does not start the save; the
     * button must be pressed again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    val snackString = getString(R.string.import_export_reply_need_rwstorage_permission)
                    showPermissionDialog(snackString)
                }
            }
        }
    }
    /**
     * Saves at once only when both read and write storage are granted. Otherwise it asks for both,
     * and the answer arrives in onRequestPermissionsResult. context!! needs the fragment to be
     * attached.
     */
    private fun checkStoragePermissions() {

        var boolCanRead = false
        var boolCanWrite = false
        val readStoragePermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
        val readWritePermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (readStoragePermission == PackageManager.PERMISSION_GRANTED) { boolCanRead = true }
        if (readWritePermission == PackageManager.PERMISSION_GRANTED) { boolCanWrite = true }

        if (boolCanRead && boolCanWrite) {
            saveExportFile()
        } else { requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), storagePermissionRequestCode) }
    }

    /**
     * Writes only generated, non-empty text. An empty path from writeTextFile means the write
     * failed, so filePath and fileCreated keep their earlier values.
     */
    private fun saveExportFile() {

        if (generated) {

            if (exportText.length != 0) {

                val fullFilePath = writeTextFile(exportText)

                if (fullFilePath.isNotEmpty()) {

                    filePath = fullFilePath
                    fileStatusText?.text = context?.getString(R.string.file_created) ?: "Файл создан"
                    fileCreated = true
                }
            } else {
                context?.toast(context?.getString(R.string.generated_required) ?: "Требуется сгенерировать 2")
            }
        } else {
            context?.toast(context?.getString(R.string.generated_required) ?: "Требуется сгенерировать")
        }
    }

    // Loads the replies for the given ids, adds them to arrayForExport and follows their variants recursively
    private fun loadRepliesForIds(arrayIdRep: List<String>): Observable<List<String>> = Observable
            .fromIterable(arrayIdRep)
            .flatMap(ReplyFetcher::loadReply)
            .map(object : Function<Pair<Int, AutoReplyRule2?>, List<String>> {
                // A first value of 1 counts as a loaded rule; any other pair adds nothing and
                // yields no further ids. isNew is computed before addIfAbsent, so the variants of
                // a uuid are followed only the first time it appears. For a cycle A→B→A, the
                // second load of A returns an empty list and the walk stops.
                override fun apply(t: Pair<Int, AutoReplyRule2?>): List<String> {
                    val list = mutableListOf<String>()
                    if (t.first == 1) {
                        val mdRep = t.second!!
                        val isNew = arrayForExport.none { it.uuid == mdRep.uuid }
                        addIfAbsent(mdRep)

                        val variants = mdRep.variants
                        if (isNew && variants != null) {
                            for (variant in variants) {
                                list.add(variant.autoReplyId ?: "")
                            }
                        }
                    }
                    return list
                }
            })
            .toList()
            .toObservable()
            .map(ReplyTextFlattener::flattenReplies)
            .flatMap(object : Function<List<String>, Observable<List<String>>> {
                // Each level's id lists are gathered by toList and merged by ReplyTextFlattener,
                // and the result becomes the next level's input. An empty list ends the recursion
                // and is the only value emitted downstream. An id repeated within one level is
                // loaded twice, but addIfAbsent keeps one copy.
                override fun apply(t: List<String>): Observable<List<String>> = if (t.isNotEmpty()) {
                    loadRepliesForIds(t)
                } else {
                    Observable.just<List<String>>(t)
                }
            })

    /**
     * Compares by uuid with a linear scan; a second rule with an already present uuid is ignored,
     * and the first copy stays.
     */
    private fun addIfAbsent(mdRep: AutoReplyRule2) {
        val existing = arrayForExport.firstOrNull { it.uuid == mdRep.uuid }
        if (existing == null) {
            arrayForExport.add(mdRep)
        }

    }

    /**
     * Needs an attached activity, since a null service cannot be cast to ClipboardManager. Copies
     * the generated JSON as plain text.
     */
    private fun copyExportText() {
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", exportText)
        clipboard.setPrimaryClip(clip)
        activity?.toast(context?.getString(R.string.text_is_copied) ?: "Текст скопирован")
    }

    private fun shareExportText() {

        // Sends the JSON text itself as EXTRA_TEXT through a system chooser rather than as a file.
        val emailIntent = Intent(Intent.ACTION_SEND)

        emailIntent.data = Uri.parse("mailto:")
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_TEXT, exportText)

        startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.chat_send_whith_need_select)))
    }

    private fun shareExportFile() {

        try {

            // Rechecks that the file still exists, since it may have been removed after the save.
            val fileWithinMyDir = File(filePath)

            if(fileWithinMyDir.exists()) {

                // Turns the file path into a content URI for the given provider authority. A path
                // outside the provider's configured locations throws, and the catch below handles
                // that.
                val photoURI = FileProvider.getUriForFile(context!!, "com.syvarix.syvarix.provider", fileWithinMyDir)

                val it = Intent()
                it.action = Intent.ACTION_SEND
                it.putExtra(Intent.EXTRA_STREAM, photoURI)
                it.type = "text/plain"

                startActivity(Intent.createChooser(it, resources.getText(R.string.share)))

            } else
                context?.toast(R.string.file_exist_problem)
        } catch (e: Exception) {
            context?.toast(R.string.file_exist_problem)
            AppLog.logger.info("ExportAutoReplyFragment", " - Share File ERROR  = ${e.message} - ")
            ErrorReporter.reportException("ExportAutoReplyFragment ShareFile", e)
        }

    }

    /**
     * Cancelable prompt whose positive button opens this app's details page in system settings and
     * shows a long toast with instructions.
     */
    private fun showPermissionDialog(sText: String) {

        val builderDeleteDialog = AlertDialog.Builder(context!!)

        with(builderDeleteDialog) {

            setMessage(sText)
            setCancelable(true)

            setPositiveButton(R.string.snack_bar_text_permission_need_battery_ignor_ButtonText) { dialog, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this@ExportAutoReplyFragment.context?.packageName))
                startActivityForResult(intent, storagePermissionRequestCode)
                Toast.makeText(this@ExportAutoReplyFragment.context, R.string.snack_bar_text_permission_need_only_memories_Toast_Instructions, Toast.LENGTH_LONG).show()

                dialog.dismiss()
            }
        }

        val dialog: AlertDialog = builderDeleteDialog.create()
        dialog.show()
    }

    /**
     * Builds prefix_timestamp.txt from the pattern ssHHmm-ddMMyy, so two exports with the same
     * prefix within the same second get the same name. In that case createNewFile is skipped and
     * PrintWriter overwrites the earlier file. Returns the file path, or "" after an IOException.
     */
    private fun writeTextFile(text: String): String {

        val calendarTime    = DateTime.now()
        val timeMillis      = calendarTime.millis
        val formatter       = DateTimeFormat.forPattern("ssHHmm-ddMMyy")
        val formatedTime    = formatter.print(timeMillis)

        var sDst = "$fileNamePrefix" + "_"
        sDst = "$sDst$formatedTime" + ".txt"

        val sDir = Environment.getExternalStorageDirectory().toString() + exportDirPath
        val dir = File(sDir)
        if (!dir.exists())
            dir.mkdirs()
        val file = File(dir, sDst)

        try {
            if (!file.exists())
                file.createNewFile()
            val pw = PrintWriter(file.absoluteFile)
            try {
                pw.print(text)
            } finally {
                // Closing in finally ensures the writer is closed even when print throws.
                pw.close()
            }
            return file.path
        } catch (e: IOException) {
            e.printStackTrace()
            context?.toast(context?.getString(R.string.file_created_error) ?: "Ошибка создания файла")
        }
        return ""
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Values are stored directly on the instance, not in fragment arguments; onCreate only
         * restores mainActivity, from the host activity.
         */
        fun newInstance(mainActivity: MainActivity2?, autoReply: AutoReplyRule2?): ExportAutoReplyFragment {
            val fragment = ExportAutoReplyFragment()
            fragment.mainActivity = mainActivity
            fragment.autoReply = autoReply
            return fragment
        }
    }
}
