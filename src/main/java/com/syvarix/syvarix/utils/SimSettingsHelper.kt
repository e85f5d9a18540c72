/*
 * Keeps the two SIM identifiers chosen in settings alongside the subscription ids the system
 * assigns, and classifies call-log items as FIRST, SECOND or OTHER. The sim ids are loaded from
 * PrefHelper when the object is first touched, and setSubIdsForSims and updateSimStatus rewrite
 * them. The sub ids stay empty until setSubIdsForSims runs, and until then the lookups return
 * SimUtils.noSimId. Call classification compares an item's fromSim with the stored sim ids,
 * whereas the sub-id lookups expect a slot name.
 */
package com.syvarix.syvarix.utils

import android.telephony.SubscriptionInfo
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogItem.SIM
import com.syvarix.syvarix.model.local.PrefHelper

/**
 * Хранит идентификаторы сим-карт и их SubId
 */

object SimSettingsHelper {
    // Идентификаторы сим-карт, получаемые из настроек приложения
    var firstSimId = PrefHelper.getInstance().firstSimId
        private set

    var secondSimId = PrefHelper.getInstance().secondSimId
        private set
    // Идентификаторы SubId для каждой сим-карты, задаваемые самой ОС
    private var firstSubId = ""
    private var secondSubId = ""
    // Признак обновления информации по сим-картам
    var isUpdated = true
        private set
    /**
     * These one-line aliases forward to the properties and methods below and add no behaviour.
     */
    fun firstSimId() = firstSimId
    fun secondSimId() = secondSimId
    /**
     * The property's JVM getter is already named isUpdated, so this function needs a different JVM
     * name to avoid a signature clash.
     */
    @JvmName("isUpdatedFun") fun isUpdated() = isUpdated
    val first get() = firstSimId
    val second get() = secondSimId
    fun map(list: List<Pair<String, SubscriptionInfo>>) = setSubIdsForSims(list)
    fun resolveSimFromList(item: CallLogItem, list: List<String>) = resolveSimForCall(item, list)
    fun resolveSim(item: CallLogItem) = getSimTypeForCall(item)

    fun getFirstSimType(): String {
        // Yields the slot name FIRST when a sim id is stored, otherwise noSimId itself;
        // SimUtils.getSimLabel compares against this value.
        return if(firstSimId != SimUtils.noSimId) SIM.FIRST.name else SimUtils.noSimId
    }

    fun getSecondSimType(): String {
        return if (secondSimId != SimUtils.noSimId) SIM.SECOND.name else SimUtils.noSimId
    }


    /**
     * Takes a slot name, not a sim id. FIRST or SECOND map to the matching sub id, or to noSimId
     * while that sub id is still empty. Any other name is logged and also gives noSimId.
     */
    fun getSubIdBySimName(simName: String): String {
        val subId: String = if (simName == SIM.FIRST.name) {
            if (firstSubId != "") firstSubId else SimUtils.noSimId
        } else if (simName == SIM.SECOND.name) {
            if (secondSubId != "") secondSubId else SimUtils.noSimId
        } else {
            val noSubId = SimUtils.noSimId
            AppLog.info("-- SIMM MANAGER --", "-- analyzeReturnSubId value --  = $noSubId")
            noSubId
        }
        return subId
    }

    fun getSimTypeForCall(item: CallLogItem): String {
        // Branches are tested in order, so if both ids are equal, for example both cleared to
        // noSimId, a call whose fromSim matches them resolves to FIRST.
        return when (item.fromSim) {
            firstSimId -> {
                SIM.FIRST.name
            }
            secondSimId -> {
                SIM.SECOND.name
            }
            else -> {
                SIM.OTHER.name
            }
        }
    }
    // Определяет, с какой симки пришел запрос. Возвращается наименование переменной объекта или OTHER, если пришел с неизвестной сим
    fun resolveSimForCall(call: CallLogItem, mtbSimList: List<String>): String {
        val prefSimIdFirst = PrefHelper.getInstance().firstSimId
        val prefSimIdSecond = PrefHelper.getInstance().secondSimId
        AppLog.info("CallLogUtil"," getSimName: FIRST_SIM = " + firstSimId + " - SECOND_SIM = " + secondSimId + " - prefSimIdFirst = "
                + prefSimIdFirst + " - prefSecondIdFirst = " + prefSimIdSecond + " - FS_SUBID = " + firstSubId + " - SS_SUBID = " + secondSubId)
        val simInfoSize = PrefHelper.getInstance().simFromJournalCount!!.toInt()
        return when (call.fromSim) {
            firstSimId -> {
                SIM.FIRST.name
            }
            secondSimId -> {
                SIM.SECOND.name
            }
            else -> {
                // The unknown-SIM event is recorded only while a first sim id is stored; with none
                // stored, the call is still OTHER but nothing is logged.
                if ((firstSimId != SimUtils.noSimId)) EventLogger.instance.logEvent(call.callId,  EventLogger.statusNone, "Звонок с неизвестной сим карты")
                SIM.OTHER.name
            }
        }
    }

