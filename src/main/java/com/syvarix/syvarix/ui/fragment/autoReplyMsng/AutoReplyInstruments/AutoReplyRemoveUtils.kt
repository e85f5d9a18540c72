/*
 * Deletes auto-reply rules while keeping the two-way links between them consistent. A rule's
 * variants point to other rules by autoReplyId, and each target rule lists the rules that use it
 * in whereUsing. A call can drop one variant, delete a single rule, or delete a rule together with
 * every rule reachable through its variants that no other rule uses. The cascade path is
 * collectDeleteList, then removeRecursive to gather the set, then unlinkKeptReplies to strip
 * back-links from rules that stay, then one prepareAutoReply per collected rule; the Boolean
 * results become an AutoReplyState with a summary text. Several cleanup steps are subscribed on
 * their own and are not joined into the returned stream. The shared count field links
 * removeRecursive to the choice of message, so overlapping cascades on one instance share it.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.TestTags
import io.reactivex.Observable

/**
 * The optional Context is used only to fetch localized summary strings; with a null context the
 * Russian fallback texts are used. Storage goes through the AutoReplyMsgUtils and MultiReplyUtils
 * singletons, so count is the only state the instance keeps. count starts at 1 for the root rule,
 * rises in removeRecursive and is reset to 1 after each cascade message is built.
 */
class AutoReplyRemoveUtils(val context: Context? = null) {

    // счетчик обработанных автоответов
    var count: Int = 1

    /**
     * Deletes one rule and detaches it from its neighbours without cascading. Nothing runs until
     * the result is subscribed. Then each parent listed in whereUsing loses the variants pointing
     * at this rule, and each variant target loses this rule's uuid from its whereUsing. The stream
     * ends with prepareAutoReply's Boolean for the rule itself. The cleanup subscriptions are
     * separate, so the returned value neither waits for them nor reflects their failures.
     */
    fun fRemoveReplyAndUpdateVariantReplyWhereUse(mdForEditMsg: AutoReplyRule2): Observable<Boolean> {
        return Observable.just(mdForEditMsg)
            .flatMap { mdReplyForDelete ->


                // все автоОтветы в которых используется автоОтвет на удаление
                mdReplyForDelete.whereUsing?.forEach { idReplyWhereUse ->

                    fGetReplyFromId(idReplyWhereUse).flatMap { prRep ->
                        if (prRep.first == 1) {
                            // A variant links to another rule through autoReplyId. Every variant
                            // aimed at the deleted rule is dropped from the parent before the
                            // parent is saved, so the parent no longer points at a rule that is
                            // going away.
                            val mdRep = prRep.second
                            val bResultRemoved: Boolean? =
                                mdRep?.variants?.removeAll { it.autoReplyId == mdReplyForDelete.uuid }

                            AppLog.logger.error(
                                tag(),
                                " - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - вариант удален - $bResultRemoved - "
                            )
                            // The save's Boolean becomes the inner stream's value and is logged by
                            // the subscriber below. A save error goes to the error callback and
                            // stops neither the other parents nor the deletion.
                            AutoReplyMsgUtils.instance.saveReply(mdRep!!)
                        } else {
                            AppLog.logger.error(
                                tag(),
                                " - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - не найден - "
                            )
                            // A lookup whose first value is not 1 means the parent was not found.
                            // Emitting false keeps the chain complete, so the only effect is a log
                            // line.
                            Observable.just(false)
                        }
                    }
                        .subscribe({ bUpdated ->

                            AppLog.logger.error(
                                tag(),
                                " - subs - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - автоответ обновлен = $bUpdated - "
                            )

                        }, { e ->
                            e.printStackTrace()
                            AppLog.logger.error(
                                tag(),
                                " - subs ERROR -  remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - Ошибка = ${e.message} - "
                            )
                        })

                }
                // удаляли варианты


                // все автоответы на удаление удаляем из автоответов в которых они используются
                mdReplyForDelete.variants?.forEach { variant ->
                    removeWhereUseFrom(
                        variant.autoReplyId ?: "",
                        mdReplyForDelete.uuid ?: ""
                    )
                        .subscribe({ bUpdated ->
                            AppLog.logger.error(
                                tag(),
                                " - subs - автоответ у которого надо удалить где он используется - автоответ обновлен = $bUpdated - "
                            )

                        }, { e ->

                            e.printStackTrace()
                            AppLog.logger.error(
                                tag(),
                                " - subs ERROR - автоответ у которого надо удалить где он используется - автоответ обновлен = ${e.message} - "
                            )
                        })
                }


                // This is issued after all cleanup subscriptions have been started, not after they
                // finish. Its Boolean is the only value the caller sees.
                AutoReplyMsgUtils.instance.prepareAutoReply(mdReplyForDelete)

            }
    }


