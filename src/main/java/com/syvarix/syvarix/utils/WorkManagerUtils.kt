/*
 * Reads WorkManager job states by tag and turns them into per-state counts. collectStatusCounts
 * queries one tag, blocks on the future and tallies the states into a SlotMetrics, keeping the ids
 * of enqueued and blocked work. collectAllStatuses runs it for five WorkManagerKey tags, places
 * each result in a LayoutSlots slot and writes the numbers to AppLog. syncWorkStatesByTag runs its
 * own query for a single tag, stores each state's count as a string in PrefHelper and reports
 * whether any work is running or enqueued. Both query paths print the stack trace and carry on
 * after an ExecutionException or InterruptedException.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.WorkManagerKey
import java.util.concurrent.ExecutionException

/**
 * Holds only the Context used to reach the WorkManager instance; every method makes a fresh query,
 * so nothing is cached between calls.
 */
class WorkManagerUtils(private val appContext: Context) {

    /**
     * Returns null when the query fails with ExecutionException or InterruptedException, so
     * callers get a missing slot rather than zero counts; other exceptions are not caught here.
     * Example: ids A ENQUEUED, B BLOCKED, C RUNNING give labels [A, B], marginEnd 1, marginStart
     * 1, marginBottom 1 and every other counter 0.
     */
    private fun collectStatusCounts(tag: String): SlotMetrics? {
        try {
            val instance = WorkManager.getInstance(appContext)
            val works: ListenableFuture<List<WorkInfo>> = instance.getWorkInfosByTag(tag)
            val statuses = SlotMetrics()
            // get() blocks the calling thread until WorkManager has loaded the list for this tag.
            val workInfos = works.get()

            for (i in workInfos) {
                when (i.state) {
                    // Enqueued and blocked work both record their UUID string in labels, so
                    // labels.size always equals marginEnd plus marginStart; the other states only
                    // bump a counter.
                    WorkInfo.State.ENQUEUED -> {
                        statuses.labels.add(i.id.toString())
                        statuses.marginEnd = statuses.marginEnd+1
                    }
                    WorkInfo.State.BLOCKED -> {
                        statuses.labels.add(i.id.toString())
                        statuses.marginStart = statuses.marginStart+1
                    }
                    // Each listed state increments exactly one counter, so the six counters
                    // together add up to the number of work items for the tag.
                    WorkInfo.State.RUNNING -> statuses.marginBottom = statuses.marginBottom+1
                    WorkInfo.State.SUCCEEDED -> statuses.marginTop = statuses.marginTop+1
                    WorkInfo.State.FAILED -> statuses.height = statuses.height+1
                    WorkInfo.State.CANCELLED -> statuses.width = statuses.width+1
                    else -> {}
                }
            }
            return statuses
        } catch (ee: ExecutionException) {
            ee.printStackTrace()
            return null
        } catch (eee: InterruptedException) {
            eee.printStackTrace()
            return null
        }
    }

