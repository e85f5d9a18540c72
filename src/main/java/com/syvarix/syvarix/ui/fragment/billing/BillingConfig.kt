/*
 * Parses a JSON array of key/value entries from the stored base config once. It copies support
 * numbers and flags into PrefHelper, keeps a few flags and strings in its own fields, and builds
 * six tariff lists from paired name and time keys. init must create the singleton, and loadConfig
 * must then run, before the tariff getters return anything but empty lists. isPurchased,
 * isSubscribed, getTariffName and getTariffCode all look up a sku in the combined tariff list and
 * then branch on the matched tariff's cost and term. diffTariffs filters local and config sku
 * lists against the active_tarrif values.
 */
package com.syvarix.syvarix.ui.fragment.billing

import android.content.Context
import com.google.gson.Gson
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.KeyValues
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PickerOptions

/**
 * Holds one process-wide configuration. The constructor is private, so instances come only from
 * init through BillingConfigFactory. While context is null, getTariffName uses the built-in
 * Russian labels instead of string resources.
 */
class BillingConfig private constructor(internal val context: Context?) {
    /**
     * Raw value of the jscntlst entry; it stays null until loadConfig finds that key with a
     * non-null first value.
     */
    internal var jsControlList: String? = null
    internal var freePremNumber: String? = null
    private var updateAppNumber: String? = null

    /**
     * Values of the active_tarrif entry. diffTariffs keeps only skus listed here, so while this is
     * empty diffTariffs returns two empty lists.
     */
    private var activeTariffs: Array<String?> = arrayOf()
    private var jsControlEnabled: Boolean = false
    private var createCardClientEnabled: Boolean = false
    /**
     * loadConfig sets this before parsing starts, so any later call only logs, even if the first
     * call threw partway through.
     */
    private var loaded: Boolean = false
    /**
     * Receives the activate_test_period, support_version and test_period_time values in
     * loadConfig; getTariffSettings returns this same object.
     */
    internal val tariffSettings = PickerOptions()

    /**
     * loadConfig replaces all six lists wholesale through buildTariffs. The pur prefix matches
     * type 0 and sub matches type 1. The suffixes 1, 2 and 3 match term 0, 1 and 2.
     */
    private var purTariff1: List<Tariff> = mutableListOf()
    private var subTariff1: List<Tariff> = mutableListOf()
    private var purTariff2: List<Tariff> = mutableListOf()
    private var subTariff2: List<Tariff> = mutableListOf()
    private var purTariff3: List<Tariff> = mutableListOf()
    private var subTariff3: List<Tariff> = mutableListOf()

    /**
     * Rebuilt on every access in the order pur1, sub1, pur2, sub2, pur3, sub3. The sku lookups use
     * firstOrNull, so when a sku appears in several lists, the earliest list in this order wins.
     */
    private val allTariffs: List<Tariff>
        get() = mutableListOf<Tariff>().also { list ->
            list.addAll(purTariff1)
            list.addAll(subTariff1)
            list.addAll(purTariff2)
            list.addAll(subTariff2)
            list.addAll(purTariff3)
            list.addAll(subTariff3)
        }

    val allTariffList: List<Tariff>
        get() = allTariffs

    /**
     * Each names getter copies the skus of one list into a fresh ArrayList, so callers can modify
     * the result without changing the config.
     */
    val purTariff1Names: ArrayList<String>
        get() = tariffNames(purTariff1)

    val purTariff2Names: ArrayList<String>
        get() = tariffNames(purTariff2)

    val purTariff3Names: ArrayList<String>
        get() = tariffNames(purTariff3)

    val subTariff1Names: ArrayList<String>
        get() = tariffNames(subTariff1)

    val subTariff2Names: ArrayList<String>
        get() = tariffNames(subTariff2)

    val subTariff3Names: ArrayList<String>
        get() = tariffNames(subTariff3)

