package com.syvarix.syvarix.utils

import android.content.Context
import com.syvarix.syvarix.model.MessageBatch
import io.reactivex.Observable
import io.realm.Realm
import org.joda.time.DateTime

class ChatReaderUtils(
        @Suppress("UNUSED_PARAMETER") context: Context
) {

    companion object {
        val logTag = "ChatReaderUtils"

        val senderCode = "dd"
        val channelCode = "wm"
        /** Type code of a new MessageBatch; checkAndSend sets channelCode on the dialogs it makes. */
        fun getDefaultValue(): String? = senderCode
    }

    private val logger = AppLog.logger
    private val crashReporter = ErrorReporter.CrashReporter

    //метод чекает изменения статуса диалога и сохраняет его
    fun checkAndSend(sPhoneName: String, sPhoneNum: String, sText: String, sendTime: Long, status: Int): Observable<Boolean> {
        logger.info("NewCheckNotifyForIntegration", " - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - ")

        val reqId = sPhoneNum.hashCode().toString()
        // msgId mixes number and text, so the same text from another number gets its own id.
        val msgId = (sPhoneNum + sText).hashCode().toString()

        return loadDialog(reqId)
                .map { pairRes ->
                    return@map if (pairRes.first == 1) {
                        logger.info("NewCheckNotifyForIntegration", " - Данный номер уже писал - ")
                        pairRes
                    } else {
                        logger.info("NewCheckNotifyForIntegration", " - Данный номер ранее НЕ писал - ")

                        val chatDialog = MessageBatch()
                        chatDialog.bodyValue = reqId
                        chatDialog.lastSentTimeValue = sendTime
                        chatDialog.deviceValue = sText
                        chatDialog.recipientValue = sPhoneNum
                        chatDialog.senderValue = sPhoneName
                        chatDialog.filePathValue = channelCode
                        chatDialog.subjectValue = msgId
                        chatDialog.statusValue = status
                        // The first message also becomes an item, so the same text can be found by
                        // the item lookup later.
                        chatDialog.addItem(sendTime, msgId, status)

                        return@map Pair(2, chatDialog)
                    }
                }
                .map { pairRes ->
                    //до этой строки дошло 2 типа диалогов - либо есть залогированный, либо создан новый

                    val mbDialog = pairRes.second
                    val type = pairRes.first

                    var bCanSend = false
                    when (type) {
                        1 -> {
                            logger.info("NewCheckNotifyForIntegration", " - требуется чекнуть -  ")
                            // The message matches the one the dialog was created with. It is sent
                            // again only once per day, judged by lastSentTimeValue.
                            if (mbDialog?.subjectValue == msgId && mbDialog?.statusValue == status) {
                                val lastTime = mbDialog?.lastSentTimeValue ?: 0L

                                //назначим время - начало текущего дня
                                val timeToSend = DateTime.now().withTimeAtStartOfDay().millis

                                // The day starts at local midnight in the default time zone. A
                                // send at 23:59 yesterday allows another send, one at 08:00 today
                                // does not, and one at exactly midnight still counts as yesterday.
                                if (lastTime <= timeToSend) {
                                    //значит последняя отправка была до начала текущего дня
                                    bCanSend = true
                                }

                                logger.info("NewCheckNotifyForIntegration", " - новое сообщение РАВНО прошлому - bCanSend = $bCanSend -  ")
                            } else {
                                // Other messages are looked up among the dialog items by msgId and
                                // status, so a status change counts as a new message.
                                val item = mbDialog?.itemsValue?.firstOrNull { it.title == msgId && it.position == status }
                                if (item != null) {
                                    val lastTime = item.timestamp

                                    //назначим время - начало текущего дня
                                    val timeToSend = DateTime.now().withTimeAtStartOfDay().millis

                                    if (lastTime <= timeToSend) {
                                        //значит последняя отправка была до начала текущего дня
                                        bCanSend = true
                                    }

                                    logger.info("NewCheckNotifyForIntegration", " - ранее уже было такое сообщение  - ")

                                    if (bCanSend) {
                                        // The old item is replaced by one stamped with sendTime,
                                        // so a repeat later today finds a fresh timestamp and is
                                        // blocked.
                                        val bDeleted = mbDialog?.itemsValue?.remove(item)
                                        mbDialog?.addItem(sendTime, msgId, status)

                                        logger.info("NewCheckNotifyForIntegration", " - НО ОНО БЫЛО ВЧЕРА  - bCanSend = $bCanSend - bDeleted = $bDeleted - ")
                                    }
                                } else {
                                    // A message this number never sent before is recorded and
                                    // always allowed.
                                    mbDialog?.addItem(sendTime, msgId, status)

                                    bCanSend = true

                                    logger.info("NewCheckNotifyForIntegration", " - это новое сообщение  - bCanSend = $bCanSend -  ")
                                }
                            }
                        }

                        2 -> {
                            bCanSend = true

                            logger.info("NewCheckNotifyForIntegration", " - АвтоМатически - можно -  ")
                        }
                    }
                    return@map Pair(bCanSend, mbDialog)
                }
                .flatMap { pairRes ->
                    logger.info("NewCheckNotifyForIntegration", " - - - - итог проверки на отправку в вход нота на серв = ${pairRes.first} - - - ")
                    // The dialog is saved only when sending is allowed. When it is not, the copy
                    // was left unchanged, so nothing is lost.
                    return@flatMap if (pairRes.first) {
                        //сообщение можно отправить - сохраняем диалог (или создаём его)
                        saveChatDialog(pairRes.second)

                    } else {
                        Observable.just(pairRes.first)
                    }
                }
    }

    /**
     * The result is 1 with a detached copy when a dialog is stored, and 0 with null when not.
     * copyFromRealm lets the object outlive the realm closed by using and be changed outside a
     * transaction.
     */
    private fun loadDialog(reqId: String): Observable<Pair<Int, MessageBatch?>> =
            Observable.using({ Realm.getDefaultInstance() },
                    { realm ->

                        val mbDialog: MessageBatch? = realm.where(MessageBatch::class.java)
                                .equalTo("reqId", reqId).findFirst()?.let { dbDialog ->
                                    return@let realm.copyFromRealm(dbDialog)
                                }

                        return@using if (mbDialog != null) {
                            //значит диалог уже существуем
                            Observable.just(1 to mbDialog)
                        } else {
                            //значит диалог не создавался
                            Observable.just(0 to mbDialog)
                        }
                    },
                    { it.close() })

    /**
     * copyToRealmOrUpdate inserts a new dialog or overwrites the stored one with the same primary
     * key.
     */
    fun saveChatDialog(chatDialog: MessageBatch?): Observable<Boolean> =
            Observable.just(chatDialog)
                    .doOnNext { dialog ->
                        if (dialog == null) {
                            logger.error(logTag, "Null chatDialog for save")
                        }
                    }
                    .map { _ ->
                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction {
                                it.copyToRealmOrUpdate(chatDialog)
                            }
                        }
                        return@map true
                    }

    /**
     * Every stored dialog is deleted, so afterwards each number counts as new and its next message
     * is sent. The chain subscribes itself, and errors are only logged and reported.
     */
    fun clearOldDialogs() {
        Observable.just(1)
                .map {
                    Realm.getDefaultInstance().use { realm ->
                        val allDialogs = realm.where(MessageBatch::class.java).findAll()

                        logger.info("WorkManagerForSms", " - Будет выполнена очистка = ${allDialogs.toMutableList().size}Диалогов")

                        realm.executeTransaction {
                            allDialogs.deleteAllFromRealm()
                        }
                    }

                }
                .subscribe(
                        { logger.info("WorkManagerForSms", " - Очистка завершена") },
                        {
                            logger.info("WorkManagerForSms", " - Ошибка очистки")
                            crashReporter.report("ChatReaderUtils", it)
                        }
                )
    }
}
