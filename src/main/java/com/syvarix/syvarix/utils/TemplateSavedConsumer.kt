/*
 * Runs when a MessageTemplate arrives: posts a pattern-state update on EventBus, sets
 * KEY_NEED_UPLOAD_PATTERN to false in PrefHelper and logs the template text.
 */
package com.syvarix.syvarix.utils

import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.functions.Consumer

object TemplateSavedConsumer : Consumer<MessageTemplate> {
	override fun accept(t: MessageTemplate) {
		EventBus.instance.postUpdatePatternState()
		PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_NEED_UPLOAD_PATTERN, false)
		AppLog.logger.info("GetTamplate", "Post response template = ${t.template}")
	}
}