    /**
     * Collects the rule, depth first, plus every rule reachable through its variants whose
     * whereUsing names no rule other than the one being expanded. Children are added inside
     * loadReplyById's subscribe callbacks. The list therefore holds them when collectDeleteList
     * returns only if those loads emit synchronously. Example: root R has variants A (whereUsing
     * [R]) and B (whereUsing [R, X]). The list becomes [R, A] and count rises from 1 to 3.
     */
    private fun removeRecursive(
        reply: AutoReplyRule2,
        listForDelete: ArrayList<AutoReplyRule2>,
    ) {

        // проверка на наличие объекта в списке
        val bIsFindReplyInList: AutoReplyRule2? =
            listForDelete.firstOrNull { it.uuid == reply.uuid }


        // The uuid check handles cycles and shared descendants. A rule already in the list is
        // neither added twice nor expanded again, which ends recursion on a loop such as A
        // pointing to B and B pointing to A.
        if (bIsFindReplyInList == null) {
            listForDelete.add(reply)


            // сохраняем идентификатор текущего автоОтвета
            val curRep = reply.uuid


            // получаем все варианты автоответа
            reply.variants?.forEach {
                // A null autoReplyId is looked up as an empty string. A result whose first value
                // is not 1, or that holds a null rule, is skipped and count is not touched.
                AutoReplyMsgUtils.instance.loadReplyById(it.autoReplyId ?: "")
                    .subscribe({ pr ->
                        if (pr.first == 1) {
                            val mdReply = pr.second
                            if (mdReply != null) {
                                // An empty or null whereUsing counts as unused. Otherwise only the
                                // expanded rule's own id is ignored, and any other entry means
                                // another rule still uses this child, so it is kept.
                                val araWhereUsing = mdReply.whereUsing

                                // проверяем на наличие текущего автоответа в поле
                                // whereUsing

                                val bIsEmptyWhereUse = if (araWhereUsing.isNullOrEmpty()) {
                                    AppLog.logger.error(
                                        TestTags.tag(),
                                        " - araWhereUsing.isNullOrEmpty() - "
                                    )
                                    true
                                } else {
                                    // filter builds a new list, so the stored whereUsing of the
                                    // child is not changed here.
                                    val araWhereUse =
                                        araWhereUsing.filter { idReplyWhereUse -> idReplyWhereUse != curRep }

                                    AppLog.logger.error(
                                        TestTags.tag(),
                                        " - araWhereUse.isNullOrEmpty() = ${araWhereUse.isNullOrEmpty()} - "
                                    )
                                    araWhereUse.isNullOrEmpty()
                                }

                                // count rises for every child that was loaded, whether it is kept,
                                // recursed into or already in the list. Comparing count later with
                                // the number of deleted rules shows whether some children were
                                // spared.
                                count++
                                if (bIsEmptyWhereUse) {
                                    AppLog.logger.error(
                                        TestTags.tag(),
                                        " - ни где НЕ используется можно удалять - "
                                    )
                                    // ни где не используется можно удалять
                                    removeRecursive(
                                        mdReply,
                                        listForDelete
                                    )

                                } else {
                                    // еще где то используется
                                    AppLog.logger.error(
                                        TestTags.tag(),
                                        " - еще где то используется - "
                                    )

                                }


                            }
                        }
                    }, { e ->
                        e.printStackTrace()
                        AppLog.logger.error(
                            TestTags.tag(),
                            " - sub error - ${e.message} - "
                        )
                    })
            }
        }


    }

