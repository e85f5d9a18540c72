/*
 * Keeps a purchase counter in preferences, adds contacts to the device address book, and posts
 * business-card profiles through ApiClient. The counter is seeded from a date-based formula
 * whenever the stored value is 0, then grows by one per addLicenseCount call, while licenseCount
 * only reads it as text. Contact adding first checks the READ and WRITE contacts permissions and
 * skips numbers that ContactExistsUtils already finds. Card sending is gated by BillingConfig and
 * a stored device id; createClientCard feeds profiles from ContactVcfHelper into
 * sendCreateCardRequest, whose RxJava handlers clear a preference flag on success or toast the
 * error.
 */
package com.syvarix.syvarix.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig
import com.syvarix.syvarix.ui.fragment.billing.NumberInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own beyond TAG; the counter and flags live in PrefHelper and the switches
 * in BillingConfig.
 */
object AdditionalWorkUtil {

    private val TAG = "AdditionalWorkUtil"

    /**
     * A stored 0 counts as unset and is replaced by the date-based seed rather than by 1. On any
     * exception the error is logged and reported, and the seed is recomputed, which also writes
     * it.
     */
    fun addLicenseCount() {
        try {
            var iCount: Int? = PrefHelper.instance.getIntValue(PrefHelper.Key.KEY_COUNT_BUY_LICENSE)

            if (iCount == 0) {
                iCount = computeLicenseCount()
            } else {
                iCount = iCount!! + 1
            }

            // computeLicenseCount yields null when date parsing fails, and the elvis then stores
            // the base value 8540, so the key does not stay at 0.
            PrefHelper.instance.setIntValue(iCount ?: 8540, PrefHelper.Key.KEY_COUNT_BUY_LICENSE)
            AppLog.logger.info(TAG, " - fAddCoundLicenseBuy - iCount = $iCount - ")
        } catch (e: Exception) {
            AppLog.logger.error(TAG, " - ERROR fAddCoundLicenseBuy - \n" + e.message)
            ErrorReporter.report("${TAG}_fGetCountLicenseBuy", e)
            computeLicenseCount()
        }
    }

    /**
     * The seed is 8540 plus 10 for each whole day since 1 Jan 2021, saved and returned. For
     * example, 100 days after the start gives 8540 + 1000 = 9540. It is null only if something
     * inside the try throws.
     */
    private fun computeLicenseCount(): Int? {
        var iCount: Int? = null
        try {
            val format = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
            val dateStart = format.parse("01 01 2021")!!
            val formatNow = SimpleDateFormat("dd MM yyyy", Locale.getDefault())
            // Today is formatted and parsed back with the day-level pattern, which drops the time
            // of day, so both dates fall at midnight.
            val dTimeStamp = formatNow.format(Date().time)
            val dateNow = format.parse(dTimeStamp)!!
            val diff = dateNow.time - dateStart.time
            // TimeUnit.convert truncates, so any leftover fraction of a day is dropped.
            val daysDiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
            val first = 8540
            val second = 10 * daysDiff.toInt()
            iCount = first + second

            PrefHelper.instance.setIntValue(iCount, PrefHelper.Key.KEY_COUNT_BUY_LICENSE)
        } catch (e: Exception) {
            AppLog.logger.error(TAG, " - ERROR fSetCountLicenseBuy - \n" + e.message)
            ErrorReporter.report("${TAG}_set_count_buy_license", e)
        } finally {
            AppLog.logger.info(TAG, " - fSetCountLicenseBuy - iCount = $iCount - ")
            // Returning from finally makes the function return iCount even after the catch, so
            // callers get null instead of an exception.
            return iCount
        }
    }

    /**
     * Read-only text view of the counter that never increments it. A stored 0 still triggers the
     * seed computation and save.
     */
    val licenseCount: String?
        get() {
            var sCount: String? = null
            try {
                var iCount: Int? = PrefHelper.instance.getIntValue(PrefHelper.Key.KEY_COUNT_BUY_LICENSE)

                if (iCount == 0) {
                    iCount = computeLicenseCount()
                }

                sCount = iCount.toString()
            } catch (e: Exception) {
                AppLog.logger.error(TAG, " - ERROR fGetCountLicenseBuy - \n" + e.message)
                ErrorReporter.report("${TAG}_fGetCountLicenseBuy", e)
            } finally {
                AppLog.logger.info(TAG, " - fGetCountLicenseBuy - iCount = $sCount - ")
                // When an exception kept sCount from being set, the fixed string 8539 is returned
                // instead of null.
                return if (sCount.isNullOrEmpty()) "8539" else sCount
            }
        }

    /**
     * The property getter already compiles to getLicenseCount() on the JVM, so this function is
     * renamed to getLicenseCountFun to avoid a signature clash. Both return the same value.
     */
    @JvmName("getLicenseCountFun") fun getLicenseCount() = licenseCount

