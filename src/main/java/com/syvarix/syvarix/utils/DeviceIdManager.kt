/*
 * Settles which identifier the app stores under the DEVICE_ID preference. It chooses among three
 * sources: the platform ID read from the phone, a device_id tag held by OneSignal, and the value
 * already saved. It reports progress through the optional callback. On API levels above 28, or
 * when the phone yields no ID, syncDeviceId first asks OneSignal for its tags asynchronously; the
 * tag handler marks the request finished and calls syncDeviceId again with the tag value, and that
 * second pass makes the choice and writes it. The two listener flags carry this state between the
 * calls, so each instance requests tags at most once.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import android.os.Build
import android.provider.Settings.Secure
import android.telephony.TelephonyManager
import com.onesignal.OneSignal
import com.syvarix.syvarix.model.local.PrefHelper
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Device ID Manager
 */
class DeviceIdManager(private val context: Context, private val callback: ConnectionCallbacks?) {
    private val logger = AppLog.logger
    /**
     * Used only as the source label when a failed phone ID read is sent to ErrorReporter.
     */
    private val tag = "DeviceIdUtilsSetGet"
    /**
     * Set to true just before the tag request and never cleared here, so every later pass goes to
     * the waiting or deciding branch instead of requesting again.
     */
    private var listenerStarted = false
    /**
     * Set through setListenerFinished from the tag handler; while listenerStarted is true and this
     * is still false, a pass only calls onConnected and saves nothing.
     */
    private var listenerFinished = false

    /**
     * Проверка, было ли уже сохранено значение DeviceId в SharedPref
     */
    fun isDeviceIdSaved(): Boolean {
        // Null and empty are both treated as not saved.
        val sDeviceId: String? = PrefHelper.instance.getString2(PrefHelper.Key.DEVICE_ID)
        if (sDeviceId.isNullOrEmpty()) {
            logger.info(LogTag.vnclTest, " - Device_ID не установлен  - ")
            return false
        }
        // Only the saved case notifies the callback, so checking this method also fires
        // onStateChanged(true) whenever an ID already exists.
        callback?.onStateChanged(true)
        logger.info(LogTag.vnclTest, " - Device_ID уже сохранен  - ")
        return true
    }

    /**
     * Получение DeviceId или AndroidId ***
     */
    val deviceId3 get() = fGetDeviceIdORAndroidId()

    /**
     * Above API level 28 it reads Settings.Secure ANDROID_ID, otherwise TelephonyManager's device
     * ID. A null result becomes the empty string and any exception yields the literal
     * ErrorGetDeviceID, so callers never get null. It reads the platform on every call (deviceId3
     * delegates here) and stores nothing.
     */
    fun fGetDeviceIdORAndroidId(): String {
        var sMobileOperationSystemId = ""
        logger.info(LogTag.vnclTest, " = = = = = = = = = = = = = = = = = = = = = = = = ")
        logger.info(LogTag.vnclTest, " = fGetDeviceIdORAndroidId = ")
        try {
            if (Build.VERSION.SDK_INT > 28) {
                sMobileOperationSystemId =
                    Secure.getString(context.contentResolver, Secure.ANDROID_ID)?: ""
            } else {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                sMobileOperationSystemId = tm.getDeviceId()?: ""
            }
        } catch (e: Exception) {
            logger.error("PrefHelper", " - Ошибка получения DeviceId, будет сгенерирован свой Device_ID - ")
            sMobileOperationSystemId = "ErrorGetDeviceID"
        }
        logger.info(
            LogTag.vnclTest,
            " = fGetDeviceIdORAndroidId - sDeviceFromPhone = $sMobileOperationSystemId = "
        )
        logger.info(LogTag.vnclTest, " = = = = = = = = = = = = = = = = = = = = = = = = ")
        return sMobileOperationSystemId
    }

