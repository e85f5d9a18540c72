/*
 * Takes the nested pair built by AddressFilterMapper. When the outer flag is 1 and a pattern is
 * present, it returns the stream from PatternUtil.savePattern2; otherwise it logs and emits false.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.Observable
import io.reactivex.functions.Function

internal object PatternSaveMapper : Function<Pair<Int, Pair<Int, SmsPattern?>?>, Observable< Boolean>>{

    override fun apply(t:  Pair<Int, Pair<Int, SmsPattern?>?>):  Observable< Boolean> {
        // Only the outer flag is checked, so a present pattern with inner flag 0 (address not
        // matched) is still saved.
        val isActualAndNew = t.first?.run { this==1 } ?: false
        val pattern = t.second?.second
        return if ((pattern != null) and isActualAndNew){
            PatternUtil.instance.savePattern2(pattern!!)
        } else {
            AppLog.logger.e("TestEditPatternWh", " - шаблон не найден - ")
            Observable.just(false)
        }

    }
}
