/*
 * On dialog cancel, stops the interval subscription if it is still running and dismisses the
 * dialog.
 */
package com.syvarix.syvarix.ui.fragment.journal

import android.content.DialogInterface
import io.reactivex.disposables.Disposable

class DisposeOnCancelListener(val interval: Disposable) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        if (!interval.isDisposed) {
            interval.dispose() //dispose interval job
        }
        di?.dismiss()
    }
}
