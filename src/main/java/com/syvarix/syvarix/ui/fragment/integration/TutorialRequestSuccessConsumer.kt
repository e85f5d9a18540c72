/*
 * Success consumer for the integration tutorial request. It records the request under
 * KEY_REQUESTED_INTEGRATION_TUTORIAL.
 */
package com.syvarix.syvarix.ui.fragment.integration

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import retrofit2.Response

object TutorialRequestSuccessConsumer : Consumer<Response<Void>> {

    override fun accept(response: Response<Void>) {
        // Retrofit's isSuccessful covers codes 200 to 299, so a 404 or 500 returns here without
        // logging.
        if (!response.isSuccessful) return
        AppLog.logInfo(IntegrationFragment.getTag(), "- Запрос туториала интеграции - ОК -")
        // Set only for a response with a successful HTTP status code.
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_REQUESTED_INTEGRATION_TUTORIAL, true)
    }

}
