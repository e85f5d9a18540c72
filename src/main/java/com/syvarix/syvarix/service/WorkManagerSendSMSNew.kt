/*
 * Sends one SMS whose fields MessagesUtil.fromWorkData rebuilds from the input data. The send runs
 * on the main thread while doWork waits on a latch. The result is success only if the success
 * callback fired, and retry otherwise.
 */
package com.syvarix.syvarix.service

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.syvarix.syvarix.utils.AnalyticsTracker
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.SmsSender
import org.jetbrains.anko.runOnUiThread
import java.util.concurrent.CountDownLatch

/**
 *  Класс отправки сообщений
 *  Передается контекст в параметрах
 */

@Suppress("AnonymousFunction")
class WorkManagerSendSMSNew(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    val logTag = "WorkManagerSendSMSNew"



    override fun doWork(): ListenableWorker.Result {

        AppLog.logger.info(logTag, " - старт WorkManagerSendSMSNew - ")

        //Делаем моковский объект
        val msg = MessagesUtil.getInstanceLazy().fromWorkData(inputData)



        AppLog.logger.info(logTag, " - сообщение отправлено - text " + msg.category + " - ")

        val done = CountDownLatch(1)
        // Written on the main thread before countDown; once await returns, the worker thread sees
        // that write.
        var sent = false

        applicationContext.runOnUiThread {
            // Here this is the Context receiver of runOnUiThread, not the worker.
            SmsSender(this)
                .sendSms(msg)
                .subscribe({
                    sent = true
                    done.countDown()
                    AppLog.logger.info(logTag, "Sms for " + it.recipient + " sent")


                    AnalyticsTracker(applicationContext)
                        .trackLicenseEvent(ConfigUtil.getInstanceLazy().config)
                },

                    {
                        AppLog.logger.info(logTag, "Error send SMS - "+it.message)
                        it?.printStackTrace()
                        ErrorReporter.report(logTag + ".sendSmsFromResendNew", it)
                        // Without this countDown, the worker thread would stay blocked in await
                        // after a failed send.
                        done.countDown()

                    })

        }

        // Wait for the send to finish; a failed SMS is handed back to WorkManager for a retry.
        done.await()
        return if (sent) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }

}
