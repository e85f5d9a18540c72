/*
 * Handles an incoming BusinessCard: it stops with an error when company or phone is empty, and
 * otherwise shows a confirmation dialog built from a custom layout. Confirming checks the tariff
 * and a first-generation preference. It then subscribes to AutoReplyQrBuilder's observable on an
 * IO thread and shows the outcome on the main thread in the fragment's separate dialogView. The
 * fragment holds the shared state: its progress flag, dialogView and alertDialog are set or read
 * here. The success and failure listeners reach the fragment through this consumer.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyQrBuilder
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

/**
 * The fragment is exposed through ReputationQrDialogAction so the click listeners built below,
 * which receive this consumer, can reach it.
 */
class ReputationQrGenerateConsumer(
    override val fragment: AutoReplysMsgFragmentSt3
) : io.reactivex.functions.Consumer<BusinessCard>, ReputationQrDialogAction {

    override fun accept(bc: BusinessCard) {
        // Generation needs both profile fields filled
        if (bc.company.isNullOrEmpty() or bc.phone.isNullOrEmpty()) {
            AppLog.logger.e("CreateAutoReply", " - Генерить нельзя профиль пустой - ")
            fragment.showProfileEmptyError()
            return
        }
        fragment.setInProgress(true)

        val messageText = fragment.getString(R.string.autoreply_gen_reputation_qrcode_alert_message)

        // The fragment must be attached to a MainActivity, since the cast fails for any other or a
        // null context.
        val ctx = fragment.context as MainActivity
        val dialogView = ctx.layoutInflater.inflate(R.layout.messenger_alert, null, false)
        dialogView.findViewById<TextView>(R.id.message_text).text = messageText

        val titleView = dialogView.findViewById<TextView>(R.id.tvTitle)
        // Only the message and checkbox of the shared alert layout are shown.
        titleView.visibility = View.GONE

        val alertBuilder = AlertDialogBuilder(fragment.context as MainActivity).apply {
            customView(dialogView)

            // The confirm handler checks the active tariff first, then whether first pattern
            // generation is complete, and only then starts building.
            positiveButton(R.string.yes_i_want) {
                if (SendLimitChecker.instance.isTariffActive) {
                    if (!PrefHelper.instance.isFirstGenPatternsComplete) {
                        fragment.context?.toast(fragment.getString(R.string.for_create_need_profile_save))
                    } else {
                        // Marked before subscribing, so the fragment is already in generating
                        // state when a result or error arrives.
                        fragment.markGenerating()
                        // The build work runs on Schedulers.io(), and both callbacks run on the
                        // Android main thread, so they can touch views directly.
                        AutoReplyQrBuilder(fragment.context!!)
                            .createQrObservable()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                object : Consumer<Pair<Int, Pair<Boolean, AutoReplyTemplate>>> {
                                    // The result is a code plus a Boolean and a template pair;
                                    // only the code and the template's text are used here, with a
                                    // null text shown as an empty toast.
                                    override fun accept(pairData: Pair<Int, Pair<Boolean, AutoReplyTemplate>>) {
                                        fragment.context?.runOnUiThread {
                                            longToast(pairData.second.second.text ?: "")
                                        }
                                        // Each dialogView lookup is null-safe, so if the fragment
                                        // has no dialogView these updates are skipped without an
                                        // error.
                                        fragment.dialogView?.findViewById<ProgressBar>(R.id.progress_bar_dialog)
                                            ?.visibility = View.GONE
                                        fragment.dialogView?.findViewById<ConstraintLayout>(R.id.top_block_dialog)
                                            ?.visibility = View.VISIBLE

                                        // A code of exactly 1 is treated as success, and any other
                                        // value takes the red error branch.
                                        if (pairData.first == 1) {
                                            fragment.dialogView?.findViewById<TextView>(R.id.dialog_text)
                                                ?.setText(R.string.alert_reputation_qrcode_created_instruction)
                                            // The copy listener gets the whole result pair.
                                            fragment.dialogView?.findViewById<Button>(R.id.dialog_button)
                                                ?.setOnClickListener(
                                                    ReputationCopyClickListener(
                                                        this@ReputationQrGenerateConsumer,
                                                        pairData
                                                    )
                                                )
                                            // Records that the user created the reputation QR
                                            // code.
                                            PrefHelper.instance.setBooleanValue(
                                                PrefHelper.Key.KEY_USER_CLICK_USER_CLICK_CREATE_REPUT_QRCODE,
                                                true
                                            )
                                        } else {
                                            // On failure, the template's own text becomes the red
                                            // message and the button is relabelled to close the
                                            // dialog.
                                            fragment.dialogView?.findViewById<TextView>(R.id.dialog_text)
                                                ?.setText(pairData.second.second.text ?: "")
                                            fragment.dialogView?.findViewById<TextView>(R.id.dialog_text)
                                                ?.setTextColor(Color.RED)
                                            fragment.dialogView?.findViewById<Button>(R.id.dialog_button)
                                                ?.setText(R.string.dialog_problem_close)
                                            fragment.dialogView?.findViewById<Button>(R.id.dialog_button)
                                                ?.setOnClickListener(DismissClickListener(this@ReputationQrGenerateConsumer))
                                        }
                                        // Both branches end with the same completed subtitle.
                                        fragment.dialogView?.findViewById<TextView>(R.id.dialog_subtitle)
                                            ?.setText(R.string.autoreply_gen_reputation_qrcode_alert_message_in_process_complete)
                                    }
                                }, object :
                                    io.reactivex.functions.Consumer<Throwable> {
                                    // On error, the failure is logged under the fragment tag plus
                                    // a suffix, a fixed toast is shown, and the dialog is revealed
                                    // with an error text. The button's listener is left as it was.
                                    override fun accept(error: Throwable) {
                                        ErrorReporter.instance.logError(
                                            AutoReplysMsgFragmentSt3.getFragmentTag() + "_create_reply_repcomp_qrcode",
                                            error
                                        )
                                        fragment.context?.runOnUiThread(ShowQrErrorToast)
                                        fragment.dialogView?.findViewById<ProgressBar>(R.id.progress_bar_dialog)
                                            ?.visibility = View.GONE
                                        fragment.dialogView?.findViewById<ConstraintLayout>(R.id.top_block_dialog)
                                            ?.visibility = View.VISIBLE
                                        fragment.dialogView?.findViewById<TextView>(R.id.dialog_text)
                                            ?.setText(R.string.alert_reputation_qrcode_created_error)
                                        fragment.dialogView?.findViewById<TextView>(R.id.dialog_subtitle)
                                            ?.setText(R.string.autoreply_gen_reputation_qrcode_alert_message_in_process_complete)
                                    }
                                })
                    }
                } else {
                    // Without an active tariff, nothing is built; the user is told and the
                    // fragment is notified.
                    fragment.context?.toast(fragment.getString(R.string.toast_for_need_tarif_maximum_text))
                    fragment.onTariffLimitReached()
                }
            }

            // "Later" writes the don't-show preference only when the checkbox is ticked, so the
            // value stored is always true.
            negativeButton(R.string.only_after) {
                if (dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked) {
                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_NOT_SHOW_NEED_GENERATE_AUTOREPLY_REPUTATION_QRCODE,
                        dialogView.findViewById<CheckBox>(R.id.messenger_checkbox).isChecked
                    )
                }
            }
        }
        // The shown dialog is kept on the fragment, replacing any earlier reference.
        fragment.alertDialog = alertBuilder.show().dialog
    }
}
