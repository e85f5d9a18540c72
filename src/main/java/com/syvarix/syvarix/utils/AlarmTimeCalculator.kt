/*
 * Schedules alarms as epoch milliseconds. Each function reads its last scheduled time from
 * PrefHelper as a string and derives the next one from the current clock. nextIntegrationAlarmTime
 * keeps its own chain under KEY_LAST_TIME_ALARM_INTEGRATION. nextAlarmTime and nextAlarmTimeLong
 * share KEY_LAST_TIME_ALARM_B, so a call to either one moves the base the other reads. A stored
 * time that is still in the future is pushed further out, so calls that come in quick succession
 * are spaced apart rather than stacked on the same moment.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_LAST_TIME_ALARM_B
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_LAST_TIME_ALARM_INTEGRATION
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

// Each call computes the next alarm time and saves it as the new last alarm time.
object AlarmTimeCalculator {

    fun nextIntegrationAlarmTime(): Long {
        // A missing value falls back to 10000, which lies in the past, so the first call takes the
        // first branch. A stored string that is not a number makes toLong throw.
        val lastAlarmTime =
            (PrefHelper.instance.getString(KEY_LAST_TIME_ALARM_INTEGRATION) ?: "10000").toLong()
        val nextAlarmMillis = when {
            lastAlarmTime < DateTime.now().millis -> {
                val raznica = DateTime.now().millis - lastAlarmTime
                AppLog.logger.info("TestDateWork", "- time raznica = ${raznica}-")
                // Example: if the last alarm was 3000 ms ago, raznica is 3000 and the result is
                // now + 8000. If it was 60000 ms ago, the result is now + 5000.
                if (raznica < 10000L) {
                    DateTime.now().millis + 8000L
                } else {
                    DateTime.now().millis + 5000L
                }
            }
            else -> lastAlarmTime + 10_000L
        }

        // Saving before returning is what lets the next call use this time as its base.
        PrefHelper.instance.setStringValue(
            KEY_LAST_TIME_ALARM_INTEGRATION,
            nextAlarmMillis.toString()
        )
        AppLog.logger.info(
            "NewT2",
            "- fGetTimeBV2Intergra заплан на = ${
                DateTimeFormat.forPattern("HH:mm:ss").print(nextAlarmMillis)
            } -"
        )
        return nextAlarmMillis
    }

    fun nextAlarmTime(sendDelayMs: Long = 7000L, bPreopen: Boolean = false): Long {
        val lLastTimeS = (PrefHelper.instance.getString(
            KEY_LAST_TIME_ALARM_B) ?: "10000").toLong()

        val nextAlarm = when {
            lLastTimeS < DateTime.now().millis -> {
                val raznica = DateTime.now().millis - lLastTimeS
                AppLog.logger.info("TestDateWork", "- time raznica = ${raznica}-")

                val next = if (raznica < 10_000L) {
                    DateTime.now().millis + 8000L
                } else {
                    DateTime.now().millis + 4000L
                }.also { result ->
                    AppLog.logger.info(
                        "TestDateWork222",
                        "- time lastTime < DateTime.now - lLastTimeSend_B = $result"
                    )
                }
                next
            }

            // bPreopen is checked only when the stored time is not in the past. It then places the
            // alarm sendDelayMs after that time, 7000 ms by default, instead of the 20000 ms of
            // the else branch.
            bPreopen -> {
                (sendDelayMs + lLastTimeS).also { result ->
                    AppLog.logger.info(
                        "TestDateWork222",
                        "- time lLastTimeSend_B = $result - bPreopen = $bPreopen -"
                    )
                }
            }

            else -> {
                // raznica here is only logged, and the result does not depend on it.
                val raznica = lLastTimeS - DateTime.now().millis
                AppLog.logger.info(
                    "TestDateWork222",
                    "- time raznica = $raznica - bPreopen = $bPreopen -"
                )
                20000L + lLastTimeS
            }
        }

        PrefHelper.instance.setStringValue(KEY_LAST_TIME_ALARM_B, nextAlarm.toString())
        AppLog.logger.info(
            "NewT2",
            "- fGetTimeBV2Intergra заплан на = ${
                DateTimeFormat.forPattern("HH:mm:ss").print(nextAlarm)
            } -"
        )

        return nextAlarm
    }

    /**
     * Makes the same decision as nextAlarmTime with wider gaps: an 11000 threshold, 10000 or 7000
     * ms from now, and 11000 or 15000 ms after a future base. It reads and writes the same key.
     */
    fun nextAlarmTimeLong(sendDelayMs: Long = 11_000L, bPreopen: Boolean = false): Long {
        val lLastTimeS = (PrefHelper.instance.getString(
            KEY_LAST_TIME_ALARM_B) ?: "15000").toLong()

        val nextAlarm = when {
            lLastTimeS < DateTime.now().millis -> {
                val raznica = DateTime.now().millis - lLastTimeS
                AppLog.logger.info("TestDateWork", "- time raznica = ${raznica}-")

                val next = if (raznica < 11_000L) {
                    DateTime.now().millis + 10_000L
                } else {
                    DateTime.now().millis + 7_000L
                }.also { result ->
                    AppLog.logger.info(
                        "TestDateWork222",
                        "- time lastTime < DateTime.now - lLastTimeSend_B = $result"
                    )
                }
                next
            }

            bPreopen -> {
                (sendDelayMs + lLastTimeS).also { result ->
                    AppLog.logger.info(
                        "TestDateWork222",
                        "- time lLastTimeSend_B = $result - bPreopen = $bPreopen -"
                    )
                }
            }

            else -> {
                val raznica = lLastTimeS - DateTime.now().millis
                AppLog.logger.info(
                    "TestDateWork222",
                    "- time raznica = $raznica - bPreopen = $bPreopen -"
                )
                15_000L + lLastTimeS
            }
        }

        PrefHelper.instance.setStringValue(KEY_LAST_TIME_ALARM_B, nextAlarm.toString())
        AppLog.logger.info(
            "NewT2",
            "- fGetTimeBV2Intergra заплан на = ${
                DateTimeFormat.forPattern("HH:mm:ss").print(nextAlarm)
            } -"
        )

        return nextAlarm
    }
}