    /**
     * The only route to the private constructor; init uses it.
     */
    private object BillingConfigFactory {
        fun create(context: Context): BillingConfig {
            return BillingConfig(context)
        }
    }

    /**
     * Pairs each value of the first nameKey entry with the value at the same index of the first
     * timeKey entry, producing one Tariff per name with the given type and term. Example: names
     * [a, b] and times [30, 365] give Tariff(a, 30, type, term) and Tariff(b, 365, type, term). If
     * nameKey is absent, the result is empty. If nameKey is present, the timeKey entry must exist,
     * its values must be non-null and at least as long as the names, and no name may be null;
     * otherwise the call throws.
     */
    private fun buildTariffs(
        list: List<KeyValues>,
        nameKey: String,
        timeKey: String,
        type: Int,
        term: Int
    ): List<Tariff> {
        val list1 = mutableListOf<Tariff>()
        var ssName: Array<String?>? = null
        var ssTime: Array<String?>? = null

        val nameList = list.filter { keyValues -> keyValues.key == nameKey }
        if (nameList.isNotEmpty()) {
            ssName = nameList[0].values
            val timeList = list.filter { keyValues -> keyValues.key == timeKey }
            ssTime = timeList[0].values
        }

        ssName?.let { namesArray ->
            var indx = 0
            for (name in namesArray) {
                val time = ssTime?.get(indx)!!
                val tariff = Tariff(name!!, time, type, term)
                list1.add(tariff)
                indx++
            }
        }
        return list1
    }

    /**
     * True once loadConfig has read a non-empty active_tarrif array.
     */
    fun hasActiveTariffs(): Boolean {
        return activeTariffs.isNotEmpty()
    }

    fun isCreateCardClientEnabled(): Boolean {
        return createCardClientEnabled
    }

    /**
     * The JvmName gives the property getter its own JVM name, because the default getter name
     * would clash with the function of the same name above.
     */
    @get:JvmName("isCreateCardClientEnabledProp")
    val isCreateCardClientEnabled: Boolean get() = isCreateCardClientEnabled()

    fun getContext(): Context? = context

    fun getTariffSettings(): PickerOptions = tariffSettings

    /**
     * Stays false until loadConfig has built at least one tariff.
     */
    fun hasAnyTariffs(): Boolean {
        return allTariffs.isNotEmpty()
    }

    fun isJsControlEnabled(): Boolean {
        return jsControlEnabled
    }

    @get:JvmName("isJsControlEnabledProp")
    val isJsControlEnabled: Boolean get() = isJsControlEnabled()

    fun getJsControlList(): String? {
        return jsControlList
    }

    fun getFreePremNumber(): String? {
        return freePremNumber
    }

    fun getUpdateAppNumber(): String? {
        return updateAppNumber
    }