    /**
     * Drops one variant from a rule and unlinks the rule from the variant's target without
     * deleting any rule. The removeAll runs at call time, before subscription, so the in-memory
     * rule is already changed even if the stream is never subscribed. Results: (0, false) when no
     * variant had that uuid, (1, true) when the target's back-link was removed and saved, and (-1,
     * false) otherwise.
     */
    fun fDeleteVariant(
        mdAutoReplyMsg: AutoReplyRule2,
        mdVariant: AutoReplyEntry
    ): Observable<Pair<Int, Boolean>> {
        val isRemove = mdAutoReplyMsg.variants?.removeAll { it.uuid == mdVariant.uuid }
        return if (isRemove == true) {

            // saveReply's Boolean is ignored here. The flatMap continues to the back-link step
            // either way, and only an error from the save stops it.
            AutoReplyMsgUtils.instance.saveReply(mdAutoReplyMsg)
                .flatMap {
                    removeWhereUseFrom(
                        mdVariant.autoReplyId ?: "",
                        mdAutoReplyMsg.uuid
                    )
                }
                .map {
                    // Only the back-link step decides the pair: true means the target was found,
                    // held the rule's id and was saved.
                    if (it) Pair(1, it) else Pair(-1, it)
                }

        } else {
            Observable.just(Pair(0, false))
        }
    }

    /**
     * Starts from an empty list, so removeRecursive always adds the given rule first. The returned
     * list therefore has at least one element, with the argument at index 0.
     */
    fun collectDeleteList(mdAutoReplyMsg: AutoReplyRule2): ArrayList<AutoReplyRule2> {
        // список на удаление
        val listForDelete: ArrayList<AutoReplyRule2> = arrayListOf()

        removeRecursive(
            mdAutoReplyMsg,
            listForDelete
        )

        AppLog.logger.error(
            TestTags.tag(),
            " - array list for delete = ${listForDelete.size} - "
        )
        return listForDelete
    }

    /** Replies that stay are unlinked from every collected reply that points at them. */
    private fun unlinkKeptReplies(listForDelete: List<AutoReplyRule2>) {
        // A collected rule pointing at another collected rule needs no unlink, because both are
        // deleted. Only variant targets outside this id set keep their records.
        val idsForDelete = listForDelete.map { it.uuid }
        listForDelete.forEach { mdDel ->
            mdDel.variants?.filter { it.autoReplyId !in idsForDelete }?.forEach { variant ->
                removeWhereUseFrom(variant.autoReplyId ?: "", mdDel.uuid)
                    .subscribe({ bUpdated ->
                        AppLog.logger.error(
                            tag(),
                            " - subs - автоответ у которого надо удалить где он используется - автоответ обновлен = $bUpdated - "
                        )
                    }, { e ->
                        e.printStackTrace()
                    })
            }
        }
    }

