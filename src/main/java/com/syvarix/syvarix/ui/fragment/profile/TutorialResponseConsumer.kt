/*
 * Success counterpart of TutorialErrorConsumer: any Response, whatever its HTTP code, marks the
 * tutorial request as made and stores the status OK. The body is never read.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_WHATUTORIAL_REQUESTED
import com.syvarix.syvarix.utils.AppLog
import retrofit2.Response
import io.reactivex.functions.Consumer

internal object TutorialResponseConsumer : Consumer<Response<Void>> {
    override fun accept(response: Response<Void>) {
        PrefHelper.getInstance().setBooleanValue(KEY_WHATUTORIAL_REQUESTED, true)
        AppLog.logger.e("TAG_GET_TUTORIAL_WHA", " - Response Get Tutorial from WHATSAPP - ")
        PrefHelper.getInstance()
                .setStringValue(KEY_STATUS_REQ_TUTORIAL, "OK")
    }
}
