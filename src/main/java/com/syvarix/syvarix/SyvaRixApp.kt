/*
 * Application entry point that prepares process-wide services before any activity runs. onCreate
 * sets up Realm with a versioned schema and migration, then the preference, messaging,
 * multi-reply, billing and API singletons, then the analytics and push notification SDKs, and
 * finally decides whether the external logger starts. Later code in onCreate reads PrefHelper, so
 * its initialisation must stay ahead of that code. The Google Analytics tracker is created lazily
 * and kept in the companion object, so every access in the process shares one instance.
 * WorkManager gets its default configuration on demand through Configuration.Provider.
 */
package com.syvarix.syvarix

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.onesignal.OneSignal
import com.syvarix.syvarix.migration.AppRealmMigration
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.TestSendMessageMessenger
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.ui.fragment.billing.BillingConfig
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.Logger
import com.syvarix.syvarix.utils.SendLimitChecker
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.realm.Realm
import io.realm.RealmConfiguration
import net.danlew.android.joda.JodaTimeAndroid
import org.jetbrains.anko.doAsync

class SyvaRixApp : MultiDexApplication(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    //Analytics
    val mTracker: Tracker
        get() {
            // The first access builds the tracker from the global_tracker XML and later accesses
            // return the cached one, so the non-null assertion below holds once this branch has
            // run.
            if (tracker == null) {
                tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker)
            }
            return tracker!!
        }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        private var tracker: Tracker? = null
    }

    override fun onCreate() {
        super.onCreate()

        // Realm must be initialised before a configuration can be built or any Realm is opened
        // elsewhere in the app.
        Realm.init(this)

        val config = RealmConfiguration.Builder()
        // Files stored with a lower schema version are upgraded through AppRealmMigration when
        // first opened. Any model change needs this number raised together with a matching
        // migration step.
        config.schemaVersion(38L)
        config.migration(AppRealmMigration(applicationContext))
        Realm.setDefaultConfiguration(config.build())
        JodaTimeAndroid.init(this)

        //Init Preferences
        PrefHelper.init(this)

        TestSendMessageMessenger.init(this)

        //init Multi Reply Instruments
        MultiReplyUtils.init(this)

        BillingConfig.init(this)

        //Init ApiClient
        ApiClient.init(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // При активации приложения
        // Create a new YandexMetrica config
        val config1 = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build()
        // Initializing the AppMetrica SDK
        YandexMetrica.activate(applicationContext, config1)
        // Automatic tracking of user activity
        YandexMetrica.enableActivityAutoTracking(this)

        // The OneSignal start-up runs on a background thread, so onCreate returns without waiting
        // for it.
        doAsync {
            OneSignal.startInit(applicationContext)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init()
        }

        // Every callback method registered here has an empty body.
        registerActivityLifecycleCallbacks(this);

        // getInstance is asserted non-null, which depends on PrefHelper.init having run earlier in
        // this method.
        if(PrefHelper.getInstance()!!.getBoolean(PrefHelper.Key.PREF_KEY_NEED_LOGGER)){
            AppLog.logger.info("LoggerUtils", " - Логирование для стороннего сервиса включено - ")
            if(SendLimitChecker.isTariffActive()) {
                Logger.start(applicationContext)
            }else{
                AppLog.logger.info("LoggerUtils", " - Логирование для стороннего сервиса было включено, но тариф не подходит, ОТКЛючаем логирование - ")
                // When the flag is on but the tariff check fails, the flag is cleared, so later
                // launches take the disabled branch without checking the tariff again.
                PrefHelper.getInstance()!!.setBooleanValue(PrefHelper.Key.PREF_KEY_NEED_LOGGER, false)
            }
        }else{
            AppLog.logger.info("LoggerUtils", " - Логирование для стороннего сервиса отключено - ")
        }
    }

    // WorkManager starts on its first getInstance with this configuration
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }
}