    // Получение из OneSignal поля device_id, если такого нет, проверяем значение в Preferences
    // и устанавливаем deviceId из телефона или его генерим
    fun syncDeviceId(sDeviceFromOneSignal: String?) {
        // The same API check as in fGetDeviceIdORAndroidId picks the phone ID source, but failures
        // here leave the value null instead of substituting a marker string.
        val sdk = Build.VERSION.SDK_INT
        logger.info(
            LogTag.vnclTest,
            "\n - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - "
        )
        logger.info(
            LogTag.vnclTest,
            " - старт получения и установки device_id  - sDeviceFromOneSignal = $sDeviceFromOneSignal "
        )
        var sDevice_1: String
        // The stored value is read once at the start of each pass and is used only by the deciding
        // branch further down.
        val sDeviceFromPref = PrefHelper.instance.getString2(PrefHelper.Key.DEVICE_ID)
        // Stays null when the read throws; every check below treats null the same as an empty ID.
        var sDeviceFromPhone: String? = null
        try {
            if (sdk > 28)
                sDeviceFromPhone = Secure.getString(context.contentResolver, Secure.ANDROID_ID)?: ""
            else
                sDeviceFromPhone = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId?: ""


            logger.info(LogTag.vnclTest, " - получаем sDeviceFromPhone = $sDeviceFromPhone  - ")
        } catch (e: Exception) {
            logger.info(LogTag.vnclTest, " - Ошибка получения device_id с телефона, придется генерировать - \n" +e.message)
            logger.error("PrefHelper", " - Ошибка получения DeviceId, будет сгенерирован свой Device_ID - ")
            // The exception is also reported under this class's tag, then the method carries on
            // with no phone ID.
            ErrorReporter.reportException(tag, e)
        }

        // Для Android 9 и выше нужно проверить, есть ли в OneSignale, тег device_id
        // для более низких - только если с телефона id не получен
        val bCheckIdInOneSignal: Boolean = if (sdk > 28) {
            logger.info(
                "PrefHelper", " - Android больше 9, требуется проверить, есть ли в OneSignal теги - "
            )
            logger.info(
                LogTag.vnclTest,
                " - Android больше 9, требуется проверить, есть ли в OneSignal тег device_id - "
            )
            true
        } else {
            logger.info(
                LogTag.vnclTest,
                " - Android меньше или равен 9, требуется ли проверить, есть ли в OneSignal тег device_id = ${sDeviceFromPhone.isNullOrEmpty()}- "
            )
            sDeviceFromPhone.isNullOrEmpty()
        }

        // Example: on API 29 this is true even when ANDROID_ID is readable, while on API 28 a
        // non-empty phone ID skips OneSignal and is saved directly in the final else branch.
        if (bCheckIdInOneSignal) {
            // sDevice_1 starts empty on every pass through this branch; only the deciding branch
            // below assigns it a value.
            sDevice_1 = ""
            logger.info(
                LogTag.vnclTest,
                " - Работаем с OneSignal - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
            )
            if (!listenerStarted) {
                logger.info(
                    LogTag.vnclTest,
                    " - запускаем прослушку с OneSignal - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                )
                // Set before getTags so that a call arriving before the tags are delivered lands
                // in the waiting branch rather than issuing a second request.
                listenerStarted = true
                // onDisconnected marks the ID as pending; the matching completion signal is
                // onStateChanged(true) from the later deciding pass.
                callback?.onDisconnected()
                // OneSignal hands the tags to this handler later, so the current pass returns
                // without choosing or saving anything.
                OneSignal.getTags(object : OneSignal.GetTagsHandler {
                    override fun tagsAvailable(tags: JSONObject?) {
                        // Must run before the recursive call below, otherwise that call would land
                        // in the waiting branch and only call onConnected.
                        setListenerFinished(true)

                        logger.info("PrefHelper", " - Го doAsync 3 - ")
                        // org.json isNull is true both for an absent key and for a JSON null, so
                        // either case passes null on; a null tags object fails this test and takes
                        // the else branch, where the safe calls also yield null.
                        if (tags?.isNull("device_id") == true) {
                            logger.info(
                                "PrefHelper",
                                " - в тегах OneSignal нет девайса - OneSignal.getTags = $tags - "
                            )

                            logger.info(
                                LogTag.vnclTest,
                                " - OneSignal вернул теги - тегов нет - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                            )

                            // Passing null lets the next pass fall back to the preference or phone
                            // ID.
                            syncDeviceId(null)

                        } else {
                            val sDeviceIdFromOneSignal: String? = tags?.get("device_id") as String?

                            logger.info(
                                "PrefHelper",
                                " - в OneSignal обнаружен DeviceId - sDeviceIdFromOneSignal = $sDeviceIdFromOneSignal - OneSignal.getTags = $tags - "
                            )

                            logger.info(
                                LogTag.vnclTest,
                                " - OneSignal вернул теги - ОБНАРУЖЕН device_id = $sDeviceIdFromOneSignal - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                            )

                            // The tag value becomes sDeviceFromOneSignal of the next pass, where a
                            // non-empty value wins over both the preference and the phone ID.
                            syncDeviceId(sDeviceIdFromOneSignal)
                        }
                    }
                })
            } else {
                logger.info(
                    LogTag.vnclTest,
                    " - прослушка OneSignala на теги уже запущено - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                )
                // True on the pass made from the tag handler and on any later call to syncDeviceId
                // on this instance.
                if (listenerFinished) {
                    logger.info(
                        LogTag.vnclTest,
                        " - прослушка OneSignala завершилось - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                    )
                    logger.info(
                        "PrefHelper",
                        " - Какой то из ID пуст - sDeviceFromPref = $sDeviceFromPref - sDeviceFromPhone = $sDeviceFromPhone - "
                    )
                    // Priority order is OneSignal tag first, then the phone or preference ID, then
                    // a generated ID.
                    if (!sDeviceFromOneSignal.isNullOrEmpty()) {
                        sDevice_1 = sDeviceFromOneSignal
                        logger.info(
                            "PrefHelper",
                            " - Есть DeviceID с OneSignal - sDeviceFromOneSignal = $sDeviceFromOneSignal - "
                        )

                        logger.info(
                            LogTag.vnclTest,
                            " - В OneSignala нашелся device_id - sDevice_1 = $sDevice_1- sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                        )
                    } else {
                        logger.info(
                            LogTag.vnclTest,
                            " - В OneSignal device_id НЕ нашелся device_id - sDevice_1 = $sDevice_1- sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                        )

                        // The phone ID is adopted only when nothing is stored yet.
                        if (sDeviceFromPref.isNullOrEmpty() && !sDeviceFromPhone.isNullOrEmpty()) {
                            sDevice_1 = sDeviceFromPhone
                            logger.info(
                                LogTag.vnclTest,
                                " - установка 1 - sDevice_1 = $sDevice_1 - sDeviceFromPref = $sDeviceFromPref - sDeviceFromPhone = $sDeviceFromPhone -"
                            )

                        } else if (!sDeviceFromPref.isNullOrEmpty() && sDeviceFromPhone.isNullOrEmpty()) {
                            // A stored ID is kept when the phone yields none.
                            sDevice_1 = sDeviceFromPref.toString()
                            logger.info(
                                LogTag.vnclTest,
                                " - установка 2 - sDevice_1 = $sDevice_1 - sDeviceFromPref = $sDeviceFromPref - sDeviceFromPhone = $sDeviceFromPhone -"
                            )
                        } else if (sDeviceFromPref.isNullOrEmpty() && sDeviceFromPhone.isNullOrEmpty()) {
                            // Cleared here so the generation step below sees an empty sDevice_1.
                            sDevice_1 = ""
                            logger.info(
                                LogTag.vnclTest,
                                " - установка 3 - sDevice_1 = $sDevice_1 - sDeviceFromPref = $sDeviceFromPref - sDeviceFromPhone = $sDeviceFromPhone -"
                            )

                            logger.info(
                                "PrefHelper",
                                " - сохраненный DeviceId и актуальный - ПУСТЫЕ - "
                            )
                            logger.error(
                                LogTag.vnclTest,
                                " - сохраненный DeviceId и актуальный - ПУСТЫЕ - "
                            )

                            // sDevice_1 was just emptied and sDeviceFromOneSignal is empty inside
                            // this else branch, so the first case always applies; with
                            // DateTime.now().millis equal to 1234 the new ID is GEN1234.
                            sDevice_1 = if (sDevice_1.isEmpty() && sDeviceFromOneSignal.isNullOrEmpty()) {
                                // ID на телефоне нет, gen нет
                                "GEN${DateTime.now().millis}"
                            } else if (sDevice_1.isEmpty() && !sDeviceFromOneSignal.isNullOrEmpty()) {
                                logger.info(
                                    "PrefHelper",
                                    " - sDevice_1 пуст будет использован id с OneSignal - "
                                )
                                sDeviceFromOneSignal?: "GEN${DateTime.now().millis}"
                            } else {
                                logger.info("PrefHelper", " - ELSE генерим новый ID - ")
                                "GEN${DateTime.now().millis}"
                            }
                        } else {
                            // Reached when both the stored and the phone IDs are non-empty:
                            // sDevice_1 stays empty, so the check below writes nothing and the
                            // stored ID is left as it was.
                            logger.info(
                                LogTag.vnclTest,
                                " - установка ELSE -  sDevice_1 = $sDevice_1 - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                            )
                        }

                    }

                    // An empty result occurs only in the both-present case above, and it is never
                    // written, so a stored ID is not replaced by an empty string.
                    if (sDevice_1.isEmpty()) {
                        logger.info(
                            LogTag.vnclTest,
                            " - device_id ПУСТ - установка не возможна - sDevice_1 = $sDevice_1 - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                        )
                    } else {
                        // В преференсе всегда пишем тот ID, что есть
                        PrefHelper.instance.setStringValue(PrefHelper.Key.DEVICE_ID, sDevice_1)
                        logger.info(
                            LogTag.vnclTest,
                            " - Сохрянем device_id - sDevice_1 = $sDevice_1 - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                        )
                    }
                    // Called whether or not a value was written, telling the callback the ID is
                    // settled for this pass.
                    callback?.onStateChanged(true)
                } else {
                    logger.info("PrefHelper", " - OneSignal еще не загрузил теги - ")
                    logger.info(
                        LogTag.vnclTest,
                        " - OneSignal еще не загрузил теги - sDeviceFromPhone = $sDeviceFromPhone - sDeviceFromOneSignal = $sDeviceFromOneSignal  - sDeviceFromPref = $sDeviceFromPref -  здесь устанавливается sDevice_1 = $sDevice_1 - "
                    )
                    // Tags have been requested but not yet delivered: notifying onConnected is the
                    // only effect, and the tag handler will make the deciding call.
                    callback?.onConnected()
                }
            }
            // Logs the outcome of this pass; in the request and waiting branches sDevice_1 is
            // still empty here.
            logger.info(
                "PrefHelper",
                " - В итоге sDevice_1 = $sDevice_1 - sDeviceFromPref = $sDeviceFromPref - sDeviceFromPhone = $sDeviceFromPhone - "
            )
        } else {
            // Не нужно проверять OneSignal
            // Версия ниже - В итоге sDevice_1 = sDeviceFromPhone
            PrefHelper.instance.setStringValue(PrefHelper.Key.DEVICE_ID, sDeviceFromPhone)
            // Only reached at API 28 or below with a non-empty phone ID, so the value just written
            // is that ID and no listener state is touched.
            callback?.onStateChanged(true)
            logger.info(
                "PrefHelper",
                " - Версия андроида ниже - В итоге - sDevice_1 = sDeviceFromPhone = $sDeviceFromPhone - "
            )
            logger.info(
                LogTag.vnclTest,
                " - Версия андроиде позволяет не ждать чек OneSignal - сохраняем device_id = $sDeviceFromPhone- "
            )
        }
        // Closes the log block for this pass; with OneSignal involved a full sync spans two such
        // blocks.
        logger.info(
            LogTag.vnclTest,
            " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - "
        )
    }

    // Отмечает, что OneSignal вернул теги
    fun setListenerFinished(finished: Boolean) {
        // Called from the tag handler with true; the flag is read only once listenerStarted is
        // already true.
        listenerFinished = finished
    }
}