    fun getSubIdForCall(call: CallLogItem): String {
        // Unlike getSimTypeForCall, this branches on fromSim holding a slot name; any id value
        // falls to noSimId.
        return when (call.fromSim) {
            SIM.FIRST.name -> {
                if (firstSubId != "") firstSubId else SimUtils.noSimId
            }
            SIM.SECOND.name -> {
                if (secondSubId != "") secondSubId else SimUtils.noSimId
            }
            else -> {
                SimUtils.noSimId
            }
        }
    }


    fun setSubIdsForSims(generateSimInfoList: List<Pair<String, SubscriptionInfo>>) {
        // The list must be non-empty, since index 0 is read unguarded. Position decides the slot
        // and the pair's name is ignored. With a single entry, the second sub id and sim id keep
        // their previous values.
        firstSubId = generateSimInfoList[0].second.getSubscriptionId().toString()
        firstSimId = PrefHelper.getInstance().firstSimId
        if (generateSimInfoList.size>1) {
            secondSubId = generateSimInfoList[1].second.getSubscriptionId().toString()
            secondSimId = PrefHelper.getInstance().secondSimId
        }
        val prefSimIdFirst = PrefHelper.getInstance().firstSimId
        val prefSimIdSecond = PrefHelper.getInstance().secondSimId
        AppLog.info("CallLogUtil"," setSubIdForSims: FIRST_SIM = " + firstSimId + " - SECOND_SIM = " + secondSimId + " - prefSimIdFirst = "
                + prefSimIdFirst + " - prefSecondIdFirst = " + prefSimIdSecond + " - FS_SUBID = " + firstSubId + " - SS_SUBID = " + secondSubId)
    }


    fun updateSimStatus(simsSubIds: Pair<String, String>) {
        val prefSimIdFirst = PrefHelper.getInstance().firstSimId
        val prefSimIdSecond = PrefHelper.getInstance().secondSimId
        AppLog.info("CallLogUtil"," UpdateStatus_1 : FIRST_SIM = " + firstSimId + " - SECOND_SIM = " + secondSimId + " - prefSimIdFirst = "
                + prefSimIdFirst + " - prefSecondIdFirst = " + prefSimIdSecond + " - FS_SUBID = " + firstSubId + " - SS_SUBID = " + secondSubId)

        // Passing a slot name clears that slot. For example, Pair("3", "SECOND") stores "3" as the
        // first sim id in memory and in prefs. The second sim id becomes noSimId in memory only,
        // and its saved preference keeps the old value.
        firstSimId = if (simsSubIds.first != SIM.FIRST.name) {
            PrefHelper.getInstance().firstSimId = simsSubIds.first
            simsSubIds.first
        } else {
            SimUtils.noSimId
        }
        secondSimId = if (simsSubIds.second != SIM.SECOND.name) {
            PrefHelper.getInstance().secondSimId = simsSubIds.second
            simsSubIds.second
        } else {
            SimUtils.noSimId
        }

        // Логируем измененение симки

        val prefSimIdFirst_ = PrefHelper.getInstance().firstSimId
        val prefSimIdSecond_ = PrefHelper.getInstance().secondSimId
        AppLog.info("CallLogUtil"," UpdateStatus_2 : FIRST_SIM = " + firstSimId + " - SECOND_SIM = " + secondSimId + " - prefSimIdFirst = "
                + prefSimIdFirst_ + " - prefSecondIdFirst = " + prefSimIdSecond_ + " - FS_SUBID = " + firstSubId + " - SS_SUBID = " + secondSubId)


        isUpdated = true
    }

    override fun toString(): String {
        return "FIRST_SIM=$firstSimId,SECOND_SIM=$secondSimId,FS_SUBID=$firstSubId,SS_SUBID=$secondSubId,update=$isUpdated"
    }


}