    /**
     * Saves one contact only when both contacts permissions are granted and the number is not yet
     * present; the tag and the checkContact flag are passed on unchanged. Without permission it
     * only logs.
     */
    fun addContact(context: Context, name: String, number: String, tag: String?, checkContact: Boolean) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppLog.logger.info(TestTags.addContactForViberTag, " - Нельзя добавить контакт, нету разрешения - ")
        } else {
            AppLog.logger.info(TestTags.addContactForViberTag, " - Контакт для добавления: имя = $name - номер = $number - ")
            val contactExistsUtils = ContactExistsUtils()
            // Existence is decided by number alone, so an existing number under a different name
            // is not saved again.
            val checkContactExists = contactExistsUtils.checkContactExists(number, context).first
            if (!checkContactExists) {
                AppLog.logger.info(TestTags.addContactForViberTag, " - отправляем на сохранение: имя = $name - номер = $number - ")
                contactExistsUtils.addNewContactWhithTag(context, name, number, tag, checkContact)
            } else {
                AppLog.logger.info(TestTags.addContactForViberTag, " - Уже есть в контакт листе: имя = $name - номер = $number - ")
            }
        }
    }

    /**
     * When isJsControlEnabled is true, adds each entry of the JSON list in jsControlList, skipping
     * entries with an empty number or one already present. It needs both contacts permissions and
     * otherwise only logs.
     */
    fun addPendingContacts(context: Context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppLog.logger.info(TAG, " - Нельзя добавить контакт, нету разрешения - ")
            } else {
            val config = BillingConfig.instance
            if (config.isJsControlEnabled) {
                val json = config.jsControlList
                val listNI: MutableList<NumberInfo> = ArrayList()
                // Gson returns null for null or empty input, hence the null check. Malformed JSON
                // throws, and nothing in this method catches it.
                val set = Gson().fromJson(json, Array<NumberInfo>::class.java)
                if (null != set) {
                    listNI.addAll(set)
                }
                for (numberInfo in listNI) {
                    AppLog.logger.info(TAG, " - Контакт для добавления: имя = " + numberInfo.name + " - номер = " + numberInfo.number + " - ")
                    if (!numberInfo.number.isNullOrEmpty()) {
                        val contactExistsUtils = ContactExistsUtils()
                        val checkContactExists = contactExistsUtils.checkContactExists(numberInfo.number ?: "", context).first
                        if (!checkContactExists) {
                            AppLog.logger.info(TAG, " - требуется сохранить: имя = " + numberInfo.name + " - номер = " + numberInfo.number + " - ")
                            // Pending entries are saved without a tag and with checkContact false,
                            // unlike addContact.
                            contactExistsUtils.addNewContact(context, numberInfo.name ?: "", numberInfo.number  ?: "404404404", false)
                        } else {
                            AppLog.logger.info(TAG, " - Уже есть в контакт листе: имя = " + numberInfo.name + " - номер = " + numberInfo.number + " - ")
                        }
                    }
                }
            } else {
                AppLog.logger.info(TAG, " - Добавлять контакты не требуется - ")
            }
        }
    }

    //Creating Contact Card
    fun sendCreateCardRequest(profile: BusinessCard, context: Context) {
        // Sends the profile up to twice through sendAmoMessage, keyed first by the whatsapp number
        // and then by the phone number. It returns early when isCreateCardClientEnabled is false,
        // when both numbers are empty, or when no device id is stored. Exceptions are reported,
        // not thrown.
        try {
            if (!BillingConfig.instance.isCreateCardClientEnabled) {
                AppLog.logger.info(TAG, " - Создавать карточку клиента в не требуется - ")
                return
            }

            if (profile.whatsapp.isNullOrEmpty() && profile.phone.isNullOrEmpty()) {
                AppLog.logger.info(TAG, " - Ниодного номера не найдено - ")
                return
            }

            val devid = PrefHelper.instance.getString2(PrefHelper.Key.KEY_DEVID_FOR_CREATE_CARD_CLIENT_INAMO)
            // The empty branch returns from the whole function, so devidForAmo is a non-empty
            // string below.
            val devidForAmo = if (devid.isNullOrEmpty()) {
                AppLog.logger.info(TAG, " - devidForAmo НЕ УСТАНОВЛЕН - ")
                return
            } else {
                devid
            }

            var info = "Сохранили профиль номер WhatsApp: "+"\n"
            info += "Название компании или Имя: " + profile.company + "\nОписание: " + profile.description + "\n" + "Имя: " + profile.name + "\n" + "Сайт: " + profile.site
            // Extra device details sit in their own try, so a failure only appends an error line
            // and the request is still sent.
            try {
                val deviceId = PrefHelper.instance.deviceId
                info += "\nDevid: $deviceId"
                info += "\n\nhttps://crm-panel.example/admin/device/profile/?q=$deviceId"
                info += "\nhttps://crm-panel.example/admin/device/device/?q=$deviceId"
                info += "\n\nЛокаль: ${Locale.getDefault().language ?: "en"}"

                info += "\nТариф: " + ((ConfigUtil.instanceLazy.config ?: SubscriptionInfo2()).getLicenseSummary(context) ?: "E2")
                info += "\nВерсия приложения: 6.1.5 317 DSK"
                val manufacturer = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
                info += "\nМодель: $manufacturer"
                info += "\nAndroid: " + (Build.VERSION.RELEASE ?: "")
                info += "\nДоп код: ${PrefHelper.instance.label}"
                val isIntegration = PrefHelper.instance.getServiceFlag(PrefHelper.Key.INTEGRATION)
                info += "\nИнтеграция: " + if (isIntegration) "ВКЛ" else "ВЫКЛ"
                info += "\nКол-во отправленных сообщений: ${MessagesUtil.instance.countSentMessages()}"
                val accessibilityChecker = AccessibilityChecker()
                val bool = accessibilityChecker.isServiceEnabled(context, WhatsappAccessibilityService::class.java)
                info += "\nСпец. возможность: " + if (!bool) "ВЫКЛ" else "ВКЛ"

            } catch (e: Exception) {
                info += "\nОшибка получения дополнительных данных"
            }

            // Falls back to a fixed title when the profile has no name; both requests get the same
            // name and info.
            val name = profile.name ?: "Сохранили профиль"
            if (!profile.whatsapp.isNullOrEmpty()) {
                val amo = ApiClient.instance.sendAmoMessage(profile.whatsapp ?: "", name, info,  devidForAmo)
                // observeOn only moves result handling to the main thread, where the error handler
                // shows its toast.
                amo.observeOn(AndroidSchedulers.mainThread()).subscribe(CreateCardSuccessHandler, CreateCardErrorHandler(context))
            }
            if (!profile.phone.isNullOrEmpty()) {
                val normalize = PrefixUtil.instanceLazy.normalizeNumber(profile.phone ?:"")
                var phone = normalize
                // Skips the second request when the normalized phone equals the whatsapp number,
                // ignoring case, with or without its plus sign; e.g. normalized +100200300 matches
                // whatsapp 100200300. The return comes after the first request is already
                // subscribed.
                if (profile.whatsapp.equals(phone, true) || profile.whatsapp.equals(phone.replace("+", ""), true)){
                    AppLog.logger.info(TAG, " - номер идентичен второй запрос не нужен - ")
                    return
                }
                // The request carries the raw profile.phone, not the normalized form used in the
                // comparison.
                phone = profile.phone ?: ""
                val requestApmCL = ApiClient.instance.sendAmoMessage(phone, name, info,  devidForAmo)
                requestApmCL.observeOn(AndroidSchedulers.mainThread()).subscribe(CreateCardSuccessAltHandler, CreateCardErrorAltHandler(context))
            }

        } catch ( e: Exception) {
            ErrorReporter.report("ReqForCreateClietnCardAmo", e)
        }
    }

    /**
     * Logs the response and sets KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO to false, so a success
     * from either request clears the flag.
     */
    private object CreateCardSuccessHandler : Consumer<JSONObject> {
        override fun accept(t: JSONObject) {
            println(t.toString())
            AppLog.logger.info(TAG, "Response CreateCardClient - $t")
            PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO, false)
        }
    }

    /**
     * Shows the error message as a toast when a context was given; the error is not passed to
     * ErrorReporter.
     */
    private class CreateCardErrorHandler(private val context: Context?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            if (context != null) {
                context.toast("${t.message}")
            }
        }
    }

    /**
     * Behaves like CreateCardSuccessHandler, but for the phone-number request.
     */
    private object CreateCardSuccessAltHandler : Consumer<JSONObject> {
        override fun accept(t: JSONObject) {
            println(t.toString())
            AppLog.logger.info(TAG, "Response CreateCardClient - $t")
            PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO, false)
        }
    }

    /**
     * Behaves like CreateCardErrorHandler, but for the phone-number request.
     */
    private class CreateCardErrorAltHandler(private val context: Context?) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
            if (context != null) {
                context.toast("${t.message}")
            }
        }
    }

    /**
     * Error path of the profile stream in createClientCard: it reports to ErrorReporter and shows
     * nothing to the user.
     */
    private object CardCreationErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ErrorReporter.report(TAG, t)
        }
    }

    /**
     * Subscribes to the profile observable from ContactVcfHelper and forwards matching profiles to
     * sendCreateCardRequest, which checks isCreateCardClientEnabled again for each one. No
     * observeOn is applied here, so the consumer runs on whatever thread emits.
     */
    fun createClientCard(context: Context) {
        //create contact card for CRM (amo)
        if (BillingConfig.instance.isCreateCardClientEnabled) {
            val observCards = ContactVcfHelper(context).getRealmProfileObservable()
            val consumer = CardCreationConsumer(context)
            observCards.subscribe(consumer, CardCreationErrorHandler)
        } else {
            AppLog.logger.info(TAG, " - Создавать карточку клиента в не требуется - ")
        }
    }

    /**
     * Only pairs whose first value is 1 are sent, and such a pair must carry a non-null card for
     * the !! to pass; all other pairs are ignored.
     */
    private class CardCreationConsumer(private val context: Context): Consumer<Pair<Int, BusinessCard?>> {
        override fun accept(t: Pair<Int, BusinessCard?>) {
            if (t.first == 1) sendCreateCardRequest(t.second!!, context)
        }
    }
}
