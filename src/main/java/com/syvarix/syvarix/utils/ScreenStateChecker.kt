/*
 * Reads two device states, whether the screen is interactive (from PowerManager) and whether the
 * keyguard restricts input (from KeyguardManager), and maps their four combinations to a flag and
 * a Russian status text returned as a Pair. The three public status methods repeat the same check
 * and differ only in side effects and in when the flag is set. Each of them asks
 * getKeyguardMessage, the only place that reads the keyguard, and logs under the same tag. Only
 * wakeScreenIfLocked acts on the device, by launching an activity.
 */
package com.syvarix.syvarix.utils

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.start.SImpleActivity

object ScreenStateChecker {
    /**
     * The first slot is true whenever the keyguard is not active, whatever the screen state. The
     * text is empty only when the screen is on and unlocked, so callers can tell the two unlocked
     * cases apart by the text.
     */
    fun getScreenLockStatus(context: Context): Pair<Boolean, String> {
        // определяем, включен ли экран и заблокирован ли телефон
        var mess = ""
        var needToChangeSettings = false

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20 (KITKAT_WATCH), and older releases fall back to
        // isScreenOn, so the same boolean is read on every level.
        val isInter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
        AppLog.logger.info(
            "IntegrationFragment",
            " isInteractive = $isInter"
        )

        val message = getKeyguardMessage(context)

        // The four conditions cover every pairing of the two booleans, so exactly one branch runs.
        // For example, a dark screen with no keyguard message gives (true, the attempt-to-wake
        // text).
        when {
            isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран включен но телефон заблокирован"
            }
            !isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран отключен и телефон заблокирован"
            }
            !isInter && message.isNullOrEmpty() -> {
                mess = "Экран отключен но телефон не заблокирован, попытка включения экрана"
                needToChangeSettings = true
            }
            isInter && message.isNullOrEmpty() -> {
                mess = ""
                needToChangeSettings = true
            }
        }

        AppLog.logger.info("IntegrationFragment", " Состояние  = $mess")

        return Pair(needToChangeSettings, mess)

    }

    /**
     * Returns the localized unblock-phone string while the keyguard restricts input, and null
     * otherwise. Callers test the result with isNullOrEmpty and read a null result as unlocked.
     */
    fun getKeyguardMessage(context: Context): String? {
        val myKM = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        val message: String? = if (myKM.inKeyguardRestrictedInputMode()) {
            AppLog.logger.info(
                "IntegrationFragment",
                " SCREEN LOCKED "
            )
            context.resources.getString(R.string.unblock_phone)
        } else {
                AppLog.logger.info(
                    "IntegrationFragment",
                    " SCREEN NOT LOCKED "
                )
                null
            }
        return message
    }

    /**
     * Same check and result as getScreenLockStatus, except that in the screen-off, no-keyguard
     * case it also starts SImpleActivity before returning. In the other three cases nothing is
     * launched.
     */
    fun wakeScreenIfLocked(context: Context): Pair<Boolean, String> {
        // если экран выключен и телефон не заблокирован, включаем экран через активити

        var mess = ""
        var needToChangeSettings = false

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isInter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
        AppLog.logger.info(
            "IntegrationFragment",
            " isInteractive = $isInter"
        )

        val message = getKeyguardMessage(context)

        when {
            isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран включен но телефон заблокирован"
            }
            !isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран отключен и телефон заблокирован"
            }
            !isInter && message.isNullOrEmpty() -> {
                AppLog.logger.info("IntegrationFragment", " SCREEN START SIMPLE ACT ")
                val intent = Intent(context, SImpleActivity::class.java)
                // NEW_TASK is added for API levels up to 23 and from 28 on, and left out for 24
                // through 27. Starting an activity from a non-activity context needs this flag.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                mess = "Экран отключен но телефон не заблокирован, попытка включения экрана"
                needToChangeSettings = true
            }
            isInter && message.isNullOrEmpty() -> {
                mess = ""
                needToChangeSettings = true
            }
        }

        return Pair(needToChangeSettings, mess)
    }

    /**
     * Unlike the two methods above, the flag is true only when the screen is interactive and
     * unlocked. A dark, unlocked screen returns false with the attempt-to-wake text, and nothing
     * is launched.
     */
    fun getScreenStatusWithLog(context: Context): Pair<Boolean, String> {
        var mess = ""
        var needToChangeSettings = false

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isInter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            powerManager.isInteractive
        } else {
            powerManager.isScreenOn
        }
        AppLog.logger.info(
            "IntegrationFragment",
            " isInteractive = $isInter"
        )

        val message = getKeyguardMessage(context)

        when {
            isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран включен но телефон заблокирован"
            }
            !isInter && !(message.isNullOrEmpty()) -> {
                mess = "Экран отключен и телефон заблокирован"
            }
            !isInter && message.isNullOrEmpty() -> {
                mess = "Экран отключен но телефон не заблокирован, попытка включения экрана"
            }
            isInter && message.isNullOrEmpty() -> {
                AppLog.logger.info("IntegrationFragment", " - Экран включен - ")
                mess = ""
                needToChangeSettings = true
            }
        }
        return Pair(needToChangeSettings, mess)
    }

}