    /**
     * Finds the tariff by sku and then checks its cost field. An unknown sku gives false.
     */
    fun isPurchased(sku: String): Boolean {
        return try {
            val tariff = allTariffs.firstOrNull { tariff -> tariff.tariff == sku }
            tariff != null && tariff.cost == 1
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Uses the same lookup as isPurchased but requires cost 2, so for any found tariff the two
     * methods never both return true.
     */
    fun isSubscribed(sku: String): Boolean {
        return try {
            val tariff = allTariffs.firstOrNull { tariff -> tariff.tariff == sku }
            tariff != null && tariff.cost == 2
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Groups tariffs by the term passed to buildTariffs. Type 0 returns purTariff1 then subTariff1
     * (both built with term 0), 1 returns the second pair and 2 the third. Any other value gives
     * an empty list. Each call returns a new list.
     */
    fun getTariffsByType(type: Int): List<Tariff> {
        val list = mutableListOf<Tariff>()
        when (type) {
            0 -> {
                list.addAll(purTariff1)
                list.addAll(subTariff1)
            }
            1 -> {
                list.addAll(purTariff2)
                list.addAll(subTariff2)
            }
            2 -> {
                list.addAll(purTariff3)
                list.addAll(subTariff3)
            }
        }
        return list
    }

    /**
     * Returns a display label and a level from 1 to 3, both chosen by cost; term 0 picks the
     * purchase label and term 1 the subscription label. Example: a tariff with cost 1 and term 0
     * yields the Бизнес+ purchase string and 2. An unknown sku, any other cost or term value, and
     * any exception all give an empty string with 0.
     */
    fun getTariffName(sku: String): Pair<String, Int> {
        return try {
            val tariff = allTariffs.firstOrNull { tariff -> tariff.tariff == sku }
            if (tariff != null) {
                when (tariff.cost) {
                    0 -> when (tariff.term) {
                        // The hard-coded text after ?: is used only when context is null.
                        0 -> Pair(
                            context?.getString(R.string.billing_pur_tarif_busness) ?: "Тариф \"Бизнес\"",
                            1
                        )
                        1 -> Pair(
                            context?.getString(R.string.billing_sub_tarif_busness)
                                ?: "Подписка на тариф \"Бизнес\"",
                            1
                        )
                        else -> Pair("", 0)
                    }

                    1 -> when (tariff.term) {
                        0 -> Pair(
                            context?.getString(R.string.billing_pur_tarif_busness_plus) ?: "Тариф \"Бизнес+\"",
                            2
                        )
                        1 -> Pair(
                            context?.getString(R.string.billing_sub_tarif_busness_plus)
                                ?: "Подписка на тариф \"Бизнес+\"",
                            2
                        )
                        else -> Pair("", 0)
                    }

                    2 -> when (tariff.term) {
                        0 -> Pair(
                            context?.getString(R.string.billing_pur_tarif_maxi) ?: "Тариф \"Максимальный\"",
                            3
                        )
                        1 -> Pair(
                            context?.getString(R.string.billing_sub_tarif_maxi)
                                ?: "Подписка на тариф \"Максимальный\"",
                            3
                        )
                        else -> Pair("", 0)
                    }

                    else -> Pair("", 0)
                }
            } else {
                Pair("", 0)
            }
        } catch (e: Exception) {
            Pair("", 0)
        }
    }

    private fun tariffNames(list: List<Tariff>): ArrayList<String> {
        val names = ArrayList<String>()
        list.forEach { names.add(it.tariff) }

        return names
    }

    /**
     * Maps cost 0, 1 and 2 to a code whenever term is 0 or 1. Every other case, including an
     * unknown sku or a thrown exception, returns "GE". Example: cost 2 with term 1 gives "GMC".
     */
    fun getTariffCode(sku: String): String {
        return try {
            val tariff = allTariffs.firstOrNull { tariff -> tariff.tariff == sku }
            if (tariff != null) {
                when (tariff.cost) {
                    0 -> when (tariff.term) {
                        0, 1 -> "GBC"
                        else -> "GE"
                    }

                    1 -> when (tariff.term) {
                        0, 1 -> "GBC+"
                        else -> "GE"
                    }

                    2 -> when (tariff.term) {
                        0, 1 -> "GMC"
                        else -> "GE"
                    }

                    else -> "GE"
                }
            } else {
                "GE"
            }
        } catch (e: Exception) {
            "GE"
        }
    }

    /**
     * Reads the bracket text of the stored base config, parses it with Gson as an array of
     * KeyValues, and applies each known key. Only the first entry per key is used, and for most
     * keys only its first value. A key missing from the config leaves the earlier field or
     * preference value untouched.
     */
    fun loadConfig() {
        if (!loaded) { //Чтобы не вызывать несколько раз
            AppLog.logger.e("AdditionalWorkUtil", " - Установка доп данных с конфига - ")

            loaded = true
            // With no base config the text is null and Gson returns null, so keyValues stays empty
            // and the six tariff lists are simply reset to empty.
            val br = PrefHelper.instance.getBaseConfig()
            val bracetText = br?.getBracketText()

            val keyValues: ArrayList<KeyValues> = ArrayList<KeyValues>()

            val arrayLastInstalled: Array<KeyValues>? = Gson().fromJson(
                bracetText,
                Array<KeyValues>::class.java
            )
            if (arrayLastInstalled != null) keyValues.addAll(arrayLastInstalled)


            // A present entry needs at least one value, since first() throws on an empty array.
            // Only exactly "1" counts as enabled.
            keyValues.firstOrNull { keyValues1 -> keyValues1.key == "activate_test_period" }?.let {
                tariffSettings.setMultiple(it.values?.first() == "1")
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "support_version" }?.let {
                tariffSettings.setMimeTypes(it.values)
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "test_period_time" }?.let {
                val temp = it.values?.first() ?: "1" //Не сработает если не число так такой серединный выход
                val days = temp.toInt()
                tariffSettings.setMaxCount(days)
            }

            // The entries from here onward are copied into PrefHelper under their own keys. An
            // entry whose first value is null writes nothing.
            keyValues.firstOrNull { keyValues -> keyValues.key == "support_number_device" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_SUPPORT_DEVID, it)
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "url_req_tutorial2_dev" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_SUPER_USER_SUPPORT_DEVID,
                        it
                    )
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "support_number_main" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_MAIN_SUPPORT_NUMBER, it)
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "url_req_tutorial2_number" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_SUPER_USER_SUPPORT_NUMBER,
                        it
                    )
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "url_req_tutorial2_textstart" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_SUPER_USER_REQ_SUPPORT_TEXT_START,
                        it
                    )
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "support_number_kzh" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let {
                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_SUPPORT_NUMBER_KZ,
                        it
                    )
                }
            }

