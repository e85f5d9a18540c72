/*
 * Decides whether a messenger send may go ahead, based on the integration flag and the integration
 * send limit. With integration on, the result is the limit check; when that limit is reached it
 * also shows a premium notification. With integration off, the result is always false. In both
 * failing cases a 5 second timer later reports the record as failed with status "3" and an
 * explanatory text, on the main thread. When integration is off, it also shows a toast if the chat
 * state preference is set.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import java.util.concurrent.TimeUnit
import io.reactivex.Observable

object CheckCounterMessengerLimit {
    val TAG = "CheckCounterMessengerLimit"
    /**
     * Same as check; it exists only as a second name.
     */
    fun isLimitNotReached(context: Context, recordSentId: String?) = check(context, recordSentId)

    fun check(context: Context, recordSentId:String?): Boolean{
        val isValid = PrefHelper.getInstance().getServiceFlag(key = PrefHelper.Key.INTEGRATION)
        if(isValid){
            val isLimitOK = SendLimitChecker.isWithinIntegrationLimit()
            if(!isLimitOK){
                NotificationUtil(context).showPremiumNotification(PatternUtil.Templates.integrationLimit())
                // The timer delays the failure report by 5 seconds; observeOn makes the consumer
                // run on the main thread.
                Observable.timer(5L, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(IntegrationLimitSubscriber(recordSentId, context), ErrorLoggingConsumer)
            }
            return isLimitOK
        }else{
            Observable.timer(5L, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(AmoIntegrationOffConsumer(recordSentId, context), ChatCountErrorConsumer)

            // The toast is posted with runOnUiThread, so check may be called from any thread.
            if(PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)){
                context.runOnUiThread {
                    longToast(getString(R.string.msg_not_sended_need_on_integration_menu_settings)
                            ?: "Сообщение не отправлено. Включите ИНТЕГРАЦИЮ: меню -> настройка - интеграция.")
                }
            }

            // With integration off the send is always refused, whatever the counters say.
            return false
        }
    }

    /**
     * The timer value is ignored; with a null recordId nothing is reported.
     */
    private class IntegrationLimitSubscriber(private val recordId:String?, private val context: Context):
            io.reactivex.functions.Consumer<Long> {

        override fun accept(t: Long) {
            if(recordId != null){
                ApiClient.getInstance().setErrorSentState(
                        recordId, status = "3", errorText = context.getString(R.string.integration_limit_is_defaultpush))
            }
        }

    }
    /**
     * Handles errors from the limit-reached timer chain by printing them and reporting them under
     * TAG.
     */
    private object ErrorLoggingConsumer: io.reactivex.functions.Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            AppLogger.CrashReporter.report(TAG, t)
        }

    }
    /**
     * Same as IntegrationLimitSubscriber but uses the integration-off text.
     */
    private class AmoIntegrationOffConsumer(private val recordId:String?, private val context: Context):
            io.reactivex.functions.Consumer<Long> {

        override fun accept(t: Long) {
            if(recordId != null){
                ApiClient.getInstance().setErrorSentState(
                        recordId, status = "3", errorText = context.getString(R.string.answer_for_amo_integration_off))
            }
        }

    }
    private object ChatCountErrorConsumer: io.reactivex.functions.Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            AppLogger.CrashReporter.report(TAG, t)
        }

    }
}
