/*
 * Moves five kinds of user data (patterns, auto-replies, exclusion numbers, other-service configs
 * and settings) in and out of the app, either through a local file or through the server. The five
 * checkboxes choose the categories: export asks DataTransferManager to write a file and then
 * shares it through FileProvider. File import is a two-step flow. selectFile clears the state and
 * opens the picker, and onActivityResult resolves and reads the file, parses it into the five
 * array fields and fills the checkboxes and summary. saveDataFromSelectedFile then saves the
 * checked, non-empty arrays and clears them. The server buttons download and save each category
 * through its own utility, or upload everything.
 */
package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainNavigator
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyItem
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.ImportExportAutoReply.ImportExportAutoReplyFragment
import com.syvarix.syvarix.ui.fragment.patterns.FilePathResolver
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.DataTransferManager
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.UriFileCopier

import io.reactivex.Observable
import io.reactivex.ObservableSource

import model.PatternItem
import model.SettingsItem
import services.ChatStorage
import services.OtherServerConfig
import blacklist.BlackNumberItem

import server.ServerApi

import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Фрагмент для работы с импортом и экспортом данных
 */
class ImportExportYourDataFragment : Fragment() {

    /**
     * Set by createFragment or taken from the activity in onCreate; it is used only to set the
     * toolbar title in onCreateView.
     */
    private var mainView: MainNavigator? = null
    /**
     * Holds the inflated layout; prepareViews looks up every widget from it, so it must be
     * assigned before prepareViews runs.
     */
    private var rootView: View? = null


    //кнопка создания файла
    private var btnCreateExportFile: Button? = null

    //кнопка для расшаривания файла
    private var btnShareFile: Button? = null

    //кнопка для импорта из сервера
    private var btnImportServerData: Button? = null

    //кнопка для экспорта на сервер
    private var btnExportToServer: Button? = null

    //кнока выбора файла для импорта
    private var btnSelectFile: Button? = null

    //кнока для импорта из выбранного файла
    private var btnImportFromSelectedFile: Button? = null

    //чекбокс для паттернов
    private var chkboxPattern: CheckBox? = null

    //чекбокс для автоответов
    private var chkboxAutoReply: CheckBox? = null

    //чекбокс для исключений
    private var chkboxIsKluchenia: CheckBox? = null

    //чекбокс для сторонних сервисов
    private var chkboxOtherService: CheckBox? = null

    //чекбокс для настроек
    private var chkboxSettings: CheckBox? = null

    //текст для отображения найденных данных в выбраном файле
    private var txtvFindData: TextView? = null

    //идентификатор запроса выбора файла
    private val SELECT_FILE = 2346

    //путь к выбранному файлу
    private var selectedFilePath = ""

    //путь к экспортированному файлу
    private var exportFilePath: String? = null

    //массив настроек
    private var settingsList: Array<SettingsItem>? = null

    //массив исключений
    private var blackNumberList: Array<BlackNumberItem>? = null

    //массив данных сторонних сервисов
    private var otherServerConectList: Array<OtherServerConfig>? = null

    //массив автоответов
    private var autoReplyList: Array<AutoReplyItem>? = null

    //массив шаблонов
    private var tempalteList: Array<PatternItem>? = null

    /**
     * создание файла для последующей передачи его пользователю (расшарить)
     */
    private fun createExportFile() {

        // Each flag falls back to false when its checkbox was never bound, so a missing view
        // counts as unchecked.
        val isExportPattern = chkboxPattern?.isChecked ?: false
        val isExportAutoReply = chkboxAutoReply?.isChecked ?: false
        val isExportIsKluchenia = chkboxIsKluchenia?.isChecked ?: false
        val isExportOtherService = chkboxOtherService?.isChecked ?: false
        val isExportSettings = chkboxSettings?.isChecked ?: false

        //если ни один чекбокс не выбран - выводим сообщение и не выполняем дальнейшее
        if (!isExportPattern && !isExportAutoReply && !isExportIsKluchenia && !isExportOtherService && !isExportSettings) {
            // With all five boxes unchecked nothing is written and exportFilePath keeps whatever
            // value it had before.
            context?.toast(
                requireContext().getString(R.string.need_select_minimum_one)
            )
            return
        }

        // The emitted value carries a success flag in first, the written file path in second and a
        // message for the user in third.
        val ctx = requireContext()
        DataTransferManager(ctx)
            .createExportFile(
                isExportPattern,
                isExportAutoReply,
                isExportIsKluchenia,
                isExportOtherService,
                isExportSettings
            )
            .subscribe({ result ->
                if (result.first) {
                    // The path is kept so the share button can share the same file again without
                    // recreating it.
                    exportFilePath = result.second
                    shareFile(result.second)
                }
                // The message from the manager is shown on both outcomes of the success flag, so
                // it is the only feedback when the file was not created.
                context?.longToast(result.third)
            }, { throwable ->
                context?.longToast(requireContext().getString(R.string.file_created_error))
                // The error branch only informs and logs; exportFilePath is left untouched, so an
                // earlier export can still be shared.
                AppLog.logError(
                    TAG,
                    " - Error create data file - \n" + throwable.message
                )
                ErrorReporter.report(TAG, throwable)
            })
    }

