package com.syvarix.syvarix.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.util.UUID
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * id and the nullable string fields keep their defaults unless the JSON supplies the key, and an
 * explicit null overrides them.
 */
@RealmClass(name = "MDFIle")
open class AttachedFile
    : RealmObject() {
        @SerializedName("id")
        @PrimaryKey
        var id: String = UUID.randomUUID().toString()

        @SerializedName("slug")
        var slug: String? = ""

        @SerializedName("data_create")
        var dataCreate: Long = 0

        @SerializedName("name")
        var name: String? = ""

        @SerializedName("file_path_abs")
        var filePathAbs: String? = ""

        @SerializedName("uri_file_provider")
        var uriFileProvider: String? = ""

        // Content Provider Uri
        @SerializedName("uri_content_provider")
        var uriContentProvider: String? = ""

        // The JSON key "bFileValid" differs from the property name, so keep the annotation if you
        // rename it.
        @SerializedName("bFileValid")
        var fileValid = false

        // size is a String, not a number.
        @SerializedName("size")
        var size: String? = ""

        @SerializedName("type")
        var type = 0

    fun getFilePathAbsValue(): String? {
        return filePathAbs
    }

    fun getIdValue(): String {
        return id
    }

    fun getNameValue(): String? {
        return name
    }

    fun setDataCreateValue(l: Long) {
        dataCreate = l
    }

    fun setFilePathAbsValue(data: String?) {
        filePathAbs = data
    }

    fun setNameValue(data: String?) {
        name = data
    }

    fun setSizeValue(data: String?) {
        size = data
    }

    // Property forms of the accessors above, as callers use them (JVM names kept apart)
    @get:JvmName("filePathAbsValueProp") @set:JvmName("filePathAbsValueProp") var filePathAbsValue: String? get() = getFilePathAbsValue(); set(value) { setFilePathAbsValue(value) }
    @get:JvmName("idValueProp") val idValue: String get() = getIdValue()
    @get:JvmName("nameValueProp") @set:JvmName("nameValueProp") var nameValue: String? get() = getNameValue(); set(value) { setNameValue(value) }
}
