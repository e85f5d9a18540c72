/*
 * Receives a profile card and either reports it as empty or shows a custom alert asking whether to
 * generate auto-replies from it. The alert is stored on the fragment so that either button can
 * fetch and dismiss it, after which the fragment advances with next().
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import org.jetbrains.anko.AlertDialogBuilder

internal class GenerateAutoReplyConsumer(private val fragment: AutoReplysMsgFragmentSt3) : Consumer<BusinessCard> {

    override fun accept(profile: BusinessCard) {
        // `or` evaluates both checks, and a missing company or a missing phone alone is enough to
        // block generation.
        if (profile.company.isNullOrEmpty() or profile.phone.isNullOrEmpty()) {
            AppLog.logger.e("CreateAutoReply", " - Генерить нельзя профиль пустой - ")
            AutoReplysMsgFragmentSt3.showEmptyProfileError(fragment)
        } else {
            fragment.setLoading(true)
            val message = fragment.getString(R.string.autoreply_gen_alert_message)

            val activity = fragment.context as MainActivity
            val view = activity.layoutInflater.inflate(R.layout.messenger_alert, null, false);
            view.findViewById<TextView>(R.id.tvMessage).text = message
            view.findViewById<TextView>(R.id.tvTitle).visibility = View.GONE

            val builder = AlertDialogBuilder(fragment.context as MainActivity)
            builder.customView(view)

            builder.positiveButton(R.string.autoreply_gen_alert_btn_create) {
                // Fires the creation request without waiting for it: a success value is ignored
                // and an error is only logged, then the dialog closes and the flow advances at
                // once.
                val obs = AutoReplyMsgUtils.instance.createProfileReplies(profile, fragment.context!!)
                obs?.subscribe(
                        IgnoreBooleanConsumer,
                        Consumer<Throwable> { e -> AppLog.logger.e("CreateAutoReply", " - ${e.message} - ") }
                )
                AutoReplysMsgFragmentSt3.getGenerateDialog(fragment)?.dismiss()
                fragment.next()
            }
            builder.negativeButton(R.string.no) {
                // The preference is written only when the box is ticked, so an unticked box leaves
                // any earlier stored value unchanged.
                val checked = view.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked
                if (checked) {
                    PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY, view.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked)
                }
                AutoReplysMsgFragmentSt3.getGenerateDialog(fragment)?.dismiss()
                fragment.next()
            }

            // builder.show() returns the shown dialog, which is kept on the fragment for the
            // button handlers above.
            AutoReplysMsgFragmentSt3.setGenerateDialog(fragment, builder.show())
        }
    }
}
