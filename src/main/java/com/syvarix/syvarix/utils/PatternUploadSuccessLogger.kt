/*
 * After a successful template upload, clears the need-upload preference flag first. It then logs
 * the template text that the server returned.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.functions.Consumer

object PatternUploadSuccessLogger : Consumer<MessageTemplate> {

    override fun accept(template: MessageTemplate) {
        PrefHelper.getInstance()
            .setBooleanValue(PrefHelper.Key.KEY_NEED_UPLOAD_PATTERN, false)

        AppLog.logger.info(
            "GetTamplate",
            "Put response template = ${template.template}"
        )
    }
}
