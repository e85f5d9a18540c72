package com.syvarix.syvarix.utils

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Copies a picked document into the app's cache so it can be read as a file.
 */
class UriFileCopier(private val context: Context) {
    /** (true, (copy, its path)) when the copy was written, else (false, null). */
    fun copyToTempFile(uri: Uri, fileName: String): Pair<Boolean, Pair<File, String>?> {
        return try {
            val file = File(context.cacheDir, fileName)
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            Pair(true, Pair(file, file.absolutePath))
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, null)
        }
    }
}