    /**
     * Reads the whole file at filePath line by line and returns (true, text) or (false, message).
     * Each line gets a trailing newline, so lines "a" and "b" give "a\nb\n". A missing file
     * returns at once with the not-found message and no toast, while a read error shows a toast
     * and returns the read-error message.
     */
    private fun readFileText(filePath: String): Pair<Boolean, String> {

        // This is the fallback message used when no context is attached to resolve the string
        // resource.
        val errorString = "Ошибка чтения файла"

        var isSuccess = false
        val text = StringBuilder()

        // The existence check separates a wrong path from an unreadable file, so the caller can
        // tell the two cases apart only by the message.
        val chosedFileObj = File(filePath)
        if (chosedFileObj.exists()) {
            try {
                // use closes the reader even when readLine throws, and the IOException then
                // reaches the catch below.
                val br = BufferedReader(FileReader(chosedFileObj.absoluteFile))
                br.use { bufBr ->
                    var line = bufBr.readLine()
                    while (line != null) {
                        text.append(line).append("\n")
                        line = bufBr.readLine()
                    }
                }

                // This is reached only after the whole file was read, so partial text is never
                // reported as success.
                isSuccess = true
            } catch (e: IOException) {
                e.printStackTrace()
                context?.toast(context?.getString(R.string.error_read_file) ?: errorString)
            }
        } else {
            // isSuccess is still false here, so the pair always reports failure for a missing
            // file.
            return Pair(
                isSuccess,
                context?.getString(R.string.file_not_founded) ?: "Файл не обнаружен"
            )
        }

        // On failure the second element holds an error message instead of file content, so callers
        // must check first before treating it as JSON.
        val jsonRes = if (isSuccess) text.toString() else {
            context?.getString(R.string.error_read_file) ?: errorString
        }

        // onActivityResult relies on a false first value to fall back to copying the document into
        // a temp file.
        return Pair(isSuccess, jsonRes)
    }

