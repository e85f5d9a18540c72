/*
 * Callback run with a Context after a delete: it pops the owning fragment's back stack once, and a
 * second time when the fragment is in edit mode.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.Context

internal class DeleteConfirmPopBack(private val deleteConfirmOuter: DeleteConfirmOuter) : (Context) -> Unit {

  override fun invoke(context: Context) = deleteConfirmOuter.popBackStackAfterDelete(context)

  private fun DeleteConfirmOuter.popBackStackAfterDelete(context: Context) {
    // If fragmentManager is null, each pop is skipped without error.
    parent.fragment.fragmentManager?.popBackStack()
    if (parent.fragment.isEditMode()) {
      parent.fragment.fragmentManager?.popBackStack()
    }
  }
}
