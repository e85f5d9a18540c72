/*
 * Handles a sync result pair: when its first value is 1, it saves the payload's auto-reply rules
 * and excluded numbers locally and shows toasts with the counts found and saved. Each list is
 * handled on its own, and a null or empty list is skipped. Toasts are posted to the UI thread only
 * while the fragment has a context, so a detached fragment shows none.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.utils.BlackListUtil
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast

class ProfileLoadObserver(private val fragment: ProfileFragment) :
    Consumer<Pair<Int, BlackListSyncManager.SyncPayload>> {
    override fun accept(o: Pair<Int, BlackListSyncManager.SyncPayload>) {

        // Any other first value leaves the payload untouched, so nothing is saved and no toast is
        // shown.
        if (o.first == 1) {
            o.second.autoReplies?.let {
                if (it.size > 0) {
                    fragment.context?.runOnUiThread {
                        toast("На сервере найдено:\nАвтоОтветов ${o.second.autoReplies?.size}")
                    }
                    Observable.fromIterable(it)
                        .flatMap(AutoReplySaveMapper).toList()
                        .subscribe(Consumer<List<Boolean>> {
                            fragment.context?.runOnUiThread {
                                toast("Сохранено ${it.size} АвтоОтветов")
                            }
                        }, ErrorPrinter)
                }
            }

            o.second.blackNumbers?.let { list: List<CallRecord> ->
                if (list.size > 0) {
                    fragment.context?.runOnUiThread {
                        toast("На сервере найдено:\n${list.size} Исключенны(й/х) номер(а/ов)")
                    }
                    BlackListUtil.getInstance().saveBlackNumbers(list)
                        .subscribe(Consumer<Boolean> {
                            // The saved toast appears only when the save emits true, and it
                            // reports the input list's size rather than a count returned by the
                            // save.
                            if (it) {
                                fragment.context?.runOnUiThread {
                                    toast("Сохранено ${list.size} Исключенны(й/х) номер(а/ов)")
                                }
                            }
                        }, BlackListErrorLogger)
                }
            }
        }
    }
}