    /**
     * Deletes a rule and cascades through its unused descendants, returning one AutoReplyState. A
     * rule with no parents and no variants is deleted alone and yields success or notFound from
     * prepareAutoReply. Otherwise parents are detached, the set is collected, rules that stay are
     * unlinked, and every collected rule is deleted, ending in allDeleted with a summary message.
     */
    fun fRemoveReplyAndVariants3(mdForEditMsg: AutoReplyRule2): Observable<AutoReplyState> {
        return Observable.just(mdForEditMsg)
            .flatMap { mdReplyForDelete ->

                val b1Whis: Boolean = mdReplyForDelete.whereUsing.isNullOrEmpty()
                val b1All: Boolean = mdReplyForDelete.variants.isNullOrEmpty()
                // Both lists empty means there are no links to repair. Neither the separate
                // cleanup nor count is touched on this path.
                if (b1Whis && b1All) {
                    //дошли до низа
                    AutoReplyMsgUtils.instance.prepareAutoReply(mdReplyForDelete)
                        .map {
                            if (it) AutoReplyState(
                                success(),
                                true
                            ) else AutoReplyState(
                                notFound(),
                                true
                            )
                        }
                } else {
                    // не дошли до низа

                    // все автоОтветы в которых используется автоОтвет на удаление
                    mdReplyForDelete.whereUsing?.forEach { idReplyWhereUse ->

                        fGetReplyFromId(idReplyWhereUse).flatMap { prRep ->
                            if (prRep.first == 1) {
                                // This is the same parent repair as in the single-rule delete. It
                                // is started before collectDeleteList, but as separate
                                // subscriptions it is not ordered against the collection or the
                                // deletes.
                                val mdRep = prRep.second
                                val bResultRemoved: Boolean? =
                                    mdRep?.variants?.removeAll { it.autoReplyId == mdReplyForDelete.uuid }
                                AppLog.logger.error(
                                    tag(),
                                    " - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - вариант удален - $bResultRemoved - "
                                )
                                AutoReplyMsgUtils.instance.saveReply(mdRep!!)
                            } else {
                                AppLog.logger.error(
                                    tag(),
                                    " - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - не найден - "
                                )
                                Observable.just(false)
                            }
                        }
                            .subscribe({ bUpdated ->
                                AppLog.logger.error(
                                    tag(),
                                    " - subs - remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - автоответ обновлен = $bUpdated - "
                                )

                            }, { e ->
                                e.printStackTrace()
                                AppLog.logger.error(
                                    tag(),
                                    " - subs ERROR -  remove reply and upd where use variant (-1) = автоответ у которог надо удалить вариант - Ошибка = ${e.message} - "
                                )
                            })

                    }
                    // удаляли варианты


                    val listForDelete1 = collectDeleteList(mdReplyForDelete)

                    // This runs before the deletes are subscribed. Its removeWhereUseFrom
                    // subscriptions are independent, so their outcome is not part of the returned
                    // state.
                    unlinkKeptReplies(listForDelete1)

                    // flatMap may merge results out of list order. Only how many results are true
                    // or false is used, so order does not matter. toList waits for every delete
                    // before the message is built, and an error from any delete ends the stream
                    // with that error instead of a state.
                    Observable.fromIterable(listForDelete1)
                        .flatMap { mdReply ->
                            AutoReplyMsgUtils.instance.prepareAutoReply(mdReply)
                        }
                        .toList()
                        .toObservable()
                        .map { listStatusDelete ->
                            val findError = listStatusDelete.filter { bStatus ->
                                !bStatus
                            }

                            // Three messages are possible. No failures and count equal to the list
                            // size means every examined descendant was deleted. No failures with a
                            // different count means some were kept because other rules use them.
                            // Any false result means some deletes failed. Example: 3 collected
                            // with statuses [true, false, true] gives the failure text with 3 and
                            // 1.
                            val message: String = if (findError.isEmpty()) {
                                if (count == listStatusDelete.size) {
                                    context?.getString(
                                        R.string.delete_count_autoreply,
                                        listStatusDelete.size.toString()
                                    )
                                        ?: "Удалено ${listStatusDelete.size} АвтоОтветов."
                                } else {
                                    context?.getString(
                                        R.string.delete_count_autoreply_whithout_other_reply,
                                        listStatusDelete.size.toString()
                                    )
                                        ?: "Удалено ${listStatusDelete.size} АвтоОтветов.\n" +
                                        "За исключением участвующих в других АвтоОтветах"


                                }
                            } else {
                                context?.getString(
                                    R.string.reply_delete_find_count_not_delete_count,
                                    listStatusDelete.size.toString(),
                                    findError.size.toString()
                                )
                                    ?: ("Всего найдено для удаления ${listStatusDelete.size}\n" +
                                            ".Не удалено ${findError.size} АвтоОтветов.")
                            }


                            // count is reset here so the next cascade on this instance starts from
                            // the root's 1. It is not reset if the stream errors before this map
                            // runs.
                            count = 1
                            AppLog.logger.error(
                                TestTags.tag(),
                                " - Удаление варианта и его АвтоОтвета - супер удаление !!!  - "
                            )
                            // enabled is true even when some deletes failed; the failure count is
                            // carried only in text.
                            AutoReplyState(
                                index = allDeleted(),
                                enabled = true,
                                text = message
                            )

                        }

                }
            }

    }

