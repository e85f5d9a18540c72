package com.syvarix.syvarix.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Below API 23 (M), permissions are granted at install time. So every check here returns true on
 * those versions without querying.
 */
class PermissionChecker(private val context: Context) {


    /**
     * On API 23 and above, only a granted runtime permission returns true.
     */
    fun canWriteContacts() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun canReadContacts() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun canReadExternalStorage(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun canWriteExternalStorage(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun canReadCallLog() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    private fun granted(permission: String) = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasCallLogPermission() = canReadCallLog()
    fun isGranted() = canReadCallLog()
    fun hasSendSmsPermission() = granted(android.Manifest.permission.SEND_SMS)
    fun hasPhoneStatePermission() = granted(android.Manifest.permission.READ_PHONE_STATE)
    fun hasReadContactsPermission() = canReadContacts()
    fun hasWriteContactsPermission() = canWriteContacts()
    fun hasStoragePermission() = canReadExternalStorage() && canWriteExternalStorage()

    /** The first start's permissions: phone state, call log and SMS. */
    fun checkAllPermissions() = hasPhoneStatePermission() && canReadCallLog() && hasSendSmsPermission()

    /** The second stage's permissions: contacts and storage. */
    fun hasAllPermissions() = canReadContacts() && canWriteContacts() && canReadExternalStorage() && canWriteExternalStorage()
    fun isAllGranted() = hasAllPermissions()
}
