// Stand-in for Yandex AppMetrica (com.yandex.metrica, mobmetricalib not served): YandexMetricaConfig and
// YandexMetrica accept the calls and send nothing. The first commit's com/yandex/metrica/o/a.java and
// p/a.java (copies of SDK internals) stay out of the build.
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor() {
    class Builder internal constructor() {
        fun build(): YandexMetricaConfig = YandexMetricaConfig()
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String?): Builder = Builder()
    }
}

object YandexMetrica {
    @JvmStatic
    fun activate(context: Context?, config: YandexMetricaConfig?) {}

    @JvmStatic
    fun enableActivityAutoTracking(application: Application?) {}
}