    /**
     * Removes from a parent the variants that point at sIdReplyForDelete, then decides the child's
     * fate. It is deleted alone when nothing uses it, deleted with its unused descendants when
     * this parent was its last user, or saved with the parent removed from whereUsing when other
     * rules still use it. The removeAll happens at call time. If no variant matched, the result is
     * STATUS_REPLY_IN_USE and no storage call is made.
     */
    fun fRemoveReplyAndVariants2(
        mdForEditMsg: AutoReplyRule2,
        sIdReplyForDelete: String
    ): Observable<AutoReplyState> {

        val bIsDeleted =
            mdForEditMsg.variants?.removeAll { it.autoReplyId == sIdReplyForDelete }

        if (bIsDeleted == true) {
            // variant deleted

            return AutoReplyMsgUtils.instance.saveReply(mdForEditMsg)
                .flatMap {
                    // The child is looked up only after the parent is saved; the save's Boolean is
                    // not checked.
                    fGetReplyFromId(sIdReplyForDelete)
                }
                .flatMap { pr ->

                    //вариант удален его автоответ .первая часть успешно

                    if (pr.first == 0) {
                        // Lookup codes: 0 gives deleteError, 1 continues, and any other value
                        // gives variantDeleted, each of the two outcomes with enabled false.
                        Observable.just(AutoReplyState(deleteError(), false))
                    } else if (pr.first == 1) {
                        // автоответ найден

                        // проверяем автоответ на наличие
                        // >isEmptyWhereUse
                        val mdReply: AutoReplyRule2? = pr.second
                        val araWhereUsing = mdReply?.whereUsing
                        // An empty whereUsing means the child has no recorded users, so it is
                        // deleted alone, with no cascade and no change to count.
                        if (araWhereUsing.isNullOrEmpty()) {
                            // не найден или он не используется где либо

                            // нет удаляем автоОтвет на удаление
                            AutoReplyMsgUtils.instance.prepareAutoReply(pr.second!!)
                                .map {
                                    if (it) AutoReplyState(
                                        success(),
                                        true
                                    ) else AutoReplyState(
                                        notFound(),
                                        true
                                    )
                                }

                        } else {
                            // где то еще используется этот автоответ на удаление

                            val bRemove: Boolean =
                                araWhereUsing.remove(mdForEditMsg.uuid)
                            // The parent's uuid must be in the child's whereUsing. If it was not
                            // there, the child is not saved and updateError is returned, while the
                            // parent's already saved variant removal stays in place.
                            if (bRemove) {

                                // проверяем на наличие автоответов где он используется
                                // >whereUsing.isEmpty
                                if (araWhereUsing.isEmpty()) {

                                    // The child now has no users, so it becomes the root of the
                                    // cascade. Its whereUsing is already emptied in memory, and
                                    // removeRecursive does not read the root's whereUsing.
                                    val listForDelete2 = collectDeleteList(mdReply!!)
                                    unlinkKeptReplies(listForDelete2)
                                    Observable.fromIterable(listForDelete2)

                                        .flatMap { mdReplyForDelete ->
                                            AutoReplyMsgUtils.instance.prepareAutoReply(mdReplyForDelete)
                                        }
                                        .toList()
                                        .toObservable()
                                        .map { listStatusDelete ->
                                            val findError = listStatusDelete.filter { bStatus ->
                                                !bStatus
                                            }


                                            // The message is chosen the same way as in
                                            // fRemoveReplyAndVariants3, with count raised by this
                                            // collectDeleteList call.
                                            val message: String = if (findError.isEmpty()) {
                                                if (count == listStatusDelete.size) {
                                                    context?.getString(
                                                        R.string.delete_count_autoreply,
                                                        listStatusDelete.size.toString()
                                                    )
                                                        ?: "Удалено ${listStatusDelete.size} АвтоОтветов."
                                                } else {
                                                    context?.getString(
                                                        R.string.delete_count_autoreply_whithout_other_reply,
                                                        listStatusDelete.size.toString()
                                                    )
                                                        ?: "Удалено ${listStatusDelete.size} АвтоОтветов.\n" +
                                                        "За исключением участвующих в других АвтоОтветах"


                                                }
                                            } else {
                                                context?.getString(
                                                    R.string.reply_delete_find_count_not_delete_count,
                                                    listStatusDelete.size.toString(),
                                                    findError.size.toString()
                                                )
                                                    ?: ("Всего найдено для удаления ${listStatusDelete.size}\n" +
                                                            ".Не удалено ${findError.size} АвтоОтветов.")
                                            }


                                            // count is reset only when this map runs, as in the
                                            // other cascade.
                                            count = 1
                                            AppLog.logger.error(
                                                TestTags.tag(),
                                                " - Удаление варианта и его АвтоОтвета - супер удаление !!!  - "
                                            )
                                            AutoReplyState(
                                                index = allDeleted(),
                                                enabled = true,
                                                text = message
                                            )

                                        }


                                } else {
                                    // еще где то используется
                                    // обновить запись в БД

                                    AppLog.logger.error(
                                        TestTags.tag(),
                                        " - Удаление варианта и его АвтоОтвета - где то используется - -1 - старт сохранения - "
                                    )


                                    // Other users remain, so only the child's shortened whereUsing
                                    // is stored; its variants and descendants are untouched.
                                    AutoReplyMsgUtils.instance.saveReply(mdReply!!)
                                        .map { bRes ->
                                            AppLog.logger.error(
                                                TestTags.tag(),
                                                " - Удаление варианта и его АвтоОтвета - где то используется - -1 - обновлен = $bRes - "
                                            )
                                            if (bRes) AutoReplyState(
                                                variantUpdated(),
                                                bRes
                                            ) else AutoReplyState(
                                                updateFailed(),
                                                bRes
                                            )
                                        }
                                }

                            } else {
                                // ОШИБКА - удалить не получилось

                                AppLog.logger.error(
                                    TestTags.tag(),
                                    " - Удаление варианта и его АвтоОтвета - где используется - ОШИБКА удаление где он используется - "
                                )

                                Observable.just(
                                    AutoReplyState(
                                        updateError(),
                                        false
                                    )
                                )
                            }

                        }
                    } else {
                        // автоответ не найден значит

                        Observable.just(AutoReplyState(variantDeleted(), false))
                    }

                }


        } else {
            // error variant not deleted

            return Observable.just(
                AutoReplyState(
                    STATUS_REPLY_IN_USE,
                    false
                )
            )
        }
    }


