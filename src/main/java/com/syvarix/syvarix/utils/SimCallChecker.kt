/*
 * Decides which SIM a call-log entry belongs to and whether it should be processed. It compares
 * the entry's SIM identifier with subscription data cached in this object and with the SIM chosen
 * in PrefHelper. loadSubscriptions fills the cache from SubscriptionManager and needs to run
 * before getSimForCall and checkSimForCall; until then the subscription-id fields are null and the
 * ICC-id fields hold preference values. getSimForCall labels a raw identifier FIRST, SECOND or
 * OTHER, checkSimForCall judges an entry already carrying such a label, and getSimLabel turns a
 * label into a short display tag.
 */
package com.syvarix.syvarix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SubscriptionManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper

object SimCallChecker {

    // Проверка СИМ, с которой пришёл звонок:
    // если выбрана конкретная СИМ, звонок с другой СИМ проверку не проходит,
    // если стоит СИМ по умолчанию, проходят все звонки

    private val logTag = "SIMManager2"

    /**
     * Set true by loadSubscriptions and never reset here. It is readable through isSubInfoLoaded
     * and resetSavedSimIdentification.
     */
    var subInfoLoaded = false
        private set
    /**
     * Subscription ids as strings, null until loadSubscriptions finds at least one (first) or two
     * (second) active subscriptions.
     */
    private var firstSimId: String? = null
    private var secondSimId: String? = null
    var activeSimCount = 0
        private set
    /**
     * The Pref fields are read once, when the object is first initialized, and appear only in the
     * diagnostic dump of getSimForCall. The ICC-id fields start from the same preference values
     * and are overwritten by loadSubscriptions.
     */
    private var firstSimPref: String = PrefHelper.instance.firstSimId
    private var secondSimPref: String = PrefHelper.instance.secondSimId
    private var firstSimIccId: String = PrefHelper.instance.firstSimId
    private var secondSimIccId: String = PrefHelper.instance.secondSimId

    /**
     * Gates the one-time identifier dump in getSimForCall. loadSubscriptions re-arms it, so each
     * reload is dumped once.
     */
    private var log = true
    val checkEnabled = true
    fun isCheckEnabled() = checkEnabled
    fun isSubInfoLoaded() = subInfoLoaded
    @JvmName("activeSimCountFun") fun getActiveSimCount() = activeSimCount
    /**
     * These wrappers only forward: initSimIdentification returns checkEnabled (always true),
     * resetSavedSimIdentification returns subInfoLoaded without clearing anything, and
     * detectSimIdentification runs loadSubscriptions.
     */
    fun initSimIdentification() = isCheckEnabled()
    fun resetSavedSimIdentification() = isSubInfoLoaded()
    fun detectSimIdentification(context: Context) = loadSubscriptions(context)
    /**
     * Tolerates a trailing FF on one side: when the lengths differ, the shorter string plus FF
     * must equal the longer one, ignoring case. For example, 123 and 123ff match, while 123 and
     * 1234 do not. Equal lengths always return false; getSimForCall tests exact equality before
     * calling this.
     */
    private fun checkSubId(subFromPref: String, subFromCall: String): Boolean {

        // проверяем совпадает ли длина sub_id: с журнала и из настроек
        // если не совпадает проверяем суфикс ff

        var match = false
        if (subFromCall.length < subFromPref.length) {
            AppLog.logger.info(
                "GetDataCallLog",
                " - длина sub_id с журнала длиннее - "
            )
            AppLogBuffer.appendLog(" - длина sub_id с журнала длиннее - ")

            match = (subFromCall + "FF").equals(subFromPref, true)
        } else if (subFromCall.length > subFromPref.length) {
            AppLog.logger.info(
                "GetDataCallLog",
                " - длина sub_id с журнала короче - "
            )
            AppLogBuffer.appendLog(" - длина sub_id с журнала короче - ")

            match = (subFromPref + "FF").equals(subFromCall, true)
        } else {
            AppLog.logger.info(
                "GetDataCallLog",
                " - длина sub_id с журнала и менеджера равный - "
            )
            AppLogBuffer.appendLog(" - длина sub_id с журнала и менеджера равный - ")
        }
        AppLog.logger.info(
            "GetDataCallLog",
            " - итог доп проверка на FF = $match - "
        )
        AppLogBuffer.appendLog(" - итог доп проверка на FF = $match - ")
        return match
    }