    /**
     * Обновление данных на основании выбраного файла
     */
    private fun saveDataFromSelectedFile() {
        // The checkboxes were set from the parsed file in onActivityResult, but the user may
        // change them before pressing import.
        val isImportPattern = chkboxPattern?.isChecked ?: false
        val isImportAutoReply = chkboxAutoReply?.isChecked ?: false
        val isImportIsKluchenia = chkboxIsKluchenia?.isChecked ?: false
        val isImportOtherService = chkboxOtherService?.isChecked ?: false
        val isImportSettings = chkboxSettings?.isChecked ?: false

        // A category is passed only when its box is checked and its parsed array holds at least
        // one item; otherwise it is passed as null. For example, a checked settings box with an
        // empty settingsList still sends null.
        var tempateListTemp: MutableList<PatternItem>? = if (isImportPattern && tempalteList?.isNotEmpty() == true) {
            tempalteList?.toMutableList()
        } else null

        var autoReplyListTemp: MutableList<AutoReplyItem>? = if (isImportAutoReply && autoReplyList?.isNotEmpty() == true) {
            autoReplyList?.toMutableList()
        } else null

        var blackNumberListTemp: MutableList<BlackNumberItem>? = if (isImportIsKluchenia && blackNumberList?.isNotEmpty() == true) {
            blackNumberList?.toMutableList()
        } else null

        var otherServerConectListTemp: MutableList<OtherServerConfig>? = if (isImportOtherService && otherServerConectList?.isNotEmpty() == true) {
            otherServerConectList?.toMutableList()
        } else null

        var settingsListTemp: MutableList<SettingsItem>? = if (isImportSettings && settingsList?.isNotEmpty() == true) {
            settingsList?.toMutableList()
        } else null

        val ctx = requireContext()

        // The save runs on the io scheduler and its result is observed on the main thread, so the
        // UI updates in the callbacks run on the main thread.
        DataTransferManager(ctx)
            .saveImportedData(
            settingsList = settingsListTemp,
            blackNumberList = blackNumberListTemp,
            otherServerConectList = otherServerConectListTemp,
            autoReplyList = autoReplyListTemp,
            tempalteList = tempateListTemp
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resault ->
                if (resault) {
                    // true and false lead to different messages, but both paths below clear the
                    // parsed state.
                    context?.longToast(requireContext().getString(R.string.data_saved))
                } else {
                    context?.longToast(requireContext().getString(R.string.error_data_saved))
                }
                // After any completed save the state is reset the same way selectFile does, so the
                // import button asks for a new file. The error branch does not reset it, so the
                // same parsed data can be imported again.
                txtvFindData?.setText(R.string.please_select_file)
                settingsList = null
                blackNumberList = null
                otherServerConectList = null
                autoReplyList = null
                tempalteList = null
                selectedFilePath = ""

            }, { throwable ->
                context?.longToast(requireContext().getString(R.string.error_data_saved))
                // Failures are reported but the parsed arrays stay, which allows a retry.
                ErrorReporter.report(TAG + "_saveDataw", throwable)
            })
    }

    /**
     * метод выбора файла для импорта
     */
    private fun selectFile() {
        // The old results are cleared before the picker opens, so a cancelled or failed pick
        // cannot leave data from an earlier file ready for import.
        txtvFindData?.setText(R.string.please_select_file)
        settingsList = null
        blackNumberList = null
        otherServerConectList = null
        autoReplyList = null
        tempalteList = null
        selectedFilePath = ""

        val chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        chooseFile.type = "*/*"
        startActivityForResult(chooseFile, SELECT_FILE)
    }

    /**
     * Привоначивает расшаривание файла
     */
    private fun shareFile(pathFile: String) {
        // Any exception from URI creation or starting the chooser is reported rather than thrown
        // to the click handler.
        try {
            val fileObj = File(pathFile)
            // A path whose file no longer exists only shows a toast and shares nothing.
            if (fileObj.exists()) {

                // FileProvider.getUriForFile throws IllegalArgumentException when the file is
                // outside the provider's configured paths, and the catch below handles it.
                val uri =
                    FileProvider.getUriForFile(
                        requireContext(),
                        "com.syvarix.syvarix.provider", fileObj
                    )

                val shareIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_STREAM, uri)
                    type = "*/*"
                }
                // A chooser is shown instead of a direct send, so the user picks the target app
                // each time.
                startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))
            } else {
                context?.toast(context?.getString(R.string.error_find_file) ?: "Не удалось найти файл")
            }
        } catch (e:Exception) {
            ErrorReporter.report(TAG + " ShareFile", e)
        }
    }

    /**
     * получения пути к файлу
     */
    private fun getPathFromUri(contentURI: Uri) : String? {
        // Queries the content resolver for the URI. With no cursor it returns the URI's own path;
        // otherwise it returns the DATA column of the first row. A missing column gives index -1
        // and getString then throws, which the caller catches. context!! throws when the fragment
        // is detached. It is used only on SDK 24 and below.
        val cursor = context!!.getContentResolver().query(contentURI, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        } else {
            try {
                cursor.moveToFirst()
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                cursor.getString(idx)
            } finally {
                // The cursor is closed in finally, so it is released whether getString returns or
                // throws.
                cursor.close()
            }
        }
    }

    /**
     * Устанавливает действия для вью
     */
    private fun setActionsForView() {
        //устанавливаем действия
        btnCreateExportFile?.setOnClickListener {
            // Runs on the click without any scheduler change of its own.
            createExportFile()
        }

        btnShareFile?.setOnClickListener {
            // exportFilePath is set only by a successful createExportFile, so this blocks sharing
            // before a file exists.
            if (exportFilePath.isNullOrEmpty()) {
                this@ImportExportYourDataFragment.context?.toast(
                    requireContext().getString(R.string.need_create_file)
                )
            } else {
                shareFile(exportFilePath ?: "")
            }
        }

        btnSelectFile?.setOnClickListener {
            this@ImportExportYourDataFragment.selectFile()
        }

        btnImportFromSelectedFile?.setOnClickListener {
            // selectedFilePath is "" until onActivityResult stores a path. A non-empty path does
            // not by itself mean that parsing worked; with no parsed arrays every category is
            // passed as null.
            if (selectedFilePath == "") {
                this@ImportExportYourDataFragment.context?.toast(
                    requireContext().getString(R.string.need_select_file)
                )
            } else {
                this@ImportExportYourDataFragment.saveDataFromSelectedFile()
            }
        }


        //кнопка импорта с сервера
        btnImportServerData?.setOnClickListener {
            //импортируем с сервера все данные
            ServerApi()
                .downloadUserData()
                .subscribe(
                    { response ->
                        //если статус 1 значит данные переданы
                        if (response.first == 1) {
                            //проверяем и устанавливаем автоответы
                            val otvetsList = response.second.listReply
                            // Auto-replies are only processed when the server sent at least one;
                            // an empty or missing list skips both the toast and the save.
                            if (otvetsList != null && otvetsList.size > 0) {
                                // The download callback may run off the main thread, so every
                                // toast in this block goes through runOnUiThread.
                                this.context?.runOnUiThread {
                                    val strForNext = getString(R.string.in_server_finded_x_autoreply, (response.second.listReply?.size ?: "0").toString())
                                    toast(strForNext)
                                }
                                // Each reply is turned into its own save stream by flatMap and the
                                // results are collected into one list. The count shown later is
                                // the number of results emitted, not the number that were true:
                                // three replies that each emit once show 3.
                                Observable.fromIterable(otvetsList)
                                    .flatMap { auto ->
                                        saveAutoReply(auto)
                                    }
                                    .toList()
                                    .subscribe({ resList ->
                                        this.showAutoReplyImported(resList)
                                    }, ::logSaveError)
                            }

                            //проверяем и устанавливаем черный список
                            val blackList = response.second.listBlackNumber
                            // Exclusion numbers follow the same pattern: an announcement toast,
                            // then the save and a confirmation toast only on success.
                            if (blackList != null && blackList.size > 0) {
                                this.context?.runOnUiThread {
                                    val strForNext = getString(R.string.in_server_finded_x_black_list, blackList.size.toString())
                                    toast(strForNext)
                                }
                                // Errors go to logBlackListError, so a failed exclusion save does
                                // not stop the other categories.
                                BlackListUtil.instance.saveFromServ(blackList)
                                    .subscribe({ statusSaved ->
                                        this.handleBlackListSaved(blackList, statusSaved)
                                    }, ::logBlackListError)
                            }

                            //проверяем и устанавливаем другие серверы
                            val otherServiceList = response.second.listOtherService
                            // Each category has its own subscription, so the order here sets only
                            // the order in which the saves are started.
                            if (otherServiceList != null && otherServiceList.size > 0) {
                                this.context?.runOnUiThread {
                                    val strForNext = getString(R.string.in_server_finded_x_other_service, otherServiceList.size.toString())
                                    toast(strForNext)
                                }
                                // A failure in saving other services goes to logOtherServiceError
                                // and leaves the other categories unaffected.
                                ChatStorage()
                                    .saveOtherServices(otherServiceList)
                                    .subscribe({ statusSaved ->
                                        this.handleOtherServiceSaved(otherServiceList, statusSaved)
                                    }, ::logOtherServiceError)
                            }

                            //проверяем и устанавливаем настройки
                            val settingsList = response.second.listSettings
                            // Settings are applied whenever the field is non-null, even when
                            // empty; the other categories also require at least one item.
                            if (settingsList != null) {
                                try {
                                    // importSettings returns the text that is shown to the user;
                                    // an exception is reported and the pattern import below still
                                    // runs.
                                    val textSave = PrefHelper.instance.importSettings(settingsList)
                                    this.context?.runOnUiThread {
                                        longToast(textSave)
                                    }
                                } catch (e: Exception) {
                                    ErrorReporter.report(ProfileFragment.TAG + "_importSettings", e)
                                }
                            }

                            //проверяем и устанавливаем шаблоны
                            val patternList = response.second.listPattern
                            // Patterns are saved only when at least one arrived, and the
                            // confirmation count comes from the list returned by the save.
                            if (patternList != null && patternList.size > 0) {
                                this.context?.runOnUiThread {
                                    val strForNext = getString(R.string.in_server_finded_x_patterns, patternList.size.toString())
                                    toast(strForNext)
                                }
                                PatternUtil.instance.savePatterns(patternList)
                                    .subscribe({ statusSaved ->
                                        this.handlePatternsSaved(statusSaved)
                                    }, ::logPatternsError)
                            }
                        }
                    },
                    { throwable ->
                        AppLog.logError(
                            ProfileFragment.TAG, " - Error fGetAutoReplyAndBlackNumberFromServerAndSave = " + throwable.message + " - "
                        )
                    }
                )
        }

        //кнопка экспорт на сервер
        btnExportToServer?.setOnClickListener {

            // Only success or failure of the upload is used; the emitted value itself is not read.
            ServerApi()
                .uploadUserData()
                .subscribe({ json ->
                    context?.runOnUiThread {
                        toast(requireContext().getString(R.string.updated))
                    }
                    // On success a toast is shown and a debug line is logged.
                    AppLog.logDebug(TAG, " - Данные отгружены в костыль - ")

                }, { throwable ->
                    throwable?.printStackTrace()
                    // The error is reported before the toast, and the toast is posted to the UI
                    // thread as in the success branch.
                    ErrorReporter.report(TAG + "_uploadkostildata", throwable)
                    context?.runOnUiThread {
                        toast(requireContext().getString(R.string.error_update_data))
                    }
                })
        }
    }

    /**
     * A false status shows nothing. The count shown is the size of the list sent by the server,
     * not a count of rows actually saved.
     */
    private fun handleBlackListSaved(blackList: List<BlackNumberItem>, statusSaved: Boolean) {
        if (statusSaved) {
            context?.runOnUiThread {
                val strForNext = getString(R.string.saved_x_blacklist, blackList.size.toString())
                toast(strForNext)
            }
        }
    }

    /**
     * Only logs and prints the error; the user sees no message for a failed exclusion save.
     */
    private fun logBlackListError(throwable: Throwable) {
        val errorMessage = throwable.message
        AppLog.logError(
            ProfileFragment.TAG,
            " - Error BlackListUtil.instance.saveFromServ = $errorMessage - "
        )
        throwable.printStackTrace()
    }

    /**
     * Like handleBlackListSaved, the toast appears only on success and counts the items received
     * from the server.
     */
    private fun handleOtherServiceSaved(otherServiceList: List<OtherServerConfig>, statusSaved: Boolean) {
        if (statusSaved) {
            context?.runOnUiThread {
                val strForNext = getString(R.string.saved_x_other_service, otherServiceList.size.toString())
                toast(strForNext)
            }
        }
    }

    /**
     * Only logs and prints; the user gets no toast.
     */
    private fun logOtherServiceError(throwable: Throwable) {
        val errorMessage = throwable.message
        AppLog.logError(
            ProfileFragment.TAG,
            " - Error BlackListUtil.instance.saveFromServ = $errorMessage - "
        )
        throwable.printStackTrace()
    }

    /**
     * The first element is the success flag and the second holds the saved patterns, whose size is
     * shown.
     */
    private fun handlePatternsSaved(statusSaved: Pair<Boolean, List<PatternItem>>) {
        if (statusSaved.first) {
            context?.runOnUiThread {
                val strForNext = getString(R.string.saved_pattern_count, statusSaved.second.size.toString())
                toast(strForNext)
            }
        }
    }

    /**
     * Logs and prints only, so a failed pattern save shows no message.
     */
    private fun logPatternsError(throwable: Throwable) {
        val errorMessage = throwable.message
        AppLog.logError(
            ProfileFragment.TAG,
            " - Error BlackListUtil.instance.saveFromServ = $errorMessage - "
        )
        throwable.printStackTrace()
    }

    /**
     * This wrapper gives flatMap a single function to call for each auto-reply.
     */
    private fun saveAutoReply(auto: AutoReplyItem): ObservableSource<Boolean> {
        return AutoReplyMsgUtils.instance.saveAutoReply(auto)
    }

    /**
     * resList has one entry per save result, so its size is the number shown whatever the
     * individual results were.
     */
    private fun showAutoReplyImported(resList: List<Boolean>) {
        this.context?.runOnUiThread {
            val strForNext = getString(R.string.autoreply_imported_n_replys, resList.size.toString())
            toast(strForNext)
        }
    }

    /**
     * Errors from the auto-reply chain only print a stack trace; no toast or report follows.
     */
    private fun logSaveError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * привязываем все вью
     */
    private fun prepareViews() {
        //привязываем все компоненты к переменным
        btnCreateExportFile = rootView?.findViewById(R.id.btn_create_export_file)
        // All lookups use the same layout; an id not found there leaves its field null, and its
        // listener or checkbox read is skipped by the safe calls.
        btnShareFile = rootView?.findViewById(R.id.btn_export_data_share_file)
        btnSelectFile = rootView?.findViewById(R.id.btn_select_file_for_import)
        btnImportFromSelectedFile = rootView?.findViewById(R.id.btn_import_from_selected_file)

        // These five boxes are both the category filter for export and import and the display of
        // what a parsed file contains.
        chkboxPattern = rootView?.findViewById(R.id.chkbox_import_export_pattern)
        chkboxAutoReply = rootView?.findViewById(R.id.chkbox_import_export_autoreply)
        chkboxIsKluchenia = rootView?.findViewById(R.id.chkbox_import_export_isklucheniyu)
        chkboxOtherService = rootView?.findViewById(R.id.chkbox_import_export_other_service)
        chkboxSettings = rootView?.findViewById(R.id.chkbox_import_export_settings)

        btnImportServerData = rootView?.findViewById(R.id.btn_import_from_server)
        btnExportToServer = rootView?.findViewById(R.id.btn_export_to_server)

        txtvFindData = rootView?.findViewById(R.id.txtv_find_data)

        // Listeners are attached only after every field is bound, because the handlers read the
        // checkboxes and the summary text.
        setActionsForView()
    }


    /**
     * Holds the factory and the tag used in logs and error reports.
     */
    companion object {

        /**
         * Создание экземпляра фрагмента
         * @param mainView Ссылка на интерфейс [MainNavigator]
         */
        fun createFragment(mainView: MainNavigator?): ImportExportYourDataFragment {
            // mainView lives only in this field; a fragment that the system recreates takes it
            // from its activity in onCreate.
            val fragment = ImportExportYourDataFragment()
            // Assigned straight into the field before the fragment is attached.
            fragment.mainView = mainView

            return fragment
        }
        /**
         * Used with suffixes in error reports so that each failure site can be told apart.
         */
        val TAG = "ImportExportYourDataFragment"

    }

    /**
     * Handles the document picker result: it takes the display name, resolves a file path, reads
     * the text (or a temp copy), parses it and fills the arrays, the checkboxes and the summary.
     * resultCode is not checked, but a cancelled picker delivers no data URI, so nothing happens
     * then.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == SELECT_FILE) {
            if(data != null && data.data != null) {

                // This becomes true only when path resolution throws; it then keeps the
                // file-manager dialog shown at the end.
                var isErrorSelectFile = false
                //диалог остаётся показан, если обработка выбранного файла не завершилась
                var isShowErrorDialog = true
                // Stays "" when the cursor is missing or has no display name; it is also used to
                // name the temp copy.
                var selectedFileName: String = ""
                val contentResolver = context!!.contentResolver
                // The query is used only to read the display name; the path comes from a separate
                // resolution below.
                val cursor: Cursor? = contentResolver.query(data.data!!, null, null, null, null)
                try {
                    // With a null cursor nameIndex is null. The safe call below then skips its
                    // argument, so the `!!` is never evaluated and the name stays null.
                    val nameIndex: Int? = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                    // With an empty cursor moveToFirst fails and getString throws. The catch logs
                    // it and the name stays "".
                    cursor?.moveToFirst()
                    val name: String? = cursor?.getString(nameIndex!!)

                    selectedFileName = name ?: ""


                } catch (e: Exception) {
                    AppLog.logDebug(
                        ImportExportAutoReplyFragment.TAG,
                        e.toString()
                    )
                    ErrorReporter.report(TAG + "_select_file", e)
                } finally {
                    // The cursor is closed on every path through the try.
                    cursor?.close()
                }

                // Shows the picked name, which can be an empty toast when no name was found.
                context?.toast(selectedFileName)

                var result: String? = null
                try {
                    // SDK above 24 goes through FilePathResolver and 24 or lower through
                    // getPathFromUri; for example, SDK 24 uses getPathFromUri and SDK 25 the
                    // resolver.
                    result = if (Build.VERSION.SDK_INT > 24) {
                        FilePathResolver.resolvePath(context, data.data)
                    } else {
                        getPathFromUri(data.data!!)
                    }
                } catch (e: Exception) {
                    context?.toast(getString(R.string.file_select_errors))
                    ErrorReporter.report(ImportExportAutoReplyFragment.TAG, e)
                    // After a resolution error result stays null, and the branch below is still
                    // taken when a display name was found.
                    isErrorSelectFile = true
                }

                // The read branch runs when a display name was found or no path was resolved. Only
                // a resolved path with no display name leads to the error toast.
                if(selectedFileName.isNotEmpty() || result.isNullOrEmpty()) {

                    // The path is stored before reading, so the import button counts as having a
                    // file even if the read or parse below fails.
                    selectedFilePath = result ?: ""

                    try {
                        // A direct read of the resolved path is tried first; a missing or
                        // unreadable path makes the code fall back to copying the document's
                        // content.
                        val getedDataPair: Pair<Boolean, String> = readFileText(selectedFilePath)
                        var gettedJsonData = ""

                        if(!getedDataPair.first) {

                            val fileFromAppFolder = File(selectedFilePath)
                            val localUriCopier = UriFileCopier(requireContext())

                            // copyToTempFile returns a success flag plus a pair of the temp File
                            // and its path. The name gets a "_temp" suffix, so "data.json" becomes
                            // "data.json_temp".
                            val copyWay =
                                localUriCopier.copyToTempFile(data.data!!, selectedFileName + "_temp")

                            //если копирование выполнено верно
                            if (copyWay.first) {
                                val tempFile = copyWay.second?.first
                                if(tempFile != null && tempFile.exists()) {

                                    val readedDataFile = this.readFileContent(tempFile)
                                    if(readedDataFile.first) {
                                        // selectedFilePath is switched to the copy only when
                                        // reading the copy succeeds; otherwise it keeps the
                                        // resolved path and gettedJsonData stays "".
                                        selectedFilePath = copyWay.second?.second ?: ""
                                        gettedJsonData = readedDataFile.second
                                    }
                                }
                            }
                        } else {
                            // When the direct read succeeds its text is used as is and no copy is
                            // made.
                            gettedJsonData = getedDataPair.second
                        }

                        AppLog.logDebug(TAG, " - text json from file - ")
                        // The whole file text is written to the debug log.
                        AppLog.logDebug(TAG, gettedJsonData.toString())

                        // The pair's first value tells whether parsing succeeded; the second holds
                        // the version fields and one JSON string per category.
                        val resDes = DataTransferManager(requireContext())
                            .parseImportData(gettedJsonData)

                        if (resDes.first) {
                            val importData = resDes.second
                            val dataVer = importData?.dataVersion
                            val apiVer = importData?.apiVersion
                            val settingsJson = importData?.settingsJson
                            val blackNumberJson = importData?.blackNumberJson
                            val otherServiceJson = importData?.otherServiceJson
                            val autoreplyJson = importData?.autoReplyJson
                            val patternJson = importData?.patternJson

                            // Gson returns null for a null JSON string, so a category missing from
                            // the file leaves its array null rather than empty.
                            settingsList = Gson().fromJson(
                                settingsJson,
                                Array<SettingsItem>::class.java
                            )

                            blackNumberList = Gson().fromJson(
                                blackNumberJson,
                                Array<BlackNumberItem>::class.java
                            )

                            otherServerConectList = Gson().fromJson(
                                otherServiceJson,
                                Array<OtherServerConfig>::class.java
                            )

                            autoReplyList = Gson().fromJson(
                                autoreplyJson,
                                Array<AutoReplyItem>::class.java
                            )

                            tempalteList = Gson().fromJson(
                                patternJson,
                                Array<PatternItem>::class.java
                            )

                            // The checkboxes now show which categories the file holds, so pressing
                            // import right away saves every category that was found.
                            chkboxSettings?.isChecked = !settingsList.isNullOrEmpty()
                            chkboxPattern?.isChecked = !tempalteList.isNullOrEmpty()
                            chkboxIsKluchenia?.isChecked = !blackNumberList.isNullOrEmpty()
                            chkboxAutoReply?.isChecked = !autoReplyList.isNullOrEmpty()
                            chkboxOtherService?.isChecked = !otherServerConectList.isNullOrEmpty()

                            // The format string takes the data version, the API version, then
                            // counts for settings, patterns, auto-replies, exclusions and other
                            // services in that order. An empty category shows the not-found
                            // string: 4 settings and no patterns give "4" and then not-found.
                            val gettedDataFoFind = requireContext().getString(
                                R.string.finded_data_for_import, dataVer, apiVer,
                                if (settingsList.isNullOrEmpty()) {requireContext().getString(R.string.not_founded)} else settingsList?.size.toString(),
                                if (tempalteList.isNullOrEmpty()) {requireContext().getString(R.string.not_founded)} else tempalteList?.size.toString(),
                                if (autoReplyList.isNullOrEmpty()) {requireContext().getString(R.string.not_founded)} else autoReplyList?.size.toString(),
                                if (blackNumberList.isNullOrEmpty()) {requireContext().getString(R.string.not_founded)} else blackNumberList?.size.toString(),
                                if (otherServerConectList.isNullOrEmpty()) {requireContext().getString(R.string.not_founded)} else otherServerConectList?.size.toString())

                            // A failed parse skips this block, so the summary keeps the
                            // please-select text set by selectFile.
                            txtvFindData?.setText(gettedDataFoFind)
                        }
                        // Reaching this line hides the dialog unless path resolution had thrown,
                        // even when parsing reported failure.
                        isShowErrorDialog = isErrorSelectFile
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // An exception here leaves isShowErrorDialog true, so the file-manager
                        // dialog follows the toast.
                        context?.toast(context?.getString(R.string.error_read_file) ?: "Ошибка чтения файла")
                    }
                } else {
                    context?.toast(context?.getString(R.string.error_select_file) ?: "Ошибка выбора файла")
                }

                if(isShowErrorDialog) {
                    // The dialog is shown after a read exception, a resolution error or the
                    // error-select branch.
                    AlertDialogUtils.showInstallFileManagerDialog(requireContext())
                }
            }
        }
    }

    /**
     * A fragment recreated by the system has no mainView from createFragment, so it is taken from
     * the activity when that activity implements MainNavigator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mainView == null) mainView = activity as? MainNavigator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //устанавливаем загаловок
        mainView?.setToolbarTitle(R.string.fragment_title_import_export, false)

        // The layout is inflated without attaching it to container; the system adds the returned
        // view itself.
        rootView = inflater.inflate(R.layout.fragment_import_export_your_data, container, false)

        //привязываем вью
        prepareViews()

        // The returned rootView is the same view that prepareViews bound the widgets from.
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reads a file the same way as readFileText but without an existence check, so a missing file
     * shows up as a FileNotFoundException, which is an IOException, and gives a toast. It is used
     * for the temp copy in onActivityResult.
     */
    fun readFileContent(file: File): Pair<Boolean, String> {
        var isSuccess = false
        val text = StringBuilder()
        try {
            val br = BufferedReader(FileReader(file.absoluteFile))
            br.use { bufBr ->
                var line = bufBr.readLine()
                while (line != null) {
                    text.append(line).append("\n")
                    line = bufBr.readLine()
                }
            }
            isSuccess = true
        } catch (e: IOException) {
            e.printStackTrace()
            context?.toast(context?.getString(R.string.error_read_file) ?: "Ошибка чтения файла")
        }

        // On failure the second value is an error message rather than content, so callers must
        // check the flag first.
        val jsonRes = if (isSuccess) text.toString() else context?.getString(R.string.error_read_file)
            ?: "Ошибка чтения файлов"
        return Pair(isSuccess, jsonRes)
    }
}
