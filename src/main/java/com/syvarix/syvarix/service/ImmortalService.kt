package com.syvarix.syvarix.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import com.google.gson.Gson
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.AdditionalWorkUtil
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.EventLogger
import com.syvarix.syvarix.utils.MessagesUtil
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PatternUtil
import com.syvarix.syvarix.utils.StatusReporter
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Started service that reschedules itself through AlarmManager when destroyed or removed from
 * recents, and in onCreate sets up the background jobs: default notification, device data and
 * config, update check, statistics, permission status and device registration.
 */
class ImmortalService : Service() {
    private var disposables = CompositeDisposable()

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun scheduleRestart() {
        AppLog.info("Test_perfomance_Immortal", " - Immortal - restart -")

        // A restart is scheduled only while the SERVICE_RUN flag is set, so clearing it lets the
        // service stay stopped.
        if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)) return

        AppLog.info(TAG, "restart service")
        val restartServiceIntent = Intent(applicationContext,
                ImmortalService::class.java)
        // Request code 81001 differs from the 81002 used in scheduleAutoRestart, so the two
        // PendingIntents stay distinct and neither alarm replaces the other.
        val restartServicePendingIntent = PendingIntent.getService(applicationContext, 81001,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, restartServicePendingIntent)
    }


    private fun scheduleAutoRestart() {
        AppLog.info("Test_perfomance_Immortal", " - Immortal - autoRestart -")
        // Same SERVICE_RUN gate as scheduleRestart: no repeating alarm is set while it is off.
        if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)) return
        AppLog.info(TAG, "restart service")
        val restartServiceIntent = Intent(applicationContext, ImmortalService::class.java)
        val now = DateTime.now()
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent, so each onCreate
        // replaces the earlier repeating alarm instead of adding another.
        val restartServicePendingIntent = PendingIntent.getService(applicationContext, 81002,
        restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmService = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first trigger is now, then roughly every 60000 ms (one minute). Each trigger
        // delivers onStartCommand to the running service, which drives the day rollover and the
        // evening day-stat check.
        alarmService.setRepeating(AlarmManager.RTC_WAKEUP,
                now.millis,
                60000,
                restartServicePendingIntent)
    }


    /**
     * Reached when the user removes the app's task. The service arranges its own restart rather
     * than relying only on START_STICKY.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLog.info(TAG, "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        scheduleRestart()
        AppLog.info("Test_perfomance_Immortal", " - Immortal - onTaskRemoved -")
    }


    override fun onDestroy() {
        AppLog.info(TAG, "onDestroy")
        super.onDestroy()
        disposables.dispose()
        scheduleRestart()
        AppLog.info("Test_perfomance_Immortal", " - Immortal - onDestroy -")
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        AppLog.info(TAG, "onStartCommand")
        val curDay = DateTime.now().withTimeAtStartOfDay().millis

        // Runs once per calendar day per process. The first start after midnight clears the
        // day-stat flag and, if the service is enabled, refreshes the default notification.
        if (lastDayStart < curDay) {
            lastDayStart = curDay // при смене дня обнляем дату
            PrefHelper.getInstance().setDaystatShown(false) //при смене дня обнляем флаг отработанного дайстата
            if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)) {
                AppLog.info(TAG, "---- create Default Notif in ImmortalService OnStartCommand ----")
            AppLog.info("Test_perfomance", " - Immortal onStartCommand createDefaultNotification - CallLogUtil - getCallsCount - ")
                NotificationUtil(applicationContext).showDefaultNotification()
            }
        }
        // True only after 18:00 local time. The day-stat notification also needs isDaystatShown to
        // be false, and that flag is cleared at each day change above.
        if (DateTime.now().millis > DateTime.now().withTimeAtStartOfDay().plusHours(18).millis) { // время уведомления дайстат
            if (PrefHelper.getInstance().isDaystatDisplayed() && !PrefHelper.getInstance().isDaystatShown()) {
                NotificationUtil(applicationContext).showDayStatNotification()
            }
        }

        AppLog.info(TAG, "-----! CallReceiver check from immortal in onStartCommand ")
        NotificationUtil(applicationContext).registerCallReceiver()


        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then gets a null intent. The intent is not read here.
        return Service.START_STICKY
    }


    object DeviceInfoLoader {
        /**
         * The Long argument is ignored; it only lets the method fit the timer chain in onCreate.
         */
        fun loadDeviceInfo(it: Long): Observable<SubscriptionInfo2>{
            return ApiClient.getInstance().getDeviceData()
        }
    }

    object NewVersionCheckErrorConsumer {
        fun accept(throwable: Throwable){
            throwable.printStackTrace()
            ErrorReporter.report(TAG+".newVersion",throwable)

        }
    }

    object IsTrueFilter {
        fun test(it: Boolean): Boolean {
            return it
        }
    }

    object UpdateTimerStartConsumer {
        fun logTimerStart(it: Long) {
            AppLog.info(TAG, "UPDATENOTY====> Start Timer")
        }
    }

    object UpdateCheckMapper {
        fun checkUpdate(it: Unit): Observable<Boolean> {
            return Observable.just(ConfigUtil.getInstanceLazy().isUpdateRequired)
        }
    }

    object NewVersionErrorConsumer {
        fun accept(it: Throwable) {
            it.printStackTrace()
            ErrorReporter.report(TAG + ".newVersion", it)
        }
    }

    object PatternListSupplier {
        fun fetchPatterns(it: Long): Observable<List<SmsPattern>> {
            return PatternUtil.getInstanceLazy().loadAllPatterns()
        }
    }

    object StatisticBuilder {
        fun buildStatistic(it: String): Observable<JSONObject> {
            val countSetWh = MessagesUtil.getUtil().countFailedMessages()
            val countDel = MessagesUtil.getUtil().countSentMessages()
            val countCreated = MessagesUtil.getUtil().countPendingMessages()
            val lastCreation = MessagesUtil.getUtil().lastCreatedTime
            val lastSendCount = PrefHelper.getInstance().massSendCount
            val ffsSmsCount = PrefHelper.getInstance().countSendSmsFromFfs
            val countWhOpen = PrefHelper.getInstance().getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH.name)
            val countWhFastOpen = PrefHelper.getInstance().getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH_FAST_SEND.name)
            val countWhBottomFastOpen = PrefHelper.getInstance().getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH_B_FAST_SEND.name)
            val countWhJournalOpen = PrefHelper.getInstance().getIntByName(PrefHelper.Key.KEY_COUNT_OPEN_WH_JOURNAL.name)

            AppLog.info(TAG, "Send Statistic: success = $countSetWh delivered = $countCreated error = $countDel mass send = $lastSendCount")
            // Defaults to true when never stored, so patterns are synced on the first statistic
            // upload.
            val needUpload = PrefHelper.getInstance().getFlagDefaultTrue(PrefHelper.Key.KEY_NEED_UPLOAD_PATTERN)
            AppLog.info("GetTamplate", "Put response template immortal need upload = $needUpload")

            if (needUpload) {
                PatternUtil.getInstanceLazy().syncPatterns()
            }
            // it is the pattern list JSON produced by PatternListToJsonMapper in the statistic
            // chain in onCreate. The FFS SMS count is sent as a string.
            return ApiClient.getInstance().sendStatisticToServer(countWhBottomFastOpen, countWhOpen, countWhFastOpen, countWhJournalOpen, lastSendCount, countCreated, countSetWh, countDel, lastCreation, it, ffsSmsCount.toString())
        }
    }

    object PatternListToJsonMapper {
        fun toJson(it: List<SmsPattern>): String {
            return Gson().toJson(it)
        }
    }

    object SendStatisticErrorConsumer {
        fun accept(it: Throwable) {
            it.printStackTrace()
            ErrorReporter.report(TAG + ".sendStatistic", it)
        }
    }

    object StatisticSentConsumer {
        fun accept(response: JSONObject?) {
            // The response is not used.
        }
    }

    object PermissionStatErrorConsumer {
        fun accept(it: Throwable) {
            it.printStackTrace()
            ErrorReporter.report(TAG + ".sendStatusPermissionsMethodSend", it)
        }
    }

    object PermissionStatSentConsumer {
        fun accept(response: JSONObject?) {
            // The response is not used.
        }
    }

    object CountriesSupplier {
        fun getCountries(it: Long): String? {
            AppLog.info(TAG, "UPDATE DEVICE")
            return PrefHelper.getInstance().getString2(PrefHelper.Key.COUNTRIES)
        }

    }

    object DeviceInfoFetchMapper {

        // No request is made when no countries are stored.
        fun fetchDeviceInfo(it: String): Observable<SubscriptionInfo2>? =
                if (it.isEmpty()) null
                else ApiClient.getInstance().registerDevice(it)
    }

    object DeviceInfoUpdateConsumer {
        fun accept(subscriptionInfo: SubscriptionInfo2?) {
            if (subscriptionInfo != null) {
                AppLog.info(TAG, "immortal_update_dinfo complete")
            } else {
                AppLog.info(TAG, "immortal_update_dinfo error nul")
            }
        }
    }

    object DeviceInfoUpdateErrorConsumer {
        fun accept(it: Throwable) {
            ErrorReporter.report(TAG + ".immortal_update_dinfo", it)
        }
    }
    object CreateDefaultNotifyErrorConsumer {
        fun accept(it: Throwable) {
            it.printStackTrace()
            ErrorReporter.report(TAG + ".createdefnotify", it)
        }
    }

    companion object {

        /**
         * Kept in the companion object, so it outlives one service instance but resets when the
         * process restarts. Starting at today's midnight means the first start in a new process is
         * not treated as a day change.
         */
        private var lastDayStart = DateTime.now().withTimeAtStartOfDay().millis
        val TAG = "ImmortalService"



        fun handleNewVersion(newBuild: Int) {
            // Intentionally empty.
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.info(TAG, "onCreate")
        AppLog.info("Test_perfomance_Immortal", " - Immortal - onCreate -")
        disposables = CompositeDisposable()

        if (PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.SERVICE_RUN)) {
            AppLog.info(TAG, "---- create Default Notif in ImmortalService OnCreate ----")
            AppLog.info("Test_perfomance", " - Immortal SERVICE_RUN chek - createDefaultNotification - CallLogUtil - getCallsCount - ")
            disposables.add(Observable.interval(12, TimeUnit.MINUTES)
                    .subscribe({
                        AppLog.info("Test_perfomance_Immortal", " - Immortal - createDefaultNotification ")
                        NotificationUtil(applicationContext).showDefaultNotification()
                    }, CreateDefaultNotifyErrorConsumer::accept))
        }

        disposables.add(Observable.interval(61, TimeUnit.MINUTES)
                .flatMap(DeviceInfoLoader::loadDeviceInfo)
                .retry()
                .repeat()
                .subscribe({
                    ConfigUtil.getInstanceLazy().applyConfig(it)
                    // Defaults to true, so a client card is created until the flag is stored as
                    // false. Pending contacts and the license count are handled either way.
                    if (PrefHelper.getInstance().getBooleanDefaultTrue(PrefHelper.Key.KEY_NEED_SEND_FOR_CREATE_CARD_CLIENT_INAMO)) {
                        applicationContext?.let {
                            AdditionalWorkUtil.createClientCard(it)
                        }
                    } else {
                        AppLog.info("AdditionalWorkUtil", " - создание карточки клиента не требуется - ")
                    }
                    AdditionalWorkUtil.addPendingContacts(applicationContext)
                    AdditionalWorkUtil.addLicenseCount()
                }, NewVersionCheckErrorConsumer::accept))

        disposables.add(Observable.interval(3, TimeUnit.DAYS)
                .map(UpdateTimerStartConsumer::logTimerStart)
                .flatMap(UpdateCheckMapper::checkUpdate)
                .filter(IsTrueFilter::test)
                .subscribe({
                    val config = ConfigUtil.getInstanceLazy().config
                    if (config != null) {
                        val buildNum = PrefHelper.getInstance().buildNumber
                        // A missing config build counts as 0, so no update notification is shown
                        // without one. For example, stored build 120 and config build 125 shows
                        // it, while config build null does not.
                        if (buildNum < (config.build ?: 0)) {
                            println("update show")
                            NotificationUtil(applicationContext)
                                    .showUpdateNotification(config.version, config.text_update)

                            handleNewVersion(config.build ?: 0)
                        } else {
                            println("already show")
                        }
                    }
                }, NewVersionErrorConsumer::accept))


        // statistic
        disposables.add(Observable.interval(40, TimeUnit.MINUTES)
                .flatMap(PatternListSupplier::fetchPatterns)
                .map(PatternListToJsonMapper::toJson)
                .flatMap(StatisticBuilder::buildStatistic)
                .retry()
                .repeat()
                .subscribe(StatisticSentConsumer::accept, SendStatisticErrorConsumer::accept))


        disposables.add(Observable.interval(65, TimeUnit.MINUTES)
                .flatMap {
                    val gson = Gson()
                    // The status map is labelled with "ImmortalService" as its source and sent as
                    // a JSON string.
                    val permissionJsonString = gson.toJson(StatusReporter(applicationContext).buildStatusMap("ImmortalService"))
                    AppLog.info(TAG, "JSON perm stat 1 = $permissionJsonString")
                    ApiClient.getInstance().sendPermissionsStat(permissionJsonString)
                }
                .retry()
                .repeat()
                .subscribe(PermissionStatSentConsumer::accept, PermissionStatErrorConsumer::accept))

        // reg receiver
        EventLogger.getInstanceLazy().events
        AppLog.info(TAG, "-----! CallReceiver check from immortal ")
        // Also called on every onStartCommand, so registerCallReceiver runs on each start, not
        // just on creation.
        NotificationUtil(applicationContext).registerCallReceiver()

        disposables.add(Observable.interval(1, TimeUnit.DAYS)
                .map { CountriesSupplier.getCountries(it) ?: "" }
                .flatMap { DeviceInfoFetchMapper.fetchDeviceInfo(it) ?: Observable.empty<SubscriptionInfo2>() }
                .subscribe(DeviceInfoUpdateConsumer::accept, DeviceInfoUpdateErrorConsumer::accept))
        scheduleAutoRestart()

    }
}
