/*
 * Fills an Anko alert about sending a vCard. One button routes to the fragment's permission
 * handling, and the other generates a VCF file with ContactVcfHelper. From API 23, generation runs
 * only when contact and external storage read and write permissions are all granted; below 23 it
 * runs directly. Both buttons dismiss the dialog at the end.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.os.Build
import com.syvarix.syvarix.R
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.PermissionChecker
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

internal class VCardAlertHelper(private val fragment: CreateEditAutoReplyFragment) : (AlertDialogBuilder) -> Unit {

  override fun invoke(builder: AlertDialogBuilder) = builder.configureVCardAlert()

  private fun AlertDialogBuilder.configureVCardAlert() {
    title(R.string.attention)
    message(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
    negativeButton(R.string.permission_allow) {
      // Runtime permissions exist only from API 23, so earlier versions skip the request entirely.
      if (Build.VERSION.SDK_INT >= 23) {
        fragment.handleVCardPermission(fragment.isPermissionDenied())
      }
      dismiss()
    }
    positiveButton(R.string.autoreply_gen_alert_btn_create) {
      if (Build.VERSION.SDK_INT >= 23) {
        val permissionChecker = PermissionChecker(fragment.requireContext())
        val hasContactsPerm = permissionChecker.canReadContacts() and permissionChecker.canWriteContacts()
        val hasExternalStoragePerm = permissionChecker.canReadExternalStorage() and permissionChecker.canWriteExternalStorage()
        if (hasContactsPerm and hasExternalStoragePerm) {
          // If generateVcf returns null, the safe call subscribes nothing. On success, the
          // result's second value is toasted on the UI thread and its first value is logged.
          ContactVcfHelper(fragment.requireContext()).generateVcf()?.subscribe({
            fragment.context?.runOnUiThread {
              toast(it.second)
              fragment.refreshPermissionStatus()
            }
            AppLog.logger.error(CreateEditAutoReplyFragment.tag, " - Создание  VCF файла it = ${it.first} - ")
          }, VCardErrorLogger)
        } else if (!hasExternalStoragePerm or !hasContactsPerm) {
          fragment.handleVCardPermission(fragment.isPermissionDenied())
        }
      } else {
        ContactVcfHelper(fragment.requireContext()).generateVcf()?.subscribe({
          fragment.context?.runOnUiThread {
            toast(it.second)
            fragment.refreshPermissionStatus()
          }
          AppLog.logger.error(CreateEditAutoReplyFragment.tag, " - Создание  VCF файла it = ${it.first} - ")
        }, VCardErrorLoggerB)
      }
      dismiss()
    }
    cancellable(true)
  }
}
