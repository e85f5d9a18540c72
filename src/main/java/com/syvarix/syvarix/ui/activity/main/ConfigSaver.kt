/*
 * Applies a possibly null AppConfig through ConfigUtil as an RxJava consumer, without posting any
 * event.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.model.AppConfig
import com.syvarix.syvarix.utils.ConfigUtil
import io.reactivex.functions.Consumer

object ConfigSaver : Consumer<AppConfig?> {
    override fun accept(it: AppConfig?) {
        ConfigUtil.getInstanceLazy().applyConfig(it)
    }
}
