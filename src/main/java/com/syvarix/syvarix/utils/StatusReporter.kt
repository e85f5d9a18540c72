/*
 * Gathers a diagnostic snapshot of this app's state into a two-level map of display strings: outer
 * keys name sections, inner keys are labelled rows. buildStatusMap is the only entry point. It
 * reads stored preferences through PrefHelper, queries system services and permission checks,
 * turns each result into short Russian text, fills one LinkedHashMap per section, and then adds
 * the sections to the outer map in a fixed order. userApps, isPackageInstalled, isSystemApp and
 * findTitleForValue are helpers it calls along the way. Most sections sit inside their own try
 * blocks, so a failure ends that section early rather than the whole report.
 */
package com.syvarix.syvarix.utils

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Telephony
import android.telecom.TelecomManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.R
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import org.joda.time.format.DateTimeFormat

/**
 * Holds nothing but the Context it is given; buildStatusMap reads preferences and system services
 * afresh on every call, so two reports taken at different times can differ without any change to
 * this object.
 */
class StatusReporter(private val context: Context) {

    // Внутренний класс для хранения пары [Имя пакета, Имя приложения]
    inner class AppInfo(packname: String, name: String) {
        /**
         * Both fields are set once in the init block from the constructor arguments and never
         * change; because this is an inner class, each instance also holds a reference to the
         * enclosing reporter.
         */
        private val packageName: String
        private val appName: String

        init {
            this.packageName = packname
            this.appName = name
        }

        fun getAppName(): String {
            return appName
        }

        fun getPackageName(): String {
            return packageName
        }
    }

    /**
     * Получить список установленных пользовательских приложений (не системных).
     */
    private val userApps: List<AppInfo>
        get() {
            // A new list is built on every read of this property, so each access queries the
            // package manager again; entries follow the order in which getInstalledPackages
            // returns them.
            val appList: MutableList<AppInfo> = ArrayList()
            val pm = context.packageManager
            // Flag 0 requests basic package data only; system packages are filtered out below
            // through isSystemApp.
            val packs = pm.getInstalledPackages(0)
            for (p in packs) {
                if (!isSystemApp(p)) {
                    val appPackName = p.applicationInfo.packageName
                    // The label is resolved through the package manager, so the visible app name
                    // is shown rather than the package id.
                    val appName = p.applicationInfo.loadLabel(
                        context.packageManager
                    ).toString()
                    val info = AppInfo(appPackName, appName)
                    appList.add(info)
                }
            }
            return appList
        }