    /**
     * Runs five tag queries one after another, each blocking, so the total wait is the sum of the
     * five; a failed query leaves its slot null instead of stopping the others.
     */
    fun collectAllStatuses(): LayoutSlots {
        val statuses_whatsapp = collectStatusCounts(WorkManagerKey.TAG_WORK_SEND_WHATS_APP_API.name)
        val statuses_whatsapp_autoreply = collectStatusCounts(WorkManagerKey.TAG_WORK_SEND_WHATS_AUTOREPLY_API.name)
        val statuses_whatsapp_file = collectStatusCounts(WorkManagerKey.TAG_WORK_SEND_FILE_WHTP_API.name)
        val statuses_whatsapp_check = collectStatusCounts(WorkManagerKey.TAG_WORK_CHECK_MSNGR_WHTSAPP_API.name)
        val statuses_onesignal = collectStatusCounts(WorkManagerKey.TAG_WORK_ONESIGNAL_SEND.name)

        val  allStatuses = LayoutSlots()

        // The logging below reads the results back by slot position, so moving a tag to another
        // slot changes which heading its numbers appear under.
        allStatuses.leftSlot = statuses_whatsapp
        allStatuses.topSlot = statuses_whatsapp_autoreply
        allStatuses.rightSlot = statuses_whatsapp_file
        allStatuses.bottomSlot = statuses_whatsapp_check
        allStatuses.centerSlot = statuses_onesignal

        // Safe calls print "null" for every value of a slot whose query failed instead of
        // throwing; the center slot is logged second, not in the order the slots were filled.
        AppLog.logger.info("WorkManagerUtils"," - - - - - - - - - - - статистика по workmanageru - - - - - - - - - - ")
        AppLog.logger.info("WorkManagerUtils"," - - - - statuses_whatsapp - - - ")
        AppLog.logger.info("WorkManagerUtils"," - кол-во id которые можно отменить - ${allStatuses.leftSlot?.labels?.size} -" )
        AppLog.logger.info("WorkManagerUtils"," - запланировано - ${allStatuses.leftSlot?.marginEnd} -" )
        AppLog.logger.info("WorkManagerUtils"," - блокировано - ${allStatuses.leftSlot?.marginStart} - " )
        AppLog.logger.info("WorkManagerUtils"," - успешно - ${allStatuses.leftSlot?.marginTop} - " )
        AppLog.logger.info("WorkManagerUtils"," - ошибка - ${allStatuses.leftSlot?.height} - " )
        AppLog.logger.info("WorkManagerUtils"," - отменено - ${allStatuses.leftSlot?.width} - " )
        AppLog.logger.info("WorkManagerUtils"," - - - - конец статистике statuses_whatsapp - - - - ")


        AppLog.logger.info("WorkManagerUtils"," - - - - statuses onesignal  - - - ")
        AppLog.logger.info("WorkManagerUtils"," - кол-во id которые можно отменить - ${allStatuses.centerSlot?.labels?.size} -" )
        AppLog.logger.info("WorkManagerUtils"," - запланировано - ${allStatuses.centerSlot?.marginEnd} -" )
        AppLog.logger.info("WorkManagerUtils"," - блокировано - ${allStatuses.centerSlot?.marginStart} - " )
        AppLog.logger.info("WorkManagerUtils"," - успешно - ${allStatuses.centerSlot?.marginTop} - " )
        AppLog.logger.info("WorkManagerUtils"," - ошибка - ${allStatuses.centerSlot?.height} - " )
        AppLog.logger.info("WorkManagerUtils"," - отменено - ${allStatuses.centerSlot?.width} - " )
        AppLog.logger.info("WorkManagerUtils"," - - - - конец статистике statuses onesignal  - - - - ")


        AppLog.logger.info("WorkManagerUtils"," - - - - statuses_whatsapp_autoreply - - - ")
        AppLog.logger.info("WorkManagerUtils"," - кол-во id которые можно отменить - ${allStatuses.topSlot?.labels?.size} -" )
        AppLog.logger.info("WorkManagerUtils"," - запланировано - ${allStatuses.topSlot?.marginEnd} -" )
        AppLog.logger.info("WorkManagerUtils"," - блокировано - ${allStatuses.topSlot?.marginStart} - " )
        AppLog.logger.info("WorkManagerUtils"," - успешно - ${allStatuses.topSlot?.marginTop} - " )
        AppLog.logger.info("WorkManagerUtils"," - ошибка - ${allStatuses.topSlot?.height} - " )
        AppLog.logger.info("WorkManagerUtils"," - отменено - ${allStatuses.topSlot?.width} - " )
        AppLog.logger.info("WorkManagerUtils"," - - - - конец статистике statuses_whatsapp - - - - ")


        AppLog.logger.info("WorkManagerUtils"," - - - - statuses_whatsapp_check - - - ")
        AppLog.logger.info("WorkManagerUtils"," - кол-во id которые можно отменить - ${allStatuses.bottomSlot?.labels?.size} -" )
        AppLog.logger.info("WorkManagerUtils"," - запланировано - ${allStatuses.bottomSlot?.marginEnd} -" )
        AppLog.logger.info("WorkManagerUtils"," - блокировано - ${allStatuses.bottomSlot?.marginStart} - " )
        AppLog.logger.info("WorkManagerUtils"," - успешно - ${allStatuses.bottomSlot?.marginTop} - " )
        AppLog.logger.info("WorkManagerUtils"," - ошибка - ${allStatuses.bottomSlot?.height} - " )
        AppLog.logger.info("WorkManagerUtils"," - отменено - ${allStatuses.bottomSlot?.width} - " )
        AppLog.logger.info("WorkManagerUtils"," - - - - конец статистике statuses_whatsapp - - - - ")


        AppLog.logger.info("WorkManagerUtils"," - - - - statuses_whatsapp_file - - - ")
        AppLog.logger.info("WorkManagerUtils"," - кол-во id которые можно отменить - ${allStatuses.rightSlot?.labels?.size} -" )
        AppLog.logger.info("WorkManagerUtils"," - запланировано - ${allStatuses.rightSlot?.marginEnd} -" )
        AppLog.logger.info("WorkManagerUtils"," - блокировано - ${allStatuses.rightSlot?.marginStart} - " )
        AppLog.logger.info("WorkManagerUtils"," - успешно - ${allStatuses.rightSlot?.marginTop} - " )
        AppLog.logger.info("WorkManagerUtils"," - ошибка - ${allStatuses.rightSlot?.height} - " )
        AppLog.logger.info("WorkManagerUtils"," - отменено - ${allStatuses.rightSlot?.width} - " )
        AppLog.logger.info("WorkManagerUtils"," - - - - конец статистике statuses_whatsapp - - - - ")

        AppLog.logger.info("WorkManagerUtils"," - - - - - - - - - - - конец статистике по workmanageru - - - - - - - - - - - - - - ")

        // Returned even when some or all slots are null, so callers must handle each slot being
        // absent.
        return allStatuses
    }

