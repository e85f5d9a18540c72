/*
 * Runs as a WorkManager worker that picks up messages waiting to be resent through a messenger and
 * splits them between another messenger attempt and an SMS fallback. doWork first checks settings,
 * the subscription and, when configured, that the accessibility service is running; if any check
 * fails it returns success without doing anything. It then loads the candidate messages and sorts
 * them in one map step into a messenger resend group and two groups that reached the try limit,
 * one for call messages and one for integration messages. The messenger group is sent from the UI
 * thread, and the limit groups go to resendMessages, which updates and saves each original and
 * schedules delayed SMS copies.
 */
package com.syvarix.syvarix.service

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsMessage2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.SmsSender
import com.syvarix.syvarix.utils.ServiceRunningChecker
import io.reactivex.Observable
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread

/**
 * The worker keeps no state between runs; every decision is read from PrefHelper and
 * SendLimitChecker at the start of doWork.
 */
class WorkManagerResendMsngrOpenMessage(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {

        /**
         * Used both as the log tag and as the prefix of the keys passed to ErrorReporter.
         */
        val TAG = "WorkManagerResendMsngrOpenMessage"
    }

    override
    /**
     * Always returns Result.success(), even when the service is off, a check fails or loading
     * throws, so WorkManager never retries this work because of a failure here.
     */
    fun doWork(): Result {

        //проверка на включение Службы в Настройках
        val serviceRun = PrefHelper.instance.getServiceFlag(PrefHelper.Key.SERVICE_RUN);

        // Read once and used twice: as a gate for the whole run and again when deciding whether
        // integration messages may be resent.
        val bStateBPlus = SendLimitChecker.instance.hasActiveSubscription();

        //и переотправка из чатов или интеграции включена
        val bNeedResendCall = PrefHelper.instance.isPlannerResendFromCallState;
        val bNeedResendIntegration = PrefHelper.instance.isPlannerResendFromIntegrationState;
        // It is enough for one of the two resend sources to be enabled to get past the gate; each
        // message is then checked against its own source flag further down.
        val bNeedResendCallOrIntegration = bNeedResendCall || bNeedResendIntegration;

        val bNeedRUnSendAfterOpen = PrefHelper.instance.isAccessibilityCheckNeeded;
        // Stays true when the accessibility check is turned off in settings, so the messenger
        // state only blocks the run when that check is enabled.
        var bCanStartAccebility = true  //мессенджер не запущен или считается что не запущен


        //проверка состояния мессенджера
        if (bNeedRUnSendAfterOpen) {
            //в настройках включена проверка состояния мессенджера, режим AccessibilityService
            val bFlagAccebilityService =  ServiceRunningChecker().isServiceRunning(applicationContext, WhatsappAccessibilityService::class.java)


            // When the check is enabled but the accessibility service is not running, the run is
            // blocked here and the toast below asks the user to turn it on.
            if (!bFlagAccebilityService) {

                bCanStartAccebility = false
            }

            if (!bFlagAccebilityService) {
                //служба специальных возможностей не запущена - показать подсказку
                applicationContext.runOnUiThread {
                    val str = applicationContext.getString(R.string.need_on_accebility)
                    longToast(str!!)
                }

            }
        }

        // All four conditions must hold. For example, an active subscription with the service on
        // but both resend sources off still ends here with success.
        if (!(bStateBPlus && serviceRun &&  bNeedResendCallOrIntegration && bCanStartAccebility)) {
            AppLog.info(TAG, " - Планеровщик не может стартануть так как - bCanStartAccebility = " + bCanStartAccebility + " - bNeedResendCallOrIntegration = " + bNeedResendCallOrIntegration + " - bStateBPlus = " + bStateBPlus + " - bServiceRun = " + serviceRun + " - ")
            AppLog.debug(TAG, "doWork: end Service off");
            return Result.success();
        }

        AppLog.info(TAG, "Do Work Play - this.id = " + this.id + " - ");

        val list: List<SmsMessage2> = ArrayList();

        try {
            // Everything after loading happens inside this chain; the try block only catches
            // exceptions thrown while the chain is being built, and errors in the stream go to the
            // subscribe error handler.
            MessagesUtil.getUtil().loadMessagesToResend()
                    .map { msgs: List<SmsMessage2> ->
                        AppLog.debug(TAG, " - найдено сообщений со статусом Открытие = " + msgs.size + " - ");

                        //включен ли режим автоотправки
                        val tarifActive = SendLimitChecker.instance.isTariffActive();
                        val bAutoSend = PrefHelper.instance.isAutoTicSendMessenger;
                        val autoSendIntegration = PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE);

                        val iTryCount_ = PrefHelper.instance.plannerResendTryReopenCount;

                        // A message whose priority equals the configured reopen count plus one has
                        // used up its messenger tries. With a reopen count of 3, a message at
                        // priority 4 is the one that switches to SMS.
                        val iTryCount = (iTryCount_ + 1);
                        val bNeedSendSMSTryLimit = PrefHelper.instance.isPlannerResendSendSmsAfterLimitTry;
                        var bSendIndicatoForIntegration = PrefHelper.instance.getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS);
                        // Without an active tariff, call messages that hit the limit are never
                        // queued for SMS, although integration messages still can be.
                        if (!tarifActive) {
                            bSendIndicatoForIntegration = false  //если тариф ушел , то можно продолжать отправку только через мессенджер-  через СМС нельзя
                        }
                        val bSMSForIntegrationFromPref = PrefHelper.instance.getBooleanDefaultTrue(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION);

                        AppLog.debug(TAG, " - bNeedSendSMSTryLimit = " + bNeedSendSMSTryLimit + " - iTryCount = " + iTryCount + " - ");


                        val mtbSmsForCall: MutableList<SmsMessage2> = ArrayList();
                        val mtbSmsForIntegration: MutableList<SmsMessage2> = ArrayList();

                        val messagesFiltered: MutableList<SmsMessage2> = ArrayList();

                        for (msg in msgs) {

                            // The comparison is exact equality, so a message whose priority has
                            // already passed this value is in neither limit group, and the
                            // messenger checks below do not exclude it.
                            val bIsSmsAfterChat = (msg.priority == iTryCount); //это сообщение достигло тот самый порог когда надо переключиться на другой путь отправки

                            if (bIsSmsAfterChat) {

                                if (bNeedSendSMSTryLimit) {

                                    // Messages marked visible or synced are treated as integration
                                    // messages everywhere in this worker; all others are call
                                    // messages.
                                    if (msg.visible || msg.synced) {
                                        //это смс может уйти на интеграцию

                                        if (bSMSForIntegrationFromPref) {
                                            mtbSmsForIntegration.add(msg);
                                        }
                                    } else {
                                        //смс звонок
                                        if (bSendIndicatoForIntegration) {
                                            mtbSmsForCall.add(msg);
                                        }
                                    }

                                }

                            }

                            var bManageListOp = false
                            // A message at the limit is never added to the messenger group,
                            // because both branches require !bIsSmsAfterChat; a limit message can
                            // therefore land in at most one of the lists.
                            if (msg.visible || msg.synced) {
                                AppLog.debug(TAG, " - сообщение с интеграции - autoSendIntegration = " + autoSendIntegration + " - icountSend = " + msg.priority + " - msg.id = " + msg.uuid + " - ");
                                //разрешен ли авто-переотправка сообщений с интеграции AmoCRm

                                bManageListOp = (bStateBPlus && autoSendIntegration && !bIsSmsAfterChat);

                                // Even when auto resend for the integration is allowed, the
                                // message is only taken if resend from the integration is enabled
                                // in the planner settings.
                                bManageListOp = (bManageListOp && bNeedResendIntegration);

                            } else {
                                AppLog.debug(TAG, " - сообщение НЕ с интеграции - bAutoSend = " + bAutoSend + " - icountSend = " + msg.priority + " - msg.id = " + msg.uuid + " - ");
                                //это смс from chat

                                //если достигнуто количество отправок, то не обрабатывать
                                bManageListOp = (bAutoSend && tarifActive && !bIsSmsAfterChat);

                                // Call messages need auto send, an active tariff and resend from
                                // calls all enabled.
                                bManageListOp = (bManageListOp && bNeedResendCall);
                            }


                            if (bManageListOp) {
                                messagesFiltered.add(msg);
                            }

                        }

                        AppLog.debug(TAG, " - отфильтровано для переотправки = " + messagesFiltered.size +

                                " - кол-во для СМС после звонка = " + mtbSmsForCall.size +
                                " - по интеграции = " + mtbSmsForIntegration.size + " - ");

                        // The result is nested: first the messenger group, then a pair holding the
                        // call group and the integration group for SMS, in that order, as
                        // resendMessages expects.
                        return@map Pair<List<SmsMessage2>, Pair<List<SmsMessage2>, List<SmsMessage2>>>(messagesFiltered, Pair(mtbSmsForCall, mtbSmsForIntegration));
                    }
                    .subscribe(
                            { msgsPair: Pair<List<SmsMessage2>, Pair<List<SmsMessage2>, List<SmsMessage2>>> ->

                                for ((index, value) in msgsPair.first.withIndex()) {
                                    // Each send is posted to the UI thread separately, and index
                                    // and value are captured for each loop step so the
                                    // last-message check stays correct when the block runs later.
                                    applicationContext.runOnUiThread {

                                        // enabled is only set for messages that have more than one
                                        // item in mdFiles.
                                        if (value.mdFiles != null && value.mdFiles!!.size > 1) {
                                            value.enabled = true;

                                        }

                                        value.flagged = true;
                                        //если это последнее сообщение в списке
                                        if (msgsPair.first.size == index + 1) {
                                            value.locked = true;
                                        }

                                        // this here is the Context receiver of the runOnUiThread
                                        // lambda, not the worker.
                                        SendMessengerUtils(this).sendMessengerWithMode(value, SendMessengerUtils.Companion.TYPEMAX);
                                    }
                                }

                                // Called right after the messenger sends have been posted, not
                                // after they finish, and it is called even when both lists are
                                // empty.
                                resendMessages(msgsPair.second.first, msgsPair.second.second);
                            }
                            , { e ->
                        e?.printStackTrace();
                        // Failures in loading or mapping only get logged and reported; the worker
                        // result stays success.
                        ErrorReporter.reportError("${TAG}.resendopenmsg", e)
                    }
                    )




        } catch (e: java.lang.Exception) {
            // Reported under a different key than stream errors, so the two kinds of failure can
            // be told apart.
            ErrorReporter.reportError(TAG + ".ErrorGetMsngMsgOpen", e)
        }

        AppLog.debug(TAG, "doWork: end");

        return Result.success();
    }


    /**
     * Sends the limit groups to SMS. Each original gets a note about the number of tries, priority
     * 99, and is saved again. Each message that can be sent gets a fresh copy with a new uuid,
     * priority 1 and reset delivery fields, which is handed to WorkManagerSendSMSNew with
     * staggered delays.
     */
    @SuppressLint("CheckResult")
    private fun resendMessages(mtbSmsForCall: List<SmsMessage2>, mtbSmsForIntegration: List<SmsMessage2>) {
        //сначала все сообщения для СМС после звонка, потом все сообщения по интеграции
        var listToResend = mutableListOf<SmsMessage2>()
        // Call messages come first, so they get the shorter start delays when the requests are
        // scheduled below.
        listToResend.addAll(mtbSmsForCall)
        listToResend.addAll(mtbSmsForIntegration)

        // The note is added to the original body before any copy is made, so the SMS copy carries
        // the same note.
        Observable.fromIterable(listToResend)
                .flatMap { msg ->

                    msg.body = (msg.body ?: "") + if (msg.body.isNullOrEmpty()) {
                        // The try count shown is priority minus one. With a reopen count of 3, a
                        // limit message at priority 4 reports 3 tries. An empty or null body gets
                        // only the note, and any other body gets it after a blank line.
                        var str = applicationContext.getString(R.string.limit_resend_msg_try_send_sms, (msg.priority - 1).toString())
                        if (str != null) {
                            str
                        } else {
                            "Достигнут предел кол-ва попыток отправки сообщения через мессенджеры, будет попытка отправить по СМС\nКол-во попыток отправок: " + (msg.priority - 1);
                        }
                    } else {
                        var str = "\n\n" + applicationContext.getString(R.string.limit_resend_msg_try_send_sms, (msg.priority - 1).toString())
                        if (str != null) {
                            str
                        } else {
                            "Достигнут предел кол-ва попыток отправки сообщения через мессенджеры, будет попытка отправить по СМС\nКол-во попыток отправок: " + (msg.priority - 1);
                        }
                    }


                    // Setting 99 on the original moves it off the exact limit value, so later runs
                    // no longer count it as reaching the limit.
                    msg.priority = 99;

                    if (msg.visible || msg.synced) {

                        // Integration messages need no SMS template; the copy keeps the body with
                        // the note added.
                        val message = MessagesUtil.getUtil().copyMessage(msg);
                        message.uuid = UUID.randomUUID().toString();
                        //поменять uuid
                        message.priority = 1;
                        message.owner = SmsSender.sgKey;
                        message.retries = -5;
                        message.isReadReceipt = false;
                        message.lastError = "";
                        message.remoteId = "";

                        // The original, not the copy, is saved; the copy is only passed on to be
                        // scheduled, marked with 1 so it passes the filter.
                        return@flatMap MessagesUtil.getUtil().saveMessageAsync(msg)
                                .map { saved -> Pair(1, message); };

                    } else {
                        // Call messages need an SMS template found by the message subId; the SMS
                        // is only prepared when the status in the returned pair is 1.
                        return@flatMap PatternUtil.getInstanceLazy().loadPatternWithStatus(msg.subId, PatternUtil.PatternType.smsType)
                                .flatMap<Pair<Int, SmsMessage2?>> { pairPattern ->

                                    if (pairPattern.first == 1) {

                                        val pattern = pairPattern.second

                                        val message = MessagesUtil.getUtil().copyMessage(msg);
                                        message.uuid = UUID.randomUUID().toString();
                                        // The template text goes into category on the copy; the
                                        // copy otherwise keeps the body with the note added.
                                        message.category = pattern?.text;    //подставить шаблон для смс
                                        message.priority = 1;
                                        message.owner = SmsSender.sgKey;
                                        message.retries = -5;
                                        message.isReadReceipt = false;
                                        message.lastError = "";
                                        message.remoteId = "";

                                        return@flatMap MessagesUtil.getUtil().saveMessageAsync(msg)
                                                .map { saved -> Pair(1, message); };

                                    } else {
                                        AppLog.info(TAG, " - Шаблон для отправки СМС НЕ НАЙДЕН - message.type_call = " + msg.subId + " - ");
                                        // When no template is found the original is still saved
                                        // with its note and priority 99, but the pair with 0 is
                                        // dropped by the filter, so no SMS is scheduled and the
                                        // message is not tried again at the limit.
                                        return@flatMap MessagesUtil.getUtil().saveMessageAsync(msg)
                                                .map { saved -> Pair(0, null); };

                                    }


                                }

                    }
                }
                .filter { pair -> pair.first == 1; }  // берем только для которых нашелся шаблон
                .toList()  //объединяю в список пар
                .subscribe(
                        { msgsSend: MutableList<Pair<Int, SmsMessage2?>> ->

                            AppLog.info(TAG, " - Подготовлено к отправке СМС = " + msgsSend.size + " - ")

                            val multSGWorks = mutableListOf<OneTimeWorkRequest?>()

                            // Delays grow by 60 seconds for each message: with three messages to
                            // send, they start after 10, 70 and 130 seconds.
                            var lStartInterval = 10L


                            for (msgPair in msgsSend) {

                                AppLog.info(TAG, " - lStartInterval = " + lStartInterval + " - ");
                                // Only pairs marked 1 get here, and each of them carries a copy,
                                // so this value is set.
                                val smsTmpMsg = msgPair.second!!;
                                //создаю workreqest

                                val myDataMSG = MessagesUtil.getUtil().toWorkData(smsTmpMsg);
                                // The copy is passed as input data, so the SMS worker gets the new
                                // uuid and the reset fields, not the saved original.
                                val workMSG = OneTimeWorkRequest.Builder(WorkManagerSendSMSNew::class.java)
                                        .setInitialDelay(lStartInterval, TimeUnit.SECONDS)
                                        .setInputData(myDataMSG)
                                        .addTag("WorkManager_SendSMSNew")
                                        .build()

                                multSGWorks.add(workMSG);

                                //для следующего сообщения надо подождать больше
                                lStartInterval += (60 * 1);
                            }

                            // All requests are enqueued in one call, and an empty batch is only
                            // logged.
                            if (!multSGWorks.isEmpty()) {
                                WorkManager
                                        .getInstance(applicationContext)
                                        .enqueue(multSGWorks)   //запустить их все
                            } else {
                                AppLog.info(TAG, " - нечего запускать - ");
                            }

                        }
                        , { e ->
                    AppLog.info(TAG, " - ОШибка работы с массивом сообщений = " + e.message + " - ");
                })

    }
}