    /**
     * Expects item.fromSim to hold a FIRST or SECOND label. It accepts the entry when the chosen
     * SIM preference equals that slot's ICC id or subscription id. Any other label, OTHER
     * included, is rejected.
     */
    private fun checkSimId(item: CallLogItem): Boolean {
        val simIdFromSaved = PrefHelper.instance.simToGetCalls

        return when (item.fromSim) {
            CallLogItem.SIM.FIRST.name -> {
                simIdFromSaved == firstSimIccId || simIdFromSaved == firstSimId
            }
            CallLogItem.SIM.SECOND.name -> {
                simIdFromSaved == secondSimIccId || simIdFromSaved == secondSimId
            }
            else -> false
        }
    }

    /**
     * True when the saved choice differs from SimDefaults.defaultSim, that is, a specific SIM was
     * picked.
     */
    fun isNewSettingChosen(): Boolean {
        val newSR: Boolean = PrefHelper.instance.simToGetCalls != SimDefaults.defaultSim

        AppLog.logger.info(
            "GetDataCallLog",
            " - сим карта для принятия звонков не дефолт, то есть определена СИМ для обработки = $newSR - "
        )
        AppLogBuffer.appendLog(" - сим карта для принятия звонков не дефолт, то есть определена СИМ для обработки = $newSR - ")
        return newSR
    }

    /**
     * With the default choice, every entry passes. Otherwise only entries whose slot matches the
     * chosen SIM pass. A rejected entry is recorded in EventLogger with the not-active-SIM text,
     * which is null when context is null.
     */
    fun checkSimForCall(item: CallLogItem, context: Context?): Boolean {
        // This result is only logged; the decision below calls checkSimId again.
        val sSimIdFromCall: Boolean = checkSimId(item)
        val sSimIdFromSaved = PrefHelper.instance.simToGetCalls
        AppLogBuffer.appendLog(" - ================ Start Check Sim for Call ==================== - ")

        AppLog.logger.info(
            "GetDataCallLog2",
            " - sSimIdFromCall = $sSimIdFromCall - sSimIdFromSaved = $sSimIdFromSaved - "
        )
        AppLogBuffer.appendLog(" - sSimIdFromCall = $sSimIdFromCall - sSimIdFromSaved = $sSimIdFromSaved - ")

        return if (isNewSettingChosen()) {
            if (checkSimId(item)) {
                AppLog.logger.info(
                    "GetDataCallLog2",
                    " - звонок на/с сим которая выбрана для звонков - "
                )
                AppLogBuffer.appendLog(" - звонок на/с сим которая выбрана для звонков - ")
                AppLogBuffer.appendLog(" - ================ Start Check Sim for Call ==================== - ")
                true
            } else {
                AppLog.logger.info(
                    "GetDataCallLog2",
                    " - звонок на/с сим которая НЕ выбрана для звонков - "
                )
                AppLogBuffer.appendLog(" - звонок на/с сим которая НЕ выбрана для звонков - ")
                AppLogBuffer.appendLog(" - ================ Start Check Sim for Call ==================== - ")
                EventLogger.instance.logEvent(item.callId, EventLogger.statusNone,
                    context?.getString(R.string.event_error_not_active_sim)
                )
                false
            }
        } else {
            AppLog.logger.info(
                "GetDataCallLog2",
                " - сим для звонков стоит по умолчанию, то есть обработка ВСЕХ сим - "
            )
            AppLogBuffer.appendLog(" - сим для звонков стоит по умолчанию, то есть обработка ВСЕХ сим - ")
            AppLogBuffer.appendLog(" - ================ Start Check Sim for Call ==================== - ")
            true
        }
    }