    // сохраняет количество работ по состояниям для тега и возвращает, есть ли работающие или запланированные
    fun syncWorkStatesByTag(tag: String) : Boolean{
        // The future is created outside the try, so only errors raised while waiting on it are
        // caught below.
        val p = WorkManager.getInstance(appContext)
        val works :
                ListenableFuture<List<WorkInfo>> = p.getWorkInfosByTag(tag)
        try {
            val workInfos = works.get()
            // BLOCKED work does not count, so a tag whose only work is blocked reports false.
            var isRunningOrEnqued = false

            for (workInfo in workInfos) {
                val state = workInfo.state
                isRunningOrEnqued = isRunningOrEnqued || state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED // работает или планируется
            }

            // Each filter walks the whole list again; the six sizes add up to workInfos.size
            // because every item has exactly one of these states.
            val cancelledWorks = workInfos.filter { it.state == WorkInfo.State.CANCELLED }
            val enqueuedWorks = workInfos.filter { it.state == WorkInfo.State.ENQUEUED }
            val runningWorks = workInfos.filter { it.state == WorkInfo.State.RUNNING }
            val blockedWorks = workInfos.filter { it.state == WorkInfo.State.BLOCKED }
            val failedWorks = workInfos.filter { it.state == WorkInfo.State.FAILED }
            val succeededWorks = workInfos.filter { it.state == WorkInfo.State.SUCCEEDED }

            // Every key is overwritten on each successful call, zeros included; for example one
            // SUCCEEDED and one ENQUEUED item write "1" to those two keys and "0" to the other
            // four, and the method returns true.
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_CANCELLED, cancelledWorks.size.toString())
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_ENQUEUED, enqueuedWorks.size.toString())
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_RUNNING, runningWorks.size.toString())
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_BLOCKED, blockedWorks.size.toString())
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_FAILED, failedWorks.size.toString())
            PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_WORKMAN_STATE_SUCCEEDED, succeededWorks.size.toString())

// Запускаемые и запланированные
            return isRunningOrEnqued
        } catch (ee: ExecutionException) {
            // When get() fails nothing has been written yet, so the counts stored by the last
            // successful call stay, and control falls through to return false.
            ee.printStackTrace()
        } catch (eee: InterruptedException) {
            eee.printStackTrace()
        }
        // A failed query is reported the same way as a tag with nothing running or enqueued.
        return false
    }


}
