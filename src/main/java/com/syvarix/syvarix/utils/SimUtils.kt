/*
 * Reads active SIM subscriptions from SubscriptionManager and checks them against the SIM choices
 * saved in PrefHelper: simToSend for sending and simToGetCalls for receiving calls. Both choices
 * hold subscription id strings, with noSimId meaning none is chosen. When a saved id has no active
 * subscription, the subscription lookups call saveDefaultSims. The call checks go through
 * SimSettingsHelper to turn slot names into sub ids before comparing.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.data.calls.CallLogItem.SIM
import com.syvarix.syvarix.model.local.PrefHelper

object SimUtils {
    // Значение идентификатора, означающее отсутствие сим-карты
    val noSimId : String = "99"

    val instance get() = this
    val defaultSim get() = this
    fun getDefaultSimId() = noSimId
    fun getDefaultSimValue() = noSimId
    fun getDefaultSubId() = noSimId
    /**
     * A null context short-circuits to null without touching SubscriptionManager.
     */
    fun getActiveSubscriptions(context: Context?) = context?.let { getActiveSubscriptionList(it) }
    fun getSubscriptions(context: Context?) = getActiveSubscriptions(context)
    fun getSimCount(context: Context) = getActiveSimCount(context)
    /**
     * Returns the active subscription count, the same value as getSimCount.
     */
    fun getDefaultSim(context: Context) = getActiveSimCount(context)
    fun isCallFromSelectedSim(call: CallLogItem, context: Context?) = checkCallForSend(call, context)
    /**
     * The call-side names map to the second SIM setting and the send-side names to the first;
     * hasSelectedSim checks only the send SIM.
     */
    fun isCallSimSelected() = isSecondSimSet
    fun isSendSimSelected() = isFirstSimSet
    fun hasSelectedSim() = isFirstSimSet
    fun getCallSimName(context: Context) = getSecondSimLabel(context)
    fun getSendSimName(context: Context) = getFirstSimLabel(context)

    val isFirstSimSet: Boolean
        get() = PrefHelper.getInstance().simToSend != noSimId

    val isSecondSimSet: Boolean
        get() = PrefHelper.getInstance().simToGetCalls != noSimId

    fun getSimInfoPairs(context: Context): List<Pair<String, SubscriptionInfo>>? {
        val simSpecialPairList: MutableList<Pair<String, SubscriptionInfo>> = ArrayList()
        val simInfoList = getActiveSubscriptionList(context) ?: return null
        // Tags each entry by its position in the system list: index 0 is FIRST, 1 is SECOND and
        // every later one is OTHER. A null list from the manager makes the whole result null
        // rather than empty.
        for ((i, simInfo) in simInfoList.withIndex()) {
            when (i) {
                0 -> {
                    simSpecialPairList.add(Pair(SIM.FIRST.name, simInfo))
                }
                1 -> {
                    simSpecialPairList.add(Pair(SIM.SECOND.name, simInfo))
                }
                else -> {
                    simSpecialPairList.add(Pair(SIM.OTHER.name, simInfo))
                }
            }
        }
        return simSpecialPairList
    }




    fun isItemForActiveSim(itemSIMId: String, context: Context?, itemId: String): Boolean {
        var isItemForDoubleSim = true
        if (isSecondSimSet)  { // Если задана сб.сим карта (вторая)
            // Converts the item's slot name to a sub id first. For example, itemSIMId SECOND with
            // secondSubId "2" passes only when simToGetCalls is also "2". Without a calls SIM set,
            // every item passes.
            isItemForDoubleSim = SimSettingsHelper.getSubIdBySimName(itemSIMId) ==  PrefHelper.getInstance().simToGetCalls
        }
        return isItemForDoubleSim
    }

    fun getActiveSubscriptionList(context: Context): List<SubscriptionInfo>? {
        val mSubscriptionManager = SubscriptionManager.from(context)
        return mSubscriptionManager.activeSubscriptionInfoList
    }

    fun getActiveSimCount(context: Context): Int {
        val mSubscriptionManager = SubscriptionManager.from(context)
        return mSubscriptionManager.activeSubscriptionInfoCount
    }

    fun getFirstSimLabel(context: Context): String {
        // The subscription is fetched twice, so a missing one may trigger saveDefaultSims twice.
        // Slot index 0 prints as #1, and a null subscription concatenates as the text null.
        return "#" + getFirstActiveSubscription(context)?.let { it.getSimSlotIndex() + 1 } + " " + getFirstActiveSubscription(context)?.carrierName
    }

    fun getSecondSimLabel(context: Context): String {
        return "#" + getSecondActiveSubscription(context)?.let { it.getSimSlotIndex() + 1 } + " " + getSecondActiveSubscription(context)?.carrierName
    }

    fun getFirstActiveSubscription(context: Context): SubscriptionInfo? {
        val mSubscriptionManager = SubscriptionManager.from(context)
        // parseInt throws NumberFormatException if the saved value is not an integer; a null
        // lookup result is still returned after saveDefaultSims.
        val subscriptionInfo = mSubscriptionManager.getActiveSubscriptionInfo(Integer.parseInt(PrefHelper.getInstance().simToSend))
        // Can't get active subscription, save default
        if (subscriptionInfo == null) {
            PrefHelper.getInstance().saveDefaultSims()
        }
        return subscriptionInfo
    }

    fun getSecondActiveSubscription(context: Context): SubscriptionInfo? {
        val mSubscriptionManager = SubscriptionManager.from(context)
        val subscriptionInfo = mSubscriptionManager.getActiveSubscriptionInfo(Integer.parseInt(PrefHelper.getInstance().simToGetCalls))
        // Can't get active subscription, save default
        if (subscriptionInfo == null) {
            println("alalalalalaalal Nulll")
            PrefHelper.getInstance().saveDefaultSims()
        }
        return subscriptionInfo
    }

    fun getSimLabel(simId: String): String {
        return when (simId) {
            SimSettingsHelper.getFirstSimType() -> {
               // These returns leave the function directly. When both sim ids are unset, both type
               // getters return noSimId, so a simId equal to noSimId matches this first branch.
               return if (PrefHelper.getInstance().isInverseIcon()) "#2" else "#1" // При обратной иконке на первой сим-карте вывести 2
            }
            SimSettingsHelper.getSecondSimType() -> {
                return  if (PrefHelper.getInstance().isInverseIcon()) "#1" else "#2" // Для второй сим-карты наоборот
            }
            else -> "#?"
        }
    }

    /**
     * Проверяет, что звонок пришел с сим-карты, выбранной для получения звонков (если она задана)
     * @param call
     * @param context
     * @return
     */
    fun checkCallForSend(call: CallLogItem, context: Context?): Boolean {
        if (isSecondSimSet) { // Проверка нужна, только если задана сим-карта для звонков
            val isItemForDoubleSim = SimSettingsHelper.getSubIdForCall(call) == PrefHelper.getInstance().simToGetCalls
            println("TEST: CheckCallforSend simCall == pref call ;;;; "  + isItemForDoubleSim + " item is ::: "  + call.fromSim)
            // Compares the call's sub id, derived from its slot name, with the calls SIM. A
            // mismatch records an event with a localised message, which is null when context is
            // null, and rejects the call.
            if (SimSettingsHelper.getSubIdForCall(call) != PrefHelper.getInstance().simToGetCalls) { // Пришел звонок (и прочее), но сим не опорная - не отправляем
                EventLogger.instance.logEvent(call.callId, EventLogger.statusNone, context?.getString(R.string.event_error_not_active_sim))
                return  false
            }
        }
        return true
    }
}