    /**
     * Removes sIdReplyForDelete from the whereUsing of the rule sIdReplyFrom and saves that rule.
     * It emits saveReply's Boolean when the id was present. It emits false, with nothing saved,
     * when the rule was not found, has no whereUsing, or did not contain the id. Callers pass an
     * empty string for a null variant target, and it is looked up like any other id.
     */
    private fun removeWhereUseFrom(
        sIdReplyFrom: String,
        sIdReplyForDelete: String?
    ): Observable<Boolean> {
        // получить автоответ в котором текущий автоответ на удаление используется
        return fGetReplyFromId(sIdReplyFrom)
            .flatMap { pr ->
                if (pr.first == 1) {

                    // удалить id из списка где используется и сохранить автоответ
                    val mdRep = pr.second
                    // A null rule or null whereUsing counts as not removed through the elvis, so
                    // the !! below only runs on a rule that exists.
                    val isRemoved = mdRep?.whereUsing?.remove(sIdReplyForDelete) ?: false
                    if (isRemoved) {

                        AppLog.logger.error(
                            TestTags.tag(),
                            " - Удаление только варианта - где используется - УСПЕШНО - УСПЕШНО - старт сохранения - "
                        )

                        // вариант  где используется удален и АвтоОтвет был измеен
                        // сохраняем изменения в АвтоОтвет

                        AutoReplyMsgUtils.instance.saveReply(mdRep!!)
                    } else {
                        // ошибка удаления где он используется


                        AppLog.logger.error(
                            TestTags.tag(),
                            " - Удаление только варианта - где используется - ОШИБКА удаление где он используется - "
                        )
                        Observable.just(false)
                    }
                } else {
                    // автоответ не найден


                    AppLog.logger.error(
                        TestTags.tag(),
                        " - Удаление только варианта - где используется - ОШИБКА - АвтоОтвет в котором надо удалить где он используется - НЕ НАЙДЕН - "
                    )
                    Observable.just(false)
                }
            }
    }

