// Stand-in for Anko 0.9 (org.jetbrains.anko, not served): alert { } / alert(fn) and the 0.9 AlertDialogBuilder
// over android.app.AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

fun Context.alert(init: AlertDialogBuilder.() -> Unit): AlertDialogBuilder = AlertDialogBuilder(this).apply { init() }

class AlertDialogBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /** The dialog made by [show]; null before. */
    var dialog: AlertDialog? = null
        private set

    fun title(title: CharSequence) {
        builder.setTitle(title)
    }

    fun title(resource: Int) {
        builder.setTitle(resource)
    }

    fun message(message: CharSequence) {
        builder.setMessage(message)
    }

    fun message(resource: Int) {
        builder.setMessage(resource)
    }

    fun customView(view: View) {
        builder.setView(view)
    }

    fun cancellable(value: Boolean = true) {
        builder.setCancelable(value)
    }

    fun onCancel(f: () -> Unit) {
        builder.setOnCancelListener { f() }
    }

    fun positiveButton(title: CharSequence, callback: DialogInterface.() -> Unit) {
        builder.setPositiveButton(title) { dialog, _ -> dialog.callback() }
    }

    fun positiveButton(resource: Int, callback: DialogInterface.() -> Unit) = positiveButton(ctx.getString(resource), callback)

    fun negativeButton(title: CharSequence, callback: DialogInterface.() -> Unit) {
        builder.setNegativeButton(title) { dialog, _ -> dialog.callback() }
    }

    fun negativeButton(resource: Int, callback: DialogInterface.() -> Unit) = negativeButton(ctx.getString(resource), callback)

    fun neutralButton(title: CharSequence, callback: DialogInterface.() -> Unit) {
        builder.setNeutralButton(title) { dialog, _ -> dialog.callback() }
    }

    fun neutralButton(resource: Int, callback: DialogInterface.() -> Unit) = neutralButton(ctx.getString(resource), callback)

    /** Creates the dialog on the first call and shows it; a later call shows the same dialog again. */
    fun show(): AlertDialogBuilder {
        (dialog ?: builder.create().also { dialog = it }).show()
        return this
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
