/*
 * Handles the subscription info fetched after a trial activation. It applies the info through
 * ConfigUtil, and when the second test period is reported as not expired it shows a toast. If
 * SendLimitChecker also reports an active subscription, it turns on the feature chosen by the
 * dialog's option in the fragment's views and, for some options, in preferences. The fragment and
 * the option come through stateConsumer.dialogListener, the TrialDialogClickListener that started
 * the chain.
 */
package com.syvarix.syvarix.ui.fragment.integration

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.functions.Consumer
import org.jetbrains.anko.toast

class TrialActivatedConsumer(val stateConsumer: TrialStateConsumer) : Consumer<SubscriptionInfo2> {
    override fun accept(info: SubscriptionInfo2?) {
        ConfigUtil.instance.applyConfig(info)

        // Comparing with false makes a null info, a null testPeriod2 or an expired period all skip
        // the block, while the config above is still applied.
        if (info?.testPeriod2?.isExpired == false) {
            stateConsumer.dialogListener.fragment.context?.toast(stateConsumer.dialogListener.fragment.getString(R.string.popitka_activacii_test2_bplus_completed))
            if (SendLimitChecker.hasActiveSubscription()) {
                // Option 0 stores KEY_CHAT_AMO_STATE, checks and relabels the chat switch and
                // shows the chat option rows. Options 2 and 3 each check a switch and store a
                // report preference. Any other value changes nothing.
                when (stateConsumer.dialogListener.option) {
                    0 -> {
                        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_CHAT_AMO_STATE, true)
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_chatstatus).isChecked = true
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_chatstatus).text = stateConsumer.dialogListener.fragment.getString(R.string.chat_amo_crm_on)
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<LinearLayoutCompat>(R.id.lnr_options_chats).visibility = View.VISIBLE
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<LinearLayout>(R.id.lnr_dop_setmaxtimeforscreenon).visibility = View.VISIBLE
                    }
                    // Option 1 only checks its switch and writes no preference here.
                    1 -> stateConsumer.dialogListener.fragment.rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_firstmsngr_ifsms).isChecked = true
                    2 -> {
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_reportapi).isChecked = true
                        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL, true)
                    }
                    3 -> {
                        stateConsumer.dialogListener.fragment.rootView!!.findViewById<SwitchCompat>(R.id.fragment_integration_switch_send_reportapidelevsms).isChecked = true
                        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED, true)
                    }
                }
            }
        }
    }
}
