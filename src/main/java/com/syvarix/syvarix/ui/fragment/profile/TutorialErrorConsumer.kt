/*
 * Records a failed tutorial request in preferences: it marks the request as made and stores a
 * status string chosen by error type.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_STATUS_REQ_TUTORIAL
import com.syvarix.syvarix.model.local.PrefHelper.Key.KEY_WHATUTORIAL_REQUESTED
import com.syvarix.syvarix.utils.AppLog
import java.net.UnknownHostException
import io.reactivex.functions.Consumer

internal object TutorialErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLog.logger.e("TAG_GET_TUTORIAL_WHA", " - GET tutorial from whatsapp error = ${error.message}- ")
        // Set even on failure, so the request counts as attempted whatever the error.
        PrefHelper.getInstance().setBooleanValue(KEY_WHATUTORIAL_REQUESTED, true)
        error.printStackTrace()
        if (error is HttpException) {
            // Any other HTTP code, such as 500, leaves the previous status value in place.
            when (error.code()) {
                400 -> PrefHelper.getInstance()
                        .setStringValue(KEY_STATUS_REQ_TUTORIAL, "HTTP_BAD_REQUEST")
                404 -> PrefHelper.getInstance()
                        .setStringValue(KEY_STATUS_REQ_TUTORIAL, "HTTP_NOT_FOUND ")
            }
        } else {
            PrefHelper.getInstance()
                    .setStringValue(KEY_STATUS_REQ_TUTORIAL, "UnknownHostException_1")
        }
        // Checked after the else branch, so an UnknownHostException ends with the _2 status,
        // overwriting the _1 value just written.
        if (error is UnknownHostException) {
            PrefHelper.getInstance()
                    .setStringValue(KEY_STATUS_REQ_TUTORIAL, "UnknownHostException_2")
        }
    }
}