    @SuppressLint("MissingPermission")
    fun loadSubscriptions(context: Context) {
        log = true
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // The list can be null, in which case nothing is cached but subInfoLoaded still becomes
        // true. activeSimCount comes from the separate count call.
        val activeSubInfoList = manager.activeSubscriptionInfoList
        activeSimCount = manager.activeSubscriptionInfoCount

        AppLog.logger.info(logTag, "- activeSubinfoList.size = ${activeSubInfoList?.size ?: 0} - ")

        // Only the first two subscriptions are cached, in list order, as slots FIRST and SECOND;
        // further entries are only reported to Crashlytics. With a single subscription, the SECOND
        // fields keep their earlier values.
        activeSubInfoList?.forEachIndexed { i, subscriptionInfo ->
        when (i) {
                0 -> {
                    firstSimId = subscriptionInfo.subscriptionId.toString()
                    firstSimIccId = subscriptionInfo.iccId
                }
                1 -> {
                    secondSimId = subscriptionInfo.subscriptionId.toString()
                    secondSimIccId = subscriptionInfo.iccId
                }
                else -> {
                    FirebaseCrashlytics.getInstance().log("GetSubInfo index == else")
                }
            }
        }
        subInfoLoaded = true
        AppLog.logger.info(
            "GetDataCallLog",
            " - $logTag - fGetSubInfo - "
        )
    }

    /**
     * Maps a FIRST or SECOND label to #1 or #2; anything else, OTHER included, shows #?.
     */
    fun getSimLabel(simid: String): String {
        return when (simid) {
            CallLogItem.SIM.FIRST.name -> {
                "#1"
            }
            CallLogItem.SIM.SECOND.name -> {
                "#2"
            }
            else -> {
                "#?"
            }
        }
    }

    /**
     * Matching order matters. The first slot is tried by exact ICC id or subscription id, then by
     * FF padding against its ICC id, and only then the second slot, so an identifier matching both
     * slots is labelled FIRST. No match yields OTHER.
     */
    fun getSimForCall(it: CallLogItem): String {

        if (log) {
            // Prevent log repeating
            log = false
            AppLog.logger.info("GetDataCallLog", " - ======================================= - ")
            AppLogBuffer.appendLog( " - ======================================= - ")

            AppLog.logger.info(
                "GetDataCallLog",
                " - FIRST_SIM_ID = $firstSimId - FIRST_SIM = $firstSimIccId - " +
                        "\n - SECOND_SIM_ID = $secondSimId - SECOND_SIM = $secondSimIccId - " +
                        "\n - FIRST_SIM_PREF = $firstSimPref - SECOND_SIM_PREF = $secondSimPref - "
            )
            AppLogBuffer.appendLog( " - FIRST_SIM_ID = $firstSimId - FIRST_SIM = $firstSimIccId - " +
                    "\n - SECOND_SIM_ID = $secondSimId - SECOND_SIM = $secondSimIccId - " +
                    "\n - FIRST_SIM_PREF = $firstSimPref - SECOND_SIM_PREF = $secondSimPref - ")
            AppLog.logger.info("GetDataCallLog", " - ======================================= - ")
            AppLogBuffer.appendLog( " - ======================================= - ")
        }

        val simId = it.fromSim

            var cardIdRes = CallLogItem.SIM.OTHER.name

            if (simId == firstSimIccId || simId == firstSimId) {
                cardIdRes = CallLogItem.SIM.FIRST.name
            } else if (checkSubId(simId, firstSimIccId)) {
                cardIdRes = CallLogItem.SIM.FIRST.name
            } else if (simId == secondSimIccId || simId == secondSimId) {
                cardIdRes = CallLogItem.SIM.SECOND.name
            } else if (checkSubId(simId, secondSimIccId)) {
                cardIdRes = CallLogItem.SIM.SECOND.name
            }
            return cardIdRes
    }
}
