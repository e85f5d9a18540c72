package com.syvarix.syvarix.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyItem
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.otherservice.OtherServiceIntegration
import blacklist.BlackNumberItem
import io.reactivex.Observable
import model.PatternItem
import model.SettingsItem
import services.ChatStorage
import services.OtherServerConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The data backup (ImportExportYourDataFragment): templates, auto-replies, blacklist, webhook
 * services and the settings screens' preferences, written to one JSON file and restored from it.
 */
class DataTransferManager(private val context: Context) {

    /** The sections of the user's data; a section left out is null. */
    class UserData(
        val listReply: List<AutoReplyItem>?,
        val listBlackNumber: List<BlackNumberItem>?,
        val listOtherService: List<OtherServerConfig>?,
        val listSettings: List<SettingsItem>?,
        val listPattern: List<PatternItem>?
    )

    /** The backup file: each section is the JSON text of its list, null when it was not exported. */
    class ImportData(
        val dataVersion: Int,
        val apiVersion: Int,
        val settingsJson: String?,
        val blackNumberJson: String?,
        val otherServiceJson: String?,
        val autoReplyJson: String?,
        val patternJson: String?
    )

    /** Writes the chosen sections to a new file: (success, its path, the message to show). */
    fun createExportFile(
        pattern: Boolean,
        autoReply: Boolean,
        blackList: Boolean,
        otherService: Boolean,
        settings: Boolean
    ): Observable<Triple<Boolean, String, String>> =
        loadUserData(pattern, autoReply, blackList, otherService, settings).map { data ->
            val gson = Gson()
            val backup = ImportData(
                DATA_VERSION, Build.VERSION.SDK_INT,
                data.listSettings?.let(gson::toJson),
                data.listBlackNumber?.let(gson::toJson),
                data.listOtherService?.let(gson::toJson),
                data.listReply?.let(gson::toJson),
                data.listPattern?.let(gson::toJson)
            )
            val name = "backup_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".json"
            val dir = File(Environment.getExternalStorageDirectory().toString() + "/syvarix_backup")
            dir.mkdirs()
            val file = File(dir, name)
            file.writeText(gson.toJson(backup))
            Triple(true, file.absolutePath, context.getString(R.string.file_created))
        }

    /** (true, backup) when the text is a backup file, else (false, null). */
    fun parseImportData(json: String): Pair<Boolean, ImportData?> = try {
        val data = Gson().fromJson(json, ImportData::class.java)
        Pair(data != null, data)
    } catch (e: JsonParseException) {
        Pair(false, null)
    }

    /** Stores each section that is not null; true once all are stored. */
    fun saveImportedData(
        settingsList: List<SettingsItem>?,
        blackNumberList: List<BlackNumberItem>?,
        otherServerConectList: List<OtherServerConfig>?,
        autoReplyList: List<AutoReplyItem>?,
        tempalteList: List<PatternItem>?
    ): Observable<Boolean> = Observable.fromCallable {
        settingsList?.let { PrefHelper.instance.importSettings(it) }
        blackNumberList?.let { BlackListUtil.instance.saveFromServ(it).blockingFirst() }
        otherServerConectList?.let { ChatStorage().saveOtherServices(it).blockingFirst() }
        autoReplyList?.forEach { AutoReplyMsgUtils.instance.saveAutoReply(it).blockingFirst() }
        tempalteList?.let { PatternUtil.instance.savePatterns(it).blockingFirst() }
        true
    }

    companion object {
        /** The version of the backup's format. */
        const val DATA_VERSION = 1

        /** The chosen sections as the device stores them now. */
        fun loadUserData(
            pattern: Boolean,
            autoReply: Boolean,
            blackList: Boolean,
            otherService: Boolean,
            settings: Boolean
        ): Observable<UserData> = Observable.fromCallable {
            UserData(
                if (autoReply) AutoReplyMsgUtils.instance.loadAllRepliesList().blockingFirst() else null,
                if (blackList) BlackListUtil.instance.getBlackNumbers().blockingFirst() else null,
                if (otherService) OtherServiceIntegration().loadServices().blockingFirst() else null,
                if (settings) PrefHelper.instance.exportSettings() else null,
                if (pattern) PatternUtil.instance.loadAllPatterns().blockingFirst() else null
            )
        }
    }
}
