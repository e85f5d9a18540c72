package com.syvarix.syvarix.ui.fragment.integration

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import retrofit2.Response

object TutorialRequestSuccessConsumer : Consumer<Response<Void>> {

    override fun accept(response: Response<Void>) {
        AppLog.logInfo(IntegrationFragment.getTag(), "- Запрос туториала интеграции - ОК -")
        // Set for any response delivered here, whatever its HTTP status code.
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.KEY_REQUESTED_INTEGRATION_TUTORIAL, true)
    }

}
