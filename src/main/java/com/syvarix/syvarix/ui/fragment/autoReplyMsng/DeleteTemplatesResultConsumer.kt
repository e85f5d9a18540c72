/*
 * Reacts to per-template deletion results. If no entry is false, it clears KEY_SPEC_TARIF_IS_USED.
 * Otherwise it leaves the flag and only logs. Both branches log the total number of results. An
 * empty list counts as success and clears the flag.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer

object DeleteTemplatesResultConsumer : Consumer<List<Boolean>> {
    override fun accept(mtbResultatDelete: List<Boolean>) {
        var resultsFiltererd = arrayListOf<Boolean>()
        mtbResultatDelete.forEach {
            if (it == false) {
                resultsFiltererd.add(it)
            }
        }
        if (resultsFiltererd.isEmpty()) {
            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_SPEC_TARIF_IS_USED, false)
            AppLog.logger.error(
                "CHECK_TARIF_10",
                " - Тариф не 10 - удалено шаблонов = ${mtbResultatDelete.size} - "
            )
        } else {
            AppLog.logger.error(
                "CHECK_TARIF_10",
                " - Тариф не 10 - ошибка удаления шаблонов = ${mtbResultatDelete.size} - "
            )
        }
    }
}
