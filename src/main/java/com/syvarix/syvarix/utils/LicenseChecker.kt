package com.syvarix.syvarix.utils

import android.annotation.SuppressLint
import android.content.Context

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.billing.subscription.KeyValues
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key.INTEGRATION
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_B_VALID_SETTING
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_SUPER_USER_LTIME_WHEN_ACTIVATED
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_SUPER_USER_REQ_SUPPORT
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_SUPER_USER_REQ_SUPPORT_STATUS
import com.syvarix.syvarix.model.local.PrefHelper.Key.SERVICE_RUN
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.net.UnknownHostException

import org.joda.time.DateTime

import retrofit2.Response
import io.reactivex.Observable

/**
 * Turns app features off on a hard-disable flag, an expired trial period counted from the first
 * check, or an excluded version, then sends a support report once.
 */
class LicenseChecker  {

    private val appContext: Context?
    private val tag = "BCheckUtil"
    private val items = mutableListOf<KeyValues>()

    /**
     * A null config or bracket JSON that parses to null leaves items empty. appContext may be
     * null, and requestSupportReport then throws at the !! operator.
     */
    init {
        val config = PrefHelper.instance.getBaseConfig()
        val jsonBracketText = config?.getBracketText()
        val bracketList: Array<KeyValues>? = Gson().fromJson(jsonBracketText, Array<KeyValues>::class.java)
        if (bracketList != null) items.addAll(bracketList)
        appContext = BillingConfig.instance.getContext()
    }

    /**
     * Only clears these four flags and never sets them back, so a later check that passes does not
     * restore them.
     */
    private fun disableFeatures() {
        AppLog.e(tag, " - fGoTest - ")
        PrefHelper.instance.setBooleanValue(KEY_B_VALID_SETTING, false)
        PrefHelper.instance.setBooleanValue(SERVICE_RUN, false)
        PrefHelper.instance.setBooleanValue(INTEGRATION, false)
        PrefHelper.instance.setBooleanValue(KEY_AUTOREPLY_MAIN_STATE, false)
    }

    object SupportReportMapper : Function<Pair<Int, BusinessCard?>, Observable<Response<Void>>> {
        override fun apply(it: Pair<Int, BusinessCard?>): Observable<Response<Void>> {
            val phoneIdPrefHelper = PrefHelper.instance.getSuperUserSupportDevId()
            var deviceId: String
            // If reading the device ID throws, the report still goes out with "Error4" in its
            // place.
            try {
                deviceId = PrefHelper.instance.getDeviceId()
            } catch (e: Exception) {
                deviceId = "Error4"
            }
            var bizInfo: String
            val foundBusinessCard = it.first
            // Only a first value of 1 puts the card's fields into the report; a null whatsapp or
            // phone is replaced with a fixed placeholder.
            if (foundBusinessCard == 1) {
                val vcardData = it.second
                val VcardWhatsapp = vcardData?.whatsapp ?: "Не заполнен"
                val VcardPhone = vcardData?.phone ?: "Не заполнен"
                bizInfo =  "\n wa.me/" + VcardWhatsapp + " " + "\n wa.me/" + VcardPhone + " " + "\n "+
                        vcardData?.company + " " + "\n "+ vcardData?.site + " "
            } else {
                bizInfo = "Профиль не заполнен или не сохранен"
            }
            val reportText = PrefHelper.instance.getSuperUserReqSupportTextStart() + " " + deviceId + ", " + bizInfo
            val contact = PrefHelper.instance.getSupportNumber()
            return ApiClient.instance.sendSupportReport(phoneIdPrefHelper, contact, reportText)
        }
    }