            // Stored as a boolean: exactly "1" stores true, and any other non-null value stores
            // false.
            keyValues.firstOrNull { keyValues -> keyValues.key == "can_chatbot_ifntprm" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { value ->
                    val booleanValue = value == "1"
                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_AUTOREPLY_CAN_WORK_IFNPRM,
                        booleanValue
                    )
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "can_send_socmsngr_ifntprm" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { value ->
                    val booleanValue = value == "1"
                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_CAN_SEND_SOCMSNGR_IFNPRM,
                        booleanValue
                    )
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "devid_foramo_crtcrdclnt" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { devId ->
                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_DEVID_FOR_CREATE_CARD_CLIENT_INAMO,
                        devId
                    )
                }
            }

            // From here on, the entries set fields of this object instead of preferences; callers
            // read them later through the getters.
            keyValues.firstOrNull { keyValues -> keyValues.key == "devid_foramo_crtcrdclnt_state" }
                ?.let {
                    val stringValue = it.values?.first()
                    stringValue?.let { state ->
                        createCardClientEnabled = state == "1"
                    }
                }

            keyValues.firstOrNull { keyValues -> keyValues.key == "jscntlst" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { list ->
                    jsControlList = list
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "jscntlst_state" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { state ->
                    jsControlEnabled = state == "1"
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "number_want_freeprem" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { number ->
                    freePremNumber = number
                }
            }

            keyValues.firstOrNull { keyValues -> keyValues.key == "number_want_update_app" }?.let {
                val stringValue = it.values?.first()
                stringValue?.let { number ->
                    updateAppNumber = number
                }
            }

            // A null values array resets activeTariffs to empty rather than keeping the earlier
            // value.
            keyValues.firstOrNull { keyValues -> keyValues.key == "active_tarrif" }?.let {
                activeTariffs = it.values ?: arrayOf()
            }

            // The tariff lists are rebuilt last, from the same parsed entries. See
            // getTariffsByType for how type and term group them.
            purTariff1 =
                buildTariffs(keyValues, "New_Pur_Tarif_1", "New_Pur_Tarif_1_Time", 0, 0)
            purTariff2 =
                buildTariffs(keyValues, "New_Pur_Tarif_2", "New_Pur_Tarif_2_Time", 0, 1)
            purTariff3 =
                buildTariffs(keyValues, "New_Pur_Tarif_3", "New_Pur_Tarif_3_Time", 0, 2)
            subTariff1 =
                buildTariffs(keyValues, "New_Sub_Tarif_1", "New_Sub_Tarif_1_Time", 1, 0)
            subTariff2 =
                buildTariffs(keyValues, "New_Sub_Tarif_2", "New_Sub_Tarif_2_Time", 1, 1)
            subTariff3 =
                buildTariffs(keyValues, "New_Sub_Tarif_3", "New_Sub_Tarif_3_Time", 1, 2)
        } else {
            AppLog.logger.e(
                "AdditionalWorkUtil",
                " - Установка доп данных с конфига УЖЕ БЫЛА - "
            )
        }
    }

    /**
     * Merges config and local skus for each kind, keeping only non-empty skus found in
     * activeTariffs. Config skus come first, and later duplicates are dropped so first-seen order
     * is kept. Example: active [a, b], config subs [a, c] and local subs [b, a, ""] give subs [a,
     * b]. The returned pair holds subscriptions first and purchases second.
     */
    fun diffTariffs(
        araLocalSubTarif: ArrayList<String>,
        araLocalPurTarif: ArrayList<String>,
        araConfiSubTarif: ArrayList<String>,
        araConfiPurTarif: ArrayList<String>
    ): Pair<ArrayList<String>, ArrayList<String>> {
        val answerPurTarifs = ArrayList<String>()
        val answerSubsTarifs = ArrayList<String>()

        // добавляем, если он код/тариф/тип есть в активных тарифах
        var collectionToAddTemp = araConfiSubTarif.filter {
            it.isNotEmpty() && activeTariffs.contains(it)
        }
        collectionToAddTemp += araLocalSubTarif.filter {
            it.isNotEmpty() && activeTariffs.contains(it)
        }
        // добавляем, только если в ответе его еще нет - чтобы не было повторов
        for (sb in collectionToAddTemp) {
            if (!answerSubsTarifs.contains(sb)) {
                answerSubsTarifs.add(sb)
            }
        }

        // добавляем, если он код/тариф/тип есть в активных тарифах
        collectionToAddTemp = araConfiPurTarif.filter {
            it.isNotEmpty() && activeTariffs.contains(it)
        }
        collectionToAddTemp += araLocalPurTarif.filter {
            it.isNotEmpty() && activeTariffs.contains(it)
        }
        // добавляем, только если в ответе его еще нет - чтобы не было повторов
        for (sb in collectionToAddTemp) {
            if (!answerPurTarifs.contains(sb)) {
                answerPurTarifs.add(sb)
            }
        }

        return Pair(answerSubsTarifs, answerPurTarifs)
    }

    companion object {
        /**
         * Only init sets this. A later init replaces the instance, and the new one starts with
         * loaded false, so loadConfig does its work again.
         */
        private var sInstance: BillingConfig? = null

        /**
         * Throws IllegalAccessException while init has not been called. Every accessor below
         * delegates here.
         */
        fun requireInstance(): BillingConfig {
            return sInstance ?: throw IllegalAccessException("Need onCreate()")
        }

        /**
         * The property, function and getInstance forms all return the same instance to Kotlin and
         * Java callers. The JvmName stops the property getter from clashing with getInstance on
         * the JVM.
         */
        val instance: BillingConfig
            @JvmName("instanceValue") get() = requireInstance()

        fun instance(): BillingConfig = requireInstance()

        fun getInstance(): BillingConfig = requireInstance()

        fun init(context: Context) {
            sInstance = BillingConfigFactory.create(context)
        }

        /**
         * A constant preference key string exposed for other code; nothing in this class reads it.
         */
        val KEY_OTHER_SERVICE_LIST: String =
            "key_other_service_list"
    }
}
