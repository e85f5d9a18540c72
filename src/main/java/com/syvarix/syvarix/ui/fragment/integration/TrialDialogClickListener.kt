/*
 * Dialog button handler that starts the second trial activation. It first shows a toast. If
 * SendLimitChecker.hasExtraOption() is true, it requests a trial device from ApiClient and passes
 * the result to TrialStateConsumer with itself, so the chosen option reaches
 * TrialActivatedConsumer. Otherwise it shows a different toast.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.content.DialogInterface
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.SendLimitChecker
import org.jetbrains.anko.toast

class TrialDialogClickListener(val fragment: IntegrationFragment, val option: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.context?.toast(fragment.getString(R.string.popitka_activacii_test2_bplus))
        if (SendLimitChecker.hasExtraOption()) {
            ApiClient.getInstance().createTrialDevice().subscribe(TrialStateConsumer(this), TrialErrorPrinter)
        } else {
            fragment.context?.toast(fragment.getString(R.string.popitka_activacii_test2_bplus_ushe_bila))
        }
    }

}
