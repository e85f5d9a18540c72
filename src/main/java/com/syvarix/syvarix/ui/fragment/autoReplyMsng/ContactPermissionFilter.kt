/*
 * Filters a number by its contact status. Without contacts permission, or when the
 * send-to-contacts preference is on, the number passes. Otherwise a saved contact passes only if
 * its name ends with WhatsApp_Card, and an unknown number passes.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.ContactExistsUtils
import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Predicate
import kotlin.text.endsWith

internal class ContactPermissionFilter(private val runner: AutoReplyRunner) : Predicate<String> {
	override fun test(it: String): Boolean {
		return if (ContextCompat.checkSelfPermission(runner.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			val bIsPrefSendContact = PrefHelper.instance.getBooleanDefaultTrue(PrefHelper.Key.KEY_AUTOREPLY_STATE_SEND_CONTACTS)
			if (bIsPrefSendContact) {
				AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр Отправлять контактам bIsPrefSendContact = $bIsPrefSendContact - ")
				bIsPrefSendContact
			} else {
				// Looking the number up also stores the found name on the shared message, whether
				// or not the filter then passes.
				val (bIsContact, name) = ContactExistsUtils().checkContactExists(it, runner.context)
				return if (bIsContact) {
					runner.msgReplyA.element!!.nameAdress = name
					// Case is ignored, so a name ending in "whatsapp_card" passes, while a plain
					// name is dropped.
					val bIsHasFromFile = name.endsWith("WhatsApp_Card", true)
					AppLog.logger.info(
						AutoReplyMsgUtils.tag,
						" - Фильтр Номер = $it- Отправлять контактам bIsPrefSendContact = $bIsPrefSendContact - bIsContact = $bIsContact - bIsHasFromFile = $bIsHasFromFile"
					)
					bIsHasFromFile
				} else {
					AppLog.logger.info(AutoReplyMsgUtils.tag, " - Фильтр Номер = $it- Отправлять контактам bIsPrefSendContact = $bIsPrefSendContact - bIsContact = $bIsContact -")
					true
				}
			}
		} else {
			AppLog.logger.info(AutoReplyMsgUtils.tag, " - ФИльтр Отправлять контактам ERROR - PERMISSION CONTACT NEED - ")
			true
		}
	}
}