    @SuppressLint("CheckResult")
    private fun requestSupportReport() {
        // The body ends in return, so this runs at most once per call. The request is asynchronous
        // and sets KEY_SUPER_USER_REQ_SUPPORT only on success, so a failed request lets a later
        // call try again.
        while (!PrefHelper.instance.getBoolean(KEY_SUPER_USER_REQ_SUPPORT)) {
            AppLog.e(tag, "- старт запроса репорта -")
            ContactVcfHelper(appContext!!).getContactObservable().flatMap(SupportReportMapper)
                    .subscribe(object: Consumer<Response<Void>> // OK
                    {
                        @Throws(Exception::class)
                        override fun accept(response: Response<Void>) {

                            AppLog.e(tag, "- Запрос репорта - ОК -")
                            PrefHelper.instance.setBooleanValue(KEY_SUPER_USER_REQ_SUPPORT, true)
                            PrefHelper.instance.setStringValue(KEY_SUPER_USER_REQ_SUPPORT_STATUS, "OK")

                        }
                    },
                            object : Consumer<Throwable> // errors
                            {
                                @Throws(Exception::class)
                                override fun accept(e: Throwable) {
                                    AppLog.e(tag, "- Запрос репорта - error = ${e.message} -")
                                    e.printStackTrace()
                                    // Codes 400 and 404 get their own status strings, and other
                                    // HTTP codes leave the previous status in place. Any non-HTTP
                                    // error is first recorded as UnknownHostException_1.
                                    if (e is HttpException) {
                                        val error = e
                                        when (error.code()) {
                                            400 -> {
                                                PrefHelper.instance.setStringValue(KEY_SUPER_USER_REQ_SUPPORT_STATUS, "HTTP_BAD_REQUEST")
                                            }
                                            404 -> {
                                                PrefHelper.instance.setStringValue(KEY_SUPER_USER_REQ_SUPPORT_STATUS, "HTTP_NOT_FOUND ")
                                            }
                                            else -> {

                                            }
                                        }
                                    } else PrefHelper.instance.setStringValue(KEY_SUPER_USER_REQ_SUPPORT_STATUS, "UnknownHostException_1")

                                    // A real UnknownHostException overwrites that with
                                    // UnknownHostException_2, which separates an unresolved host
                                    // from other non-HTTP errors.
                                    if ( e is UnknownHostException) {
                                        PrefHelper.instance.setStringValue(KEY_SUPER_USER_REQ_SUPPORT_STATUS, "UnknownHostException_2")
                                    }
                                }
                            })
            return
        }
        AppLog.e(tag, "- запроса репорта уже был - статус = ${PrefHelper.instance.getString2(KEY_SUPER_USER_REQ_SUPPORT_STATUS)}")

    }

    fun check() {
        val params  = BillingConfig.instance.getTariffSettings()
        val checkVersionKill = params.hardDisable
        if ( checkVersionKill) {
            AppLog.e(tag, " - fGoCheck включено жесткое отключение - ")
            disableFeatures()
        } else {
            AppLog.e(tag, " - fGoCheck жесткое отключение выключено - ")

            // With no stored activation time, the first check stores now and counts as inside the
            // trial. Later, with lTimeTestPeriod = 14, an activation 15 days ago is at or before
            // now minus 14 days, so features are disabled.
            val activatedTime = PrefHelper.instance.superUserActivatedTime
            val realActivateSet = activatedTime != 0L
            val realActivateCheck: Boolean
            if (!realActivateSet) {
                PrefHelper.instance.setLongValue(KEY_SUPER_USER_LTIME_WHEN_ACTIVATED, DateTime.now().millis)
                realActivateCheck = false
                AppLog.e(tag, " - установка времени активации фиктивной лицензии - время фиктивной = ${params.lTimeTestPeriod} - ")

            } else {
                val dateEndOfFictiveFeatures = DateTime.now().minusDays(params.lTimeTestPeriod)
                realActivateCheck = dateEndOfFictiveFeatures.millis >= activatedTime
                AppLog.e(tag, " - установка времени активации фиктивной уже было - время фиктивной = ${params.lTimeTestPeriod} - ")
            }

            if (realActivateCheck) {
                AppLog.e(tag, " - время жизни фиктивной лицензии истек - ")
                disableFeatures()
            } else {
                AppLog.e(tag, " - время жизни фиктивной лицензии еще НЕ истек - проверка на версии - ")

                // Versions are checked only while the trial is running. A match of the hard-coded
                // "6.1.5" disables features, and a null list never matches.
                val arrayVersionKill = params.excludedVersions
                val curWorkingVersion = "6.1.5"
                val versionKillFound = arrayVersionKill?.find { element -> element  == curWorkingVersion  } // Not null is killed
                if (!versionKillFound.isNullOrEmpty()) {
                    AppLog.e(tag, " - версия в списке исключений - ")
                    disableFeatures()
                }
            }
        }
        // Runs after every check, whatever the outcome, including right after features were
        // disabled.
        requestSupportReport()
    }
}
