/*
 * Realm migration step that runs only for an auto reply whose file_location is non-empty. It
 * builds an AttachedFile, creates a matching object of the schema held by realmRef, adds that
 * object to rlmlist_md_file and stores a one-item JSON array in json_array_mdfile.
 */
package com.syvarix.syvarix.migration

import com.google.gson.Gson
import com.syvarix.syvarix.model.AttachedFile
import com.syvarix.syvarix.utils.AppLog
import io.realm.DynamicRealmObject
import io.realm.RealmObjectSchema
import kotlin.jvm.internal.Ref

// Moves the single file of an auto reply into the file list and its JSON copy.
class FileMoveAutoReplyMigration(private val realmRef: Ref.ObjectRef<RealmObjectSchema?>) :
    RealmObjectSchema.Function {
    override fun apply(realmObject: DynamicRealmObject) {
        AppLog.logger.info("NewFileMethod", " - старт попытки переместить файл в новый массив файла АвтоОтвета- ")
        val fileLocation: String = realmObject.get("file_location")
        val fileName = realmObject.get<String>("file_name")
        // An empty location means the auto reply has no file, so it is left unchanged.
        if (fileLocation.isNotEmpty()) {
            AppLog.logger.info("NewFileMethod", " - в АвтоОтвете есть файл - ")
            val localFile = AttachedFile()
            localFile.setFilePathAbsValue(fileLocation)
            localFile.setNameValue(fileName)
            val convertedJson = Gson().toJson(arrayListOf(localFile))
            realmObject.getList("rlmlist_md_file")
            // realmRef must hold the target schema before apply runs, or the !! throws; the new
            // object reuses the AttachedFile id as its primary key, so a key that already exists
            // makes creation fail.
            with(
                realmObject.dynamicRealm.createObject(
                    realmRef.element?.className!!,
                    localFile.getIdValue()
                )
            ) {
                setString("name", fileName)
                setString("file_path_abs", fileLocation)
                realmObject.setString("json_array_mdfile", convertedJson)
                realmObject.getList("rlmlist_md_file").add(this)
            }
            realmObject.getList("rlmlist_md_file")
            AppLog.logger.info("NewFileMethod", " - в АвтоОтвете есть файл end - ")
        }
    }
}