    /**
     * Checks MultiReplyUtils' findReplyById first and wraps a hit as Pair(1, rule). On null it
     * returns loadReplyObservable's pair unchanged, so any other first-value codes come from
     * there. The MultiReplyUtils lookup runs at call time; the fallback runs only when it gives
     * null.
     */
    fun fGetReplyFromId(sIdReply: String): Observable<Pair<Int, AutoReplyRule2?>> {
        return MultiReplyUtils.getInstance().findReplyById(sIdReply).let { r ->
            if (r == null) {
                return AutoReplyMsgUtils.instance.loadReplyObservable(sIdReply)
            }
            // return@let only leaves the lambda; its value becomes the function result through the
            // outer return.
            return@let Observable.just(Pair(1, r))
        }
    }

    /**
     * These are status codes carried as the first value of AutoReplyState. 1, 10 and 11 mark
     * successful outcomes, and negative values mark failures or refusals. The constants are
     * private, so callers read them through the accessor functions and the STATUS_OK,
     * STATUS_DELETED and STATUS_USED_IN_OTHER getters.
     */
    companion object {
        private const val STATUS_SUCCESS = 1
        private const val STATUS_REPLY_IN_USE = -2
        private const val STATUS_NOT_FOUND = -1
        private const val STATUS_DELETE_ERROR = -3
        private const val STATUS_VARIANT_DELETED = -4
        private const val STATUS_UPDATE_ERROR = -5
        private const val STATUS_VARIANT_UPDATE_FAILED = -10
        private const val STATUS_VARIANT_UPDATED = 10
        private const val STATUS_ALL_DELETED = 11
        private const val TAG = "AutoReplyRemoveUtils"


        fun allDeleted() = STATUS_ALL_DELETED
        fun variantUpdated() = STATUS_VARIANT_UPDATED
        fun updateFailed() = STATUS_VARIANT_UPDATE_FAILED
        fun variantDeleted() = STATUS_VARIANT_DELETED
        fun updateError() = STATUS_UPDATE_ERROR
        fun deleteError() = STATUS_DELETE_ERROR
        fun notFound() = STATUS_NOT_FOUND
        fun success() = STATUS_SUCCESS
        val STATUS_OK get() = STATUS_SUCCESS
        val STATUS_DELETED get() = STATUS_ALL_DELETED
        val STATUS_USED_IN_OTHER get() = STATUS_REPLY_IN_USE
        fun tag() = TAG

    }
}