    /**
     * Returns true whenever getPackageInfo finds the package; only NameNotFoundException becomes
     * false, and any other exception reaches the caller, which for the WhatsApp checks is a try
     * that drops both rows.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packagename, 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    private fun isSystemApp(pInfo: PackageInfo): Boolean {
        // Only the FLAG_SYSTEM bit is tested; other flag bits do not affect the result.
        return (pInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    /**
     * Метод для заполнения мапы статусами.
     *
     * @param sFrom произвольная строка для указания источника вызова
     * @return Map, где ключи-секции, а значения — LinkedHashMap<String, String> с парами {Название -> Значение}
     */
    fun buildStatusMap(sFrom: String): Map<String, Map<String, String?>> {
        // The API level is read once and compared against several thresholds below; entries whose
        // platform calls need a higher level are simply left out of their section, not marked as
        // unavailable.
        val sdkVersion = Build.VERSION.SDK_INT

        // Главный контейнер
        val map: MutableMap<String, Map<String, String?>> = LinkedHashMap()

        // --- Секция "Default_State" ---
        val defaultStateMap: MutableMap<String, String?> = LinkedHashMap()
        // The caller label is stored first so it heads this section; the same value is repeated
        // under CallFrom in the receiver and support sections.
        defaultStateMap.put("Default_State", sFrom)
        // One try covers the SMS permission checks and the default-app check; if anything throws,
        // rows already put stay, and only the По-Умолчанию? row is written with the error text.
        try {
            // The three SMS permissions are checked only on API 23 and up, where runtime
            // permissions exist; below that no SMS rows are added to this section.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                // Android 6.0+ (Marshmallow)
                val isReadSmsGranted = (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.READ_SMS
                )
                        == PackageManager.PERMISSION_GRANTED)
                val isSendSmsGranted = (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.SEND_SMS
                )
                        == PackageManager.PERMISSION_GRANTED)
                val isReceiveSmsGranted = (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECEIVE_SMS
                )
                        == PackageManager.PERMISSION_GRANTED)

                // Each permission maps to Вкл when granted and Откл otherwise, so read granted but
                // send denied gives Вкл on the first row and Откл on the second.
                defaultStateMap.put("Чтение СМС   :", if (isReadSmsGranted) "Вкл" else "Откл")
                defaultStateMap.put("Отправка СМС :", if (isSendSmsGranted) "Вкл" else "Откл")
                defaultStateMap.put("Прием СМС    :", if (isReceiveSmsGranted) "Вкл" else "Откл")
            }
            // Проверка, установлен ли приложение по умолчанию как SMS-клиент
            var isDefaultPkgName = "Не возможна"
            // Below API 19 the value stays Не возможна; from API 19 the system's default SMS
            // package is compared with this app's package name, and only an exact match gives Вкл.
            if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
                val packName = context.packageName
                // Если SMS-клиента по умолчанию нет, вызов бросает исключение и пишется ошибка
                isDefaultPkgName =
                    if (Telephony.Sms.getDefaultSmsPackage(context).equals(packName)) "Вкл" else "Откл"
            }
            defaultStateMap.put("По-Умолчанию?", isDefaultPkgName)
        } catch (e: Exception) {
            defaultStateMap.put("По-Умолчанию?", "Ошибка в получении данных")
        }

        // --- Секция "Receiver Stat etc" ---
        val statusMap: MutableMap<String, String?> = LinkedHashMap()
        // This section collects most of the flat settings; later code, including the installed-app
        // lists near the end, keeps appending to it, so its row order is the order of these put
        // calls across the whole method.
        statusMap.put("CallFrom", sFrom)

        // -- 1. Receivers
        val isAlarmReceiver = NotificationUtil(context).registerAlarmReceiver()
        val isCallReceiver = NotificationUtil(context).registerCallReceiver()

        // -- 0. Откуда Пакет --
        statusMap.put("0_ОТКУДА_ПАКЕТ", PrefHelper.getInstance().label)

        statusMap.put("Alarm Receiver", isAlarmReceiver.toString())
        statusMap.put("Call Receiver", isCallReceiver.toString())

        // -- 2. Задержка отправки СМС после звонка --
        statusMap.put(
            "Время подтверждения отправки СМС после звонка: ",
            PrefHelper.getInstance().smsAfterCallDelay.toString()
        )

        // -- 3. Режим отправки смс Визитка
        val valueUri = PrefHelper.getInstance().smsSendMode
        // Titles and values are paired resource arrays; the stored send mode is converted to text
        // and handed to findTitleForValue, which returns the raw value when no title can be
        // chosen.
        val titleUri = context.resources.getStringArray(R.array.pref_sms_send_mode_titles)
        val valuesUri = context.resources.getStringArray(R.array.pref_sms_send_mode_values)
        statusMap.put(
            "Режим отправки Визиток: ",
            findTitleForValue(titleUri, valuesUri, valueUri.toString())
        )

        // -- 5. Метод отправки СМС
        val sendSmsType = PrefHelper.getInstance().sendSmsMethod
        // Same lookup as the send mode: the stored method number is matched against the values
        // array and the title at the derived position is shown.
        val msgTypeTitle = context.resources.getStringArray(R.array.pref_send_type_message_titles)
        val msgTypeValue =
            context.resources.getStringArray(R.array.pref_send_type_message_titles_values)
        statusMap.put(
            "Метод отправки СМС: ",
            findTitleForValue(msgTypeTitle, msgTypeValue, sendSmsType.toString())
        )

        // -- 6. Режим отправки Мессенджер
        val sendToMessengerInt = PrefHelper.getInstance().sendToMessengerInt
        // The messenger send mode follows the same title lookup through its own pair of resource
        // arrays.
        val sendToMessengerTitle =
            context.resources.getStringArray(R.array.prefs_send_to_messenger_titles)
        val sendToMessengerValue =
            context.resources.getStringArray(R.array.prefs_send_to_messenger_values)
        statusMap.put(
            "Режим отправки МСНДЖР: ",
            findTitleForValue(
                sendToMessengerTitle,
                sendToMessengerValue,
                sendToMessengerInt.toString()
            )
        )

        // -- 7. WhatsApp по умолчанию ---
        statusMap.put(
            "WhatsApp по умолчанию: ",
            PrefHelper.getInstance().defaultWhatsappPackage
        )

        // -- 8. Количество отправленных автоответов ---
        val intAfterType = PrefHelper.getInstance()
            .getIntOrNull(PrefHelper.Key.KEY_COUNT_AUTOREPLY_SEND) as Int?
        statusMap.put(
            "Кол-во отправленных АвтоОтветов: ",
            (if (intAfterType != null) intAfterType else 0).toString()
        )

        // -- 9. Предварительно открывать WA
        statusMap.put(
            "Предварит откр WA: ",
            if (PrefHelper.getInstance().getBooleanDefaultTrue(
                    PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT
                ))
                  "Да"
            else
                "Нет"
        )

        // -- 10. Статус WhatsApp/Busn
        try {
            // Both WhatsApp variants are checked by package id before any row is put, so an
            // unexpected exception from either check leaves both rows out.
            val pm = context.packageManager
            val isWA4Busn = isPackageInstalled("com.whatsapp.w4b", pm)
            val isWAus = isPackageInstalled("com.whatsapp", pm)
            statusMap.put("WhatsApp: ", if (isWAus) "Установлен" else "Не Установлен")
            statusMap.put("WhatsApp Busn: ", if (isWA4Busn) "Установлен" else "Не Установлен")
        } catch (_: Exception) {
        }

        // -- 15. Отправка контактам
        statusMap.put(
            "Отправка контактам:",
            if (PrefHelper.getInstance().isSmsSendContacts()) "ВКЛ" else "ВЫКЛ"
        )

        // --. 20 Загрузка журнала
        statusMap.put(
            "Загрузка журнала: ",
            PrefHelper.getInstance().journalLoadingDays.toString()
        )

        // -- 21 задержка перед чтением звонков
        statusMap.put(
            "Задержка перед чтением звонков: ",
            PrefHelper.getInstance().delayCalls.toString()
        )

        val simSettings: MutableMap<String, String?> = LinkedHashMap()
        // Dual-SIM details need API 22 or higher; below that simSettings holds only the
        // possibility flag added after the block.
        val twoSimSettingPossible = sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1


        if (twoSimSettingPossible) {
            // The SIM choices for sending and for incoming calls are stored as read, without
            // translation into titles.
            val activeSubscriptionInformation = PrefHelper.getInstance().simToSend
            val activeSubscriptionIncomeCalls = PrefHelper.getInstance().simToGetCalls
            simSettings.put(
                "Сим для отправки смс",
                activeSubscriptionInformation
            )
            simSettings.put("Сим для звонков", activeSubscriptionIncomeCalls)
            simSettings.put(
                "Куда пришло оттуда ушло: ",
                if (PrefHelper.getInstance().isCallSendSim()) "ВКЛ" else "ВЫКЛ"
            )
            // Only the value 1 counts as enabled; null or any other number shows ВЫКЛ.
            val newMethodSetSimId = PrefHelper.getInstance().newMethodSetSimId
            simSettings.put(
                "Новый метод установки сим карт: ",
                if ((newMethodSetSimId != null && newMethodSetSimId == 1)) "ВКЛ" else "ВЫКЛ"
            )
            simSettings.put(
                "Инверсия сим карт: ",
                if (PrefHelper.getInstance().isInverseIcon()) "ВКЛ" else "ВЫКЛ"
            )
            simSettings.put(
                "Разница в SimId: ",
                PrefHelper.getInstance().simIdLengthDiff
            )
            simSettings.put("Имя Сим: ", PrefHelper.getInstance().simNames)
            simSettings.put(
                "Треб сопоставить SIM_ID: ",
                if (PrefHelper.getInstance().isSaveSimSettingsNeeded) "Да" else "Нет"
            )
            simSettings.put(
                "Первоначальная загрузка SIM_ID с журнала: ",
                if (PrefHelper.getInstance().isSetSimIdFromJournal()) "Прошла" else "Не прошла"
            )
            // A true result from isSimCountNotEqual maps to Не равно and false to Равно.
            simSettings.put(
                "Кол-сим физ. SIM_ID и в журнале: ",
                if (PrefHelper.getInstance().isSimCountNotEqual()) "Не равно" else "Равно"
            )
        }

        // Written at every API level and after the details, so on API 22 and up it is the last row
        // of the section.
        simSettings.put(
            "Two Sim Setting Possible",
            twoSimSettingPossible.toString()
        )

        // --- Секция "Channel Status" ---
        val channelStatusMap: MutableMap<String, String?> = LinkedHashMap()
        // The Name row is put first so this section is never empty, even below API 26 where no
        // channel rows are added.
        channelStatusMap.put("Name", "Channel Status")
        // Notification channels exist from API 26; the three channel ids are read from string
        // resources, and a channel the system does not know under that id is reported as missing.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            val CHANNEL_SMS = context.getString(R.string.prefs_notifyChannel_id_sms)
            val CHANNEL_Messenger = context.getString(R.string.prefs_notifyChannel_id_messenger)
            val CHANNEL_Other = context.getString(R.string.prefs_notifyChannel_id_othernotification)

            val mNotificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_SMS)
            val isSmsChannel = (notificationChannel != null)
            // A missing channel gives false for its presence row and -5 in place of an importance,
            // so each of the three channels always yields two rows on API 26 and up.
            val importSms = if ((notificationChannel == null)) -5 else notificationChannel.importance

            val notificationChannelMsgr = mNotificationManager.getNotificationChannel(CHANNEL_Messenger)
            val isChannelMsgr = (notificationChannelMsgr != null)
            val importMsgr = if ((notificationChannelMsgr == null)) -5 else notificationChannelMsgr.importance

            val notificationChannelOth = mNotificationManager.getNotificationChannel(CHANNEL_Other)
            val isChannelOth = (notificationChannelOth != null)
            val importOth = if ((notificationChannelOth == null)) -5 else notificationChannelOth.importance

            channelStatusMap.put("Канал SMS", isSmsChannel.toString())
            channelStatusMap.put("Важность SMS", importSms.toString())

            channelStatusMap.put("Канал MSNGR", isChannelMsgr.toString())
            channelStatusMap.put("Важность MSG", importMsgr.toString())

            channelStatusMap.put("Канал прочее", isChannelOth.toString())
            channelStatusMap.put("Важность Other", importOth.toString())
        }
        // areNotificationsEnabled reflects the app-wide notification switch; if the call throws,
        // the error is logged and the Уведомления row is left out.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            var isNotificationEnabled = false
            try {
                val notificationManager = NotificationManagerCompat.from(context)
                isNotificationEnabled = notificationManager.areNotificationsEnabled()
                channelStatusMap.put(
                    "Уведомления = ",
                    if (isNotificationEnabled) "ВКЛ" else "ВЫКЛ"
                )
            } catch (ex: Exception) {
                AppLogger.CrashReporter.logError(
                    "StatusPermissionAndOther_getNotifyEnabled", ex
                )
            }
        }
        // As with channels, the Name row is always present, while every permission and power row
        // needs API 23.
        val sbPermission: MutableMap<String, String?> = LinkedHashMap()
        sbPermission.put("Name", "СТАТУСЫ РАЗРЕШЕНИЙ")
        if (sdkVersion >= Build.VERSION_CODES.M) {
            val hasContactsPermission =
                (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS
                )
                        == PackageManager.PERMISSION_GRANTED)
            val hasPhonePermission =
                (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                )
                        == PackageManager.PERMISSION_GRANTED)
            val permSmsSend =
                (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED)
            val permWriteExternal =
                (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                        == PackageManager.PERMISSION_GRANTED)
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


            // Policy access and the battery optimisation check are API 23 calls, which is why they
            // sit inside the same version guard as the permission checks.
            val notificationPermGranted: Boolean =
                mNotificationManager.isNotificationPolicyAccessGranted()

            val packageName: String = context.getPackageName()
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoringBatteryOptimisations = pm.isIgnoringBatteryOptimizations(packageName)
            // isPowerSaveMode tells whether the device is currently in battery saver, not whether
            // this app is exempt; ВКЛ on the Игнор PowerSave row means saver is on.
            val isPowerSave = pm.isPowerSaveMode()

            sbPermission.put(
                "Доступ к контактам  : ",
                if (hasContactsPermission) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put(
                "Доступ к Телефону   : ",
                if (hasPhonePermission) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put(
                "Доступ к SMS        : ",
                if (permSmsSend) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put(
                "Доступ к ЗАПИСЬ ФАЙЛ: ",
                if (permWriteExternal) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put(
                "Уведомления в Не беспокоить: ",
                if (notificationPermGranted) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put(
                "Игнор батареи",
                if (isIgnoringBatteryOptimisations) "ВКЛ" else "ВЫКЛ"
            )
            sbPermission.put("Игнор PowerSave", if (isPowerSave) "ВКЛ" else "ВЫКЛ")
        }

        // --- Секция "Notify Listener" ---
        val notifyListenerStatusMap: MutableMap<String, String?> = LinkedHashMap()
        // These three service flags and the API 18 check are read here but written to statusMap;
        // notifyListenerStatusMap receives only the possibility flag further down.
        val serviceEnabled =
            PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)
        val integration = PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)
        val integrationFromJournal = PrefHelper.getInstance()
            .getServiceFlag(
                PrefHelper.Key.KEY_INTEGRA_FAST_SEND
            )
        // notifyStatusPossible also gates the three notification-listener checks in the
        // integration section.
        val notifyStatusPossible = sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2
        statusMap.put("Статус Приложения: ", if (serviceEnabled) "ВКЛ" else "ВЫКЛ")
        // The package name lookup has its own try, so a failure is logged with LOG_PREFIX without
        // skipping the rows that follow.
        try {
            val namePack = context.packageName
            statusMap.put("Имя пакета : ", namePack)
        } catch (e: Exception) {
            AppLogger.CrashReporter.logError(
                LOG_PREFIX, e
            )
        }

        // Only the string 1 selects WhatsApp; any other stored value, including an empty or
        // missing one, is shown as Viber.
        statusMap.put(
            "Мессенджер по умолчанию: ",
            if (PrefHelper.getInstance().defMessenger == "1") "WhatsApp" else "Viber"
        )
        statusMap.put("Интеграция: ", if (integration) "ВКЛ" else "ВЫКЛ")
        statusMap.put(
            "Интеграция момент отправка: ",
            if (integrationFromJournal) "ВКЛ" else "ВЫКЛ"
        )
        // Swipes count as on only when the stored string is exactly 1.
        statusMap.put(
            "Свайпы: ",
            if (PrefHelper.getInstance().swipeEnabled == "1") "ВКЛ" else "ВЫКЛ"
        )

        statusMap.put(
            "Лицензия: ",
            if (PrefHelper.getInstance()
                    .getServiceFlag(PrefHelper.Key.KEY_LICENSE_ACCEPTED)
            ) "Принято" else "НЕ Принято"
        )
        // Counting file patterns can fail without affecting the other rows; the failure is logged
        // under LOG_TAG and this row is omitted.
        try {
            statusMap.put(
                "Кол-во шаблонов с файлами: ",
                PatternUtil.Companion.getInstance().countFilePatterns().toString()
            )
        } catch (e: Exception) {
            AppLogger.CrashReporter.logError(
                Companion.LOG_TAG, e
            )
        }

        // --- Секция "WorkManager" ---
        val workManagerMap: MutableMap<String, String?> = LinkedHashMap()

        // A single try wraps every counter, so an exception from one read stops the remaining rows
        // while earlier ones stay; an unset counter appears as the text null because toString is
        // called on a nullable Int.
        try {
            workManagerMap.put(
                "Включен ли планировщик",
                if (PrefHelper.getInstance().isPlanner15Enabled()) "ВКЛ" else "ВЫКЛ"
            )
            workManagerMap.put(
                "Кол-во запусков главного 15мин ",
                PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN).toString()
            )
            workManagerMap.put(
                "Кол-во отправок главного 15мин ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_MAIN_SEND
                ).toString()
            )
            workManagerMap.put(
                "Кол-во запусков подтвержденного ",
                PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_COUNT_WORKMAN_CONFIRM).toString()
            )
            workManagerMap.put(
                "Кол-во отправок подтвержденного ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_CONFIRM_SEND
                ).toString()
            )
            workManagerMap.put(
                "Кол-во запусков выбранного шаблона для всех ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_SELECT_PATTERN
                ).toString()
            )
            workManagerMap.put(
                "Кол-во отправок выбранного шаблона для всех ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_SELECT_PATTERN_SEND
                ).toString()
            )
            workManagerMap.put(
                "Кол-во запусков Интеграции ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL
                ).toString()
            )
            workManagerMap.put(
                "Кол-во отправок с интеграции ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_ONE_SIGNAL_SEND
                ).toString()
            )
            workManagerMap.put(
                "Кол-во запусков повторных отправок ",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_RETRY_ERRORSMS
                ).toString()
            )
            workManagerMap.put(
                "Кол-во отправок с повторных отправок",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_RETRY_ERRORSMS_SEND
                ).toString()
            )
            workManagerMap.put(
                "Кол-во отмен ",
                PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_COUNT_WORKMAN_CANCEL).toString()
            )
            workManagerMap.put(
                "Кол-во отправок от Амо Мессенджер",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_SEND_AMO_CHAT
                ).toString()
            )
            workManagerMap.put(
                "Кол-во запусков WorkManager SendMessenger",
                PrefHelper.getInstance().getIntOrNull(
                    PrefHelper.Key.KEY_COUNT_WORKMAN_SEND_AMO_CHAT
                ).toString()
            )
        } catch (_: Exception) {
        }

        // --- Секция "WorkManager STATUS" ---
        val workManagerStatusMap: MutableMap<String, String?> = LinkedHashMap()
        try {
            // Missing state strings become the literal text null through the elvis fallback,
            // matching how unset counters look in the previous section.
            workManagerStatusMap.put(
                "Кол-во отмен ОТМЕНЕНО",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_CANCELLED
                ) ?: "null"
            )
            workManagerStatusMap.put(
                "Кол-во отмен ЗАПЛАНИРОВАНО",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_ENQUEUED
                ) ?: "null"
            )
            workManagerStatusMap.put(
                "Кол-во отмен ВЫПОЛНЯЕТСЯ",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_RUNNING
                ) ?: "null"
            )
            workManagerStatusMap.put(
                "Кол-во отмен ОШИБКА",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_FAILED
                ) ?: "null"
            )
            workManagerStatusMap.put(
                "Кол-во отмен УДАЧНО",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_SUCCEEDED
                ) ?: "null"
            )
            workManagerStatusMap.put(
                "Кол-во статус БЛОК",
                PrefHelper.getInstance().getString2(
                    PrefHelper.Key.KEY_WORKMAN_STATE_BLOCKED
                ) ?: "null"
            )
        } catch (e: java.lang.Exception) {
        }

        // This is the only row ever put into the Notify Listener section.
        notifyListenerStatusMap.put("Notify Listener Service Possible", notifyStatusPossible.toString())


        // --- Секция "Count Whtsp send" ---
        val countWtsSend: MutableMap<String, String?> = LinkedHashMap()
        // Same rules as the WorkManager counters: one shared try, and an unset counter prints as
        // null.
        try {
            countWtsSend.put(
                "С Журнала : ",
                PrefHelper.getInstance().getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_CALL)
                    .toString()
            )
            countWtsSend.put(
                "С Файлом  : ", PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FILE).toString()
            )
            countWtsSend.put(
                "С Амо     : ", PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_AMO).toString()
            )

            // The Viber counter is read into its own variable but formatted the same way as the
            // WhatsApp counters.
            val countW =
                PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_VIBR_COUNT_SEND)
            countWtsSend.put("С Вибер   : ", countW.toString())


            countWtsSend.put(
                "С ВацВиб Вац     : ", PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FAST).toString()
            )
            countWtsSend.put(
                "С ВацВиб Вац Биз : ", PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FAST_BUSNESS).toString()
            )
            countWtsSend.put(
                "С ВацВиб Вибер   : ", PrefHelper.getInstance()
                    .getIntOrNull(PrefHelper.Key.KEY_WHATS_COUNT_SEND_FAST_VIBER).toString()
            )

        } catch (_: Exception) {
        }

        // --- Секция "Интеграция Амо" ---
        val serviceAmo: MutableMap<String, String?> = LinkedHashMap()
        // One try covers the whole integration section; any exception ends it early and leaves
        // only the rows already put.
        try {
            val isNotifySupporter = notifyStatusPossible

            // Below API 18 the three listener checks are never called and count as false, so their
            // rows show Нет, Не норм and Не понятно.
            val isEnabledAlt = if (isNotifySupporter) {
                NotifyListenerUtils(context).isNotificationListenerEnabled()
            } else {
                false
            }
            val isEnabledMain = if (isNotifySupporter) {
                NotifyListenerUtils(context).isComponentEnabled()
            } else {
                false
            }
            val isServiceEnabled = if (isNotifySupporter) {
                // A true result is shown as Запущен; false shows Не понятно rather than a definite
                // stopped state.
                NotifyListenerUtils(context).ensureListenerRunning()
            } else {
                false
            }

            // The accessibility service check runs at every API level, independent of the API 18
            // gate used for the listener checks.
            val isServiceRunning = ServiceRunningChecker().isServiceRunning(
                context,
                WhatsappAccessibilityService::class.java
            )
            val whatsappReadType = PrefHelper.getInstance().nindaiWhtpRead
            // Chat availability comes from SendLimitChecker.hasActiveSubscription and is reported
            // apart from the stored on/off flag read next.
            val chatAMOState = SendLimitChecker.hasActiveSubscription()
            val fieldChat =
                PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_CHAT_AMO_STATE)
            val pushSend = PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN)
            val pushFromContactFile = PrefHelper.getInstance()
                .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT_FILE)
            val pushFromContacts = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_CONTACT)
            val pushFromGroups = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_SERV_NOTIFYLISTEN_GROUP)
            val fieldSmartModeIntegr = PrefHelper.getInstance().getBooleanDefaultTrue(
                PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS_INTEGRATION
            )

            serviceAmo.put("Включен ли чат      :", if (fieldChat) "Вкл" else "Откл")
            serviceAmo.put("Доступен ли чат     :", if (chatAMOState) "Да" else "Нет")
            // Read type 0, 1 and 2 map to Оба, Обычный and Бизнес; any other number gives an empty
            // string rather than an error.
            serviceAmo.put(
                "Какой васап  читать :",
                when (whatsappReadType) {
                    0 -> "Оба"
                    1 -> "Обычный"
                    2 -> "Бизнес"
                    else -> ""
                }
            )
            serviceAmo.put("Чтение уведомлений  :", if (isEnabledAlt) "Да" else "Нет")
            serviceAmo.put("Компонент уведомлнй :", if (isEnabledMain) "Норм" else "Не норм")
            serviceAmo.put("Сервис уведомлений  :", if (isServiceEnabled) "Запущен" else "Не понятно")
            serviceAmo.put("Спец Возможность    :", if (isServiceRunning) "Да" else "Нет")
            serviceAmo.put(
                "Пуши отправлять     :",
                if (pushSend) "Да" else "Нет"
            )
            serviceAmo.put(
                "Пуши от контакт файл:",
                if (pushFromContactFile) "Да" else "Нет"
            )
            serviceAmo.put(
                "Пуши от контактов   :",
                if (pushFromContacts) "Да" else "Нет"
            )
            serviceAmo.put(
                "Пуши от групп       :",
                if (pushFromGroups) "Да" else "Нет"
            )
            serviceAmo.put("Умный режим в интегр:", if (fieldSmartModeIntegr) "ВКЛ" else "ОТКЛ")

            serviceAmo.put(
                "Время добавления в контакт :",
                PrefHelper.getInstance().secWaitAfterSendFile
            )
            serviceAmo.put(
                "Автомат ВЦ По журналу/звонок :",
                if (PrefHelper.getInstance().isAutoTicSendMessenger()) "Да" else "Нет"
            )
            // Both report flags are read before either row is put, so a failure in the second read
            // leaves both rows out.
            val bReportApiURL = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_APIURL)
            val bReportSmsSended = PrefHelper.getInstance()
                .getBoolean(PrefHelper.Key.KEY_INTEGRATION_SEND_REPORT_SMSSENDDED)
            serviceAmo.put(
                "Отправлять по API ССылка в АМО:",
                if (bReportApiURL) "Да" else "Нет"
            )
            serviceAmo.put(
                "Отправлять после звонка в АМО:",
                if (bReportSmsSended) "Да" else "Нет"
            )

            // KEY_INTEGRATION_IGNORE_PREFIX_SMS
            serviceAmo.put(
                "Отправлять СМС только по своей стране:",
                if (PrefHelper.getInstance()
                        .getBooleanDefaultTrue(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_SMS)
                ) "Да" else "Нет"
            )

            serviceAmo.put(
                "Отправлять MSNGR только по своей стране:",
                if (PrefHelper.getInstance()
                        .getBoolean(PrefHelper.Key.KEY_INTEGRATION_IGNORE_PREFIX_MESSENGER)
                ) "Да" else "Нет"
            )
        } catch (_: Exception) {
        }

        // --- Секция "Настройки мессенджеров" ---
        val messengerSettings: MutableMap<String, String?> = LinkedHashMap()
        // Messenger settings use their own try, so a failure here does not affect the chat bot
        // section or the app listing after it.
        try {
            val autoMsngrTic =
                PrefHelper.getInstance().isAutoTicSendMessenger()
            val isSaveMsgMessenger =
                PrefHelper.getInstance().isSaveMsgMessenger()
            val isFirstWA =
                PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_FIRST_SENDMSNGR_IF_NOT_SEND_SMS)
            val isPreloadIfAp =
                PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTO_PRELOAD_CHAT)
            messengerSettings.put("Автоматическая отправка   :", if (autoMsngrTic) "Вкл" else "Откл")
            messengerSettings.put("Сохранять отпр сообщения  :", if (isSaveMsgMessenger) "Да" else "Нет")
            messengerSettings.put("Отправить СМС если нет WA :", if (isFirstWA) "Да" else "Нет")
            messengerSettings.put("Предварительно открыть    :", if (isPreloadIfAp) "Да" else "Нет")
        } catch (_: Exception) {
        }

        // --- СТАТУС ЧАТ БОТА ---
        val chatBotSetting: MutableMap<String, String?> = LinkedHashMap()
        // The inner try guards only the chat bot rows; the outer one covers the installed-app
        // listing, so a failure among the chat bot settings still lets the app list be built, and
        // a failure in the listing is logged with LOG_PREFIX.
        try {
            try {
                val stateMain = PrefHelper.getInstance()
                    .getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_MAIN_STATE)
                val stateReply = PrefHelper.getInstance()
                    .getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_NOTIFICATION)
                val separateTextAndFile = PrefHelper.getInstance()
                    .getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_SEPARATE_FILE)
                val sRd = PrefHelper.getInstance().autoReplyWaListen
                val isRdc = PrefHelper.getInstance()
                    .getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS)
                val tic = PrefHelper.getInstance().timePauseSpam.toString()
                val sendGroup =
                    PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_AUTOREPLY_SEND_GROUP)
                val exc =
                    PrefHelper.getInstance().getString2(PrefHelper.Key.KEY_AUTOREPLY_TEXT_IGNORE) ?: ""
                // Same counter as in the receiver section, again with null shown as 0.
                val cnt =
                    PrefHelper.getInstance()
                        .getIntOrNull(PrefHelper.Key.KEY_COUNT_AUTOREPLY_SEND) ?: 0

                chatBotSetting.put("Чат - Бот              :", if (stateMain) "Вкл" else "Откл")
                chatBotSetting.put(
                    "Уведомления            :",
                    if (stateReply) "Да" else "Нет"
                )
                chatBotSetting.put(
                    "Текст и Файл РАЗДЕЛЬНО :",
                    if (separateTextAndFile) "Да" else "Нет"
                )
                chatBotSetting.put("Какой WA читать        :", sRd)
                chatBotSetting.put(
                    "Отправлять контактам   :",
                    if (isRdc) "Да" else "Нет"
                )
                // The spam pause is shown with a seconds suffix, so a stored 30 becomes 30 секунд.
                chatBotSetting.put("Защита от спама        :", "$tic секунд")
                chatBotSetting.put(
                    "Отправлять ГРУППАМ     :",
                    if (sendGroup) "Да" else "Нет"
                )
                chatBotSetting.put("Исключения             :", exc)
                chatBotSetting.put("Кол-во отправленных АвтоОтветов: ", cnt.toString())
            } catch (_: Exception) {
            }
            // Names and package names are collected into two parallel strings in the same order,
            // so the n-th line of one matches the n-th line of the other; every entry is prefixed
            // with a newline, so two apps A and B give a string that begins with an empty line
            // followed by A and B, and no apps leaves both values empty.
            var appName = ""
            var packName = ""
            for (info in this.userApps) {
                appName = appName + "\n" + info.getAppName()
                packName = packName + "\n" + info.getPackageName()
            }
            // These rows go into statusMap, not chatBotSetting, and end up as the last rows of the
            // receiver section.
            statusMap.put("APP_NAME      : ", appName)
            statusMap.put("APP_PACK_NAME : ", packName)
        } catch (e: Exception) {
            AppLogger.CrashReporter.logError(LOG_PREFIX, e)
        }
        // The support section repeats the caller label under CallFrom, like the receiver section.
        val supprt: MutableMap<String, String?> = LinkedHashMap()
        supprt.put("CallFrom", sFrom)

        // --- 10. статус доступа --
        try {
            val isValidBProfile =
                PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_B_VALID_SETTING)
            var isGreenStatus = "НЕ ДОСТУПНЫ"
            // Тест настроек shows Доступны only when the stored flag is true; otherwise it keeps
            // НЕ ДОСТУПНЫ.
            if (isValidBProfile) {
                isGreenStatus = "Доступны"
            }
            supprt.put("Тест настроек", isGreenStatus)
            val keyGreen =
                PrefHelper.getInstance()
                    .getString2(PrefHelper.Key.KEY_SUPER_USER_REQ_SUPPORT_STATUS)
            var status = "НЕ ИЗВЕСТНО"
            // A missing support status string leaves the default НЕ ИЗВЕСТНО in place.
            if (keyGreen != null) {
                status = keyGreen
            }
            supprt.put("Тест статус периода", status)

            val lWhenActivated = PrefHelper.getInstance().superUserActivatedTime
            // An activation time of 0 means none is stored, and the row is skipped; otherwise the
            // milliseconds value is formatted by Joda in the default time zone, and a formatting
            // failure leaves the text Ошибка.
            if (lWhenActivated != 0L) {
                var fulDtTime = "Ошибка"

                try {
                    val cDtS = DateTimeFormat.forPattern("HH:mm:ss - dd.MM.yy")
                    fulDtTime = cDtS.print(lWhenActivated)
                } catch (eD: Exception) {
                }
                supprt.put("Тест время активации", fulDtTime)
            }

            val req = PrefHelper.getInstance()
                .getString2(PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL_LOG)
            supprt.put("Лог Запроса", if (req != null) req else "NULL")
            val reqStatus = PrefHelper.getInstance()
                .getString2(PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL)
            // If the section later throws, the catch writes this same key again; in a
            // LinkedHashMap that replaces the value but keeps its original position.
            supprt.put("Статус Запроса", if (reqStatus != null) reqStatus else "ERROR_NULL")

            var app: String? = ""

            // The default dialer lookup needs API 23; the returned package name is stored as is,
            // since the row values are nullable, and older levels get НЕ доступна.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                app = telecom.getDefaultDialerPackage()
                supprt.put("Звонилка : ", app)
            } else {
                supprt.put("Звонилка : ", "НЕ доступна")
            }

            var configSubscription = ConfigUtil.instance.getConfig()
            // A missing config is replaced by a new SubscriptionInfo2, so the license rows are
            // still produced from that object instead of the section failing.
            if (configSubscription == null) configSubscription = SubscriptionInfo2()


            val licenseDescription = configSubscription.getLicenseDescription(context)
            // The first element of the pair fills the purchase date row and the second the end
            // date row.
            val purchases: Pair<String, String> = configSubscription.getPurchaseDates()
            val licenseSummary = configSubscription.getLicenseSummary(context)

            val subscriptionDate1 = purchases.first
            val subscriptionDate2 = purchases.second

            supprt.put("Период", licenseDescription.first)
            supprt.put("Период инфо", licenseDescription.second)
            supprt.put("Период код", licenseSummary)
            supprt.put("ПДата покупки", subscriptionDate1)
            supprt.put("ПДата конца", subscriptionDate2)
            supprt.put(
                "saved_DevID", PrefHelper.getInstance().getDeviceId()
            )
            // The saved device id and the one obtained now from DeviceIdManager are shown side by
            // side; a null from the latter becomes Error_2.
            val devId3 = DeviceIdManager(
                context,
                null
            ).fGetDeviceIdORAndroidId()
            supprt.put("hard_DevID", if (devId3 != null) devId3 else "Error_2")
        } catch (e: Exception) {
            // On any failure only the request status is rewritten; rows put before the exception
            // remain and later ones are lost.
            val reqRes = PrefHelper.getInstance()
                .getString2(PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL)
            supprt.put("Статус Запроса", if (reqRes != null) reqRes else "ERROR_NULL")
        }

        // Сборка основной мапы:
        map.put("Receiver Stat etc", statusMap)
        // Sections are inserted in this fixed order, which the LinkedHashMap keeps when iterated,
        // so the default-state section built first appears in the middle and the tutorial request
        // section comes last.
        map.put("Channel Status", channelStatusMap)
        map.put("Permission Status", sbPermission)
        map.put("Notify Listener", notifyListenerStatusMap)
        map.put("Sim Settings", simSettings)
        map.put("WorkManager", workManagerMap)
        map.put("WorkManager STATUS", workManagerStatusMap)
        map.put("Count Whtsp send", countWtsSend)
        map.put("Интеграция Амо", serviceAmo)
        map.put("Статусы ПО-УМОЛЧАНИЮ", defaultStateMap)
        map.put("Настройки Мессенджеров", messengerSettings)
        map.put("Настройки ЧАТ-БОТА", chatBotSetting)
        map.put("0Запрос Туториала", supprt)

        // Распечатаем ВСЁ
        println("----JS Values: " + map.values)
        map.toString()

        // The caller receives the mutable LinkedHashMap typed as a read-only Map, with sections
        // and rows in insertion order.
        return map
    }


    // Индекс заголовка — число несовпавших значений до найденного; без совпадения берётся само число
    fun findTitleForValue(strArraTitle: Array<String>, strArraValue: Array<String>, iType: String): String {
        return try {
            // The value is parsed as an integer first, so a non-numeric value fails at once and is
            // returned unchanged, even if it appears in the values array.
            var index = iType.toInt()
            var i = 0
            val valuesSize = strArraValue.size
            // i counts the non-matching entries seen so far; at a match it equals the match
            // position when no earlier entry matched, and with duplicates the last match wins.
            // Example: values 0, 2, 5 and target 2 give index 1, while target 7 with no match
            // keeps index 7.
            for (position in 0 until valuesSize) {
                if (strArraValue[position] == iType) {
                    index = i
                } else {
                    i++
                }
            }
            // An index past the end of the titles array throws, and the catch then returns the raw
            // value; target 7 with three titles therefore returns 7.
            strArraTitle[index]
        } catch (e: Exception) {
            // Failures are logged under a fixed tag, and the original string is shown instead of a
            // title.
            AppLogger.CrashReporter.logError(
                "StatusPermissionAndOtherStatuslar_getTitle", e
            )
            iType
        }
    }

    companion object {
        /**
         * LOG_PREFIX tags the package-name and installed-app failures in buildStatusMap; LOG_TAG
         * tags the file pattern count failure.
         */
        private val LOG_PREFIX = "----- StatusPermissionAndOther ----- "
        private val LOG_TAG = "StatusPermissionAndOtherStatuslar"
    }
}
